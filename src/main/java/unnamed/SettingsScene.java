/*
 * Settings screen that adjusts the sound volume. handleKey only records the key or sets a flag;
 * update then acts on it once per frame. Because lastKey stays set until the release code 1000
 * arrives, holding a key changes the volume by 1 on every frame. render slides the panel in from
 * slideX -160 and clips the volume bar to the current level. Leaving slides the panel out and then
 * switches scene according to GameManager.sceneCounter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.Scene;

/**
 * 设置界面
 */
public final class SettingsScene implements Scene {

    /**
     * slideX moves 20 px per frame, so sliding in or out takes 8 frames.
     */
    private int slideX = -160, menuX = 55, menuY = 45, volumeOffsetX = 50, volumeOffsetY = 50; //滑动偏移量/菜单坐标/音量条偏移量
    private boolean leaving, soundSwitching; //返回动画标志，音量开关动画标志
    private int lastKey; //键盘按键记录
    private int bobState; //箭头摆动方向
    private int bobOffset; //箭头摆动距离
    private Image[] menuImages; //设置界面图片

    /**
     * 构造函数
     */
    public SettingsScene() {
        loadImages();

        //标记设置界面已打开
        GameManager.instance.gameData.screenOpened = true;
    }

    /**
     * 按键事件处理
     */
    public final void handleKey(int key) {
        switch (key) {
            // The left soft key mutes at once and starts the switch animation.
            case -6: // 软按键 left
                // 左软按键 音量直接设置为0
                SoundManager.volume = 0;
                // 设置游戏音频状态为关闭
                GameManager.instance.soundEnabled = false;
                // 关闭所有音效播放
                GameManager.instance.sound.stop();
                soundSwitching = true;
                break;

            case -7: // 软按键 right
                leaving = true;//返回
                break;

            case 1000:
                // 按键松开
                lastKey = 1000;
                break;

            default:
                break;

            // 52 and 54 are the key codes of the digits 4 and 6.
            case 52:
            case -3: // 4 / 左 - 音量 -
                lastKey = -3;
                break;

            case 54:
            case -4: // 6 / 右 - 音量 +
                lastKey = -4;
                break;
        }
    }

    /**
     * 动画事件处理
     */
    public final void update() {

        // 当前页面在点击了返回按键，`leaving`状态变更为`true`：
        // - 播放动画
        // - 切换回前一界面
        if (leaving) {
            // The panel slides out 20 px per frame while volumeOffsetX/Y climb back toward 50 and
            // gameData.slideOffset grows by 12.
            if (slideX > -160) {
                slideX -= 20;
                if (volumeOffsetX < 50) {
                    volumeOffsetX += 10;
                    volumeOffsetY += 10;
                    GameManager.instance.gameData.slideOffset += 12;
                }
            }
            else if (GameManager.instance.sceneCounter == 1) {
                if (GameManager.instance.levelScene != null) {
                    GameManager.instance.switchScene(7);
                }
                if (GameManager.instance.vehicleScene != null) {
                    GameManager.instance.switchScene(8);
                }
            }
            else if (GameManager.instance.sceneCounter == 0) {
                GameManager.instance.switchScene(3);
            }
        }
        else if (soundSwitching) { //播放音量开关动画
            // volumeOffsetY moves 10 per frame, toward 0 when the volume is on and toward 50 when
            // it is muted, so the animation takes 5 frames.
            if (SoundManager.volume > 0) {
                if (volumeOffsetY > 0) {
                    volumeOffsetY -= 10;
                }
                else {
                    soundSwitching = false;
                }
            }
            else if (volumeOffsetY < 50) {
                volumeOffsetY += 10;
            }
            else {
                soundSwitching = false;
            }
        }
        else {
            // 如果输入无按键，或按键无响应，返回
            if (lastKey == -3) {
                // 音量减（按键4）
                if (SoundManager.volume > 0) {
                    // 音量减，并刷新管理类
                    SoundManager.volume--;
                    // Holding the key lowers the volume one step per frame; once it reaches 0, a
                    // further press mutes the sound.
                    GameManager.instance.sound.refresh();
                }
                else {
                    // 如果`音量<=0`，设置游戏状态为静音，播放动画
                    GameManager.instance.soundEnabled = false;
                    GameManager.instance.sound.stop();
                    soundSwitching = true;
                }
            }
            else if (lastKey == -4 && SoundManager.volume < 100) {
                // 音量加（按键6）
                // 如果音量由0变为1，开启声音并播放动画
                if (++SoundManager.volume == 1) {
                    GameManager.instance.soundEnabled = true;
                    GameManager.instance.sound.play(SoundManager.musicTrack);
                    soundSwitching = true;
                }

                // 刷新管理类
                GameManager.instance.sound.refresh();
            }
        }
    }

