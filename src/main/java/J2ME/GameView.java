/*
 * Runs the game loop on its own thread: run calls update on the current Scene, requests a repaint,
 * then sleeps so each frame lasts about UiMetrics.frameMillis, with at least 3 ms of sleep. paint
 * and the key callbacks reach the scene only after setScene has supplied one. hideNotify sets both
 * paused and suspended and stops the sound. showNotify clears only suspended, so the game stays
 * paused behind a black overlay until a key press resumes it and restarts the music when sound is
 * enabled.
 */
package J2ME;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.SoundManager;
import unnamed.UiMetrics;
import unnamed.GameManager;

public final class GameView extends Canvas implements Runnable {

    private boolean running  = true;      //是否运行中
    /**
     * Marked volatile because hideNotify, showNotify and keyPressed write it while the run thread
     * reads it.
     */
    private volatile boolean suspended = false;      //是否暂停
    private long frameStart = 0, frameEnd = 0, elapsed = 0, sleepTime = 0; // 帧时间控制
    private Scene scene;
    private boolean hasScene;
    private volatile boolean paused;

    public GameView() {
        this.setFullScreenMode(true);
    }

    /**
     * 切换当前场景
     */
    public final synchronized void setScene(Scene scene) {
        // A null scene keeps the old reference but turns hasScene off, so painting, keys and
        // updates stop reaching it.
        if (scene != null) {
            this.scene = scene;
            this.hasScene = true;
        }
        else {
            this.hasScene = false;
        }
    }

    /**
     * 渲染游戏画面
     */
    protected final void paint(Graphics g) {
        if (hasScene) {
            //初始化画笔字体
            g.setFont(UiMetrics.font);

            //绘制当前模块
            scene.render(g);

            // The overlay is drawn after the scene, so it covers the whole 240x320 screen.
            if (paused) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("", 240 / 2, 130, Graphics.HCENTER | Graphics.TOP);
            }

            //恢复画笔字体
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        }
    }

    /**
     * 键盘操作事件
     */
    protected final void keyPressed(int keyCode) {
        if (hasScene) {
            // While paused, any nonzero key resumes the game and is consumed, so the scene never
            // sees it.
            if (paused) {
                if (keyCode != 0) {
                    suspended = false;
                    paused = false;
                    if (GameManager.instance.soundEnabled) {
                        // A new SoundManager is created because hideNotify stopped the previous
                        // one.
                        GameManager.instance.sound = SoundManager.create();
                        GameManager.instance.sound.play(SoundManager.musicTrack);
                    }
                }
                return;
            }
            scene.handleKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (hasScene) {
            // Every release reaches the scene as code 1000 whatever key was released;
            // SettingsScene takes it to mean that no key is held.
            scene.handleKey(1000);
        }
    }

    /**
     * 指针事件
     */
    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * 游戏运行线程的run方法，用于处理渲染，游戏运行逻辑等事件
     */
    public final void run() {
        while (running) {
            try {
                if (!suspended) {
                    //记录帧执行开始时间
                    frameStart = System.currentTimeMillis();

                    // 执行游戏逻辑
                    if (hasScene && !paused) {
                        // Updates are skipped while paused, but the repaint below still runs so
                        // the overlay shows.
                        this.scene.update();
                    }

                    // 如果游戏仍在运行中，重绘游戏画面
                    if (running && isShown()) {
                        repaint();
                    }

                    // 记录帧执行结束时间和执行时间
                    frameEnd = System.currentTimeMillis();
                    elapsed = frameEnd - frameStart;

                    // 计算当前帧休眠时间
                    sleepTime = UiMetrics.frameMillis - elapsed;

                    // 如果休眠时间小于最小休眠时间，设定为最小休眠时间
                    if (sleepTime < 3) {
                        sleepTime = 3;
                    }

                    // 休眠当前进行帧
                    Thread.sleep(sleepTime);
                }
            }
            catch (Exception
                    e) {
                // The exception is only printed, and the loop goes on to the next frame.
                System.out.println(getClass().getName());
                e.printStackTrace();
            }
        }
    }

    /**
     * 当切换到后台时，暂停游戏循环，停止音频播放
     */
    protected final void hideNotify() {
        // paused is set before the repaint so that the repaint draws the overlay.
        paused = true;
        repaint();
        suspended = true;
        GameManager.instance.sound.stop();
    }

    /**
     * 当从后台切换回前台时，恢复游戏循环
     */
    protected final void showNotify() {
        suspended = false;
    }
}