    /**
     * 绘制设置界面
     */
    public final void render(Graphics g) {
        // 背景与顶部边栏
        GameManager.instance.gameData.drawBackground(g, 1);
        GameManager.instance.gameData.drawHeader(g, 0, 1);
        // This clip keeps the sliding panel below the 33 px header.
        g.setClip(0, 33, 240, 320);
        GameManager.instance.gameData.drawPanel(g, menuX, menuY, 130, 100, 0, slideX);

        // 绘制面板上的菜单动画
        GameManager.instance.gameData.cursorSprite.setSequence(0);
        GameManager.instance.gameData.cursorSprite.setX(75);
        GameManager.instance.gameData.cursorSprite.setY(42 + slideX);
        GameManager.instance.gameData.cursorSprite.draw(g);
        GameManager.instance.gameData.cursorSprite.setX(165);
        GameManager.instance.gameData.cursorSprite.draw(g);
        GameManager.instance.gameData.cursorSprite.nextFrame();

        //绘制 设置 以及 音量条
        g.drawImage(menuImages[0], 120, menuY + 45 - 10 + slideX,
                Graphics.TOP | Graphics.HCENTER);
        g.drawImage(menuImages[1], 120, menuY + 65 + slideX,
                Graphics.TOP | Graphics.HCENTER); //音量字体

        //绘制 音量 挑版/力度条
        GameManager.instance.gameData.drawNumberRight(g, 124, menuY + 68 + slideX, SoundManager.volume);
        g.drawImage(GameManager.instance.gameData.digitImages[11], 124, menuY + 68 + slideX,
                Graphics.TOP | Graphics.LEFT);//绘制挑版

        //绘制左右箭头
        g.drawImage(GameManager.instance.gameData.arrowImages[0], 105 - bobOffset, menuY + 68 + slideX,
                Graphics.TOP | Graphics.RIGHT);
        g.drawImage(GameManager.instance.gameData.arrowImages[1], 135 + bobOffset, menuY + 68 + slideX,
                Graphics.TOP | Graphics.LEFT);

        //箭头抖动变量变化
        if (bobState == 0) {
            if (bobOffset < 4) {
                bobOffset++;
            }
            else {
                bobState = 1;
            }
        }
        else if (bobState == 1) {
            if (bobOffset > 0) {
                bobOffset--;
            }
            else {
                bobState = 0;
            }
        }

        //绘制音量条 根据当前音量值 整条宽度为116
        g.setClip(62, 33, SoundManager.volume * 116 / 100, 320);
        g.drawImage(menuImages[2], 120, menuY + 52 + slideX,
                Graphics.TOP | Graphics.HCENTER);

        // The slide-in runs per paint, not per update, at 20 px each time.
        if (!leaving && slideX < 0) {
            slideX += 20;
        }
        g.setClip(0, 0, 240, 320);

        // 绘制底部边栏提示
        GameManager.instance.gameData.drawLayer(g, 2, -1);
        GameManager.instance.gameData.drawLayer(g, -1, 1);
        // Also per paint, volumeOffsetX falls by 10 to 0, and volumeOffsetY falls with it only
        // while sound is on.
        if (!leaving && volumeOffsetX > 0) {
            volumeOffsetX -= 10;
            if (SoundManager.volume > 0) {
                volumeOffsetY -= 10;
            }
        }
    }

    /**
     * 加载图片
     */
    private void loadImages() {
        try {
            // Loads /menu/shezhi0.png to shezhi2.png; a failed load is swallowed, and the
            // remaining entries stay null.
            menuImages = new Image[3];
            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = Image.createImage(new StringBuffer().append("/menu/shezhi").append(i).append(".png").toString());
            }
            Image.createImage("/menu/tiaojie.png");
        }
        catch (Exception e) {
        }
    }
}
