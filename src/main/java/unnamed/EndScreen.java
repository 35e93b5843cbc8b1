package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.Scene;

/**
 * Scene 12: the end of a run, shown when the hero's defeat in the walking level has played out.
 * The panel shows the run's score and the enemies beaten; the left soft key or fire starts the
 * hero anew and returns to the title.
 */
public final class EndScreen implements Scene {
    /**
     * slideY runs from -180 up to 0 in steps of 20 as the panel slides in; on leaving it slides
     * back and then switches to scene 3.
     */
    private int slideY = -180;
    /**
     * Counts down from 50 by 10 per render while the panel is in. On leaving, each step back adds
     * 12 to slideOffset, so at most 5 steps move the bars off by 60.
     */
    private int barStep = 50;
    private boolean leaving;
    private Image[] endImages;

    public EndScreen() {
        try {
            this.endImages = new Image[3];
            for (int i = 0; i < this.endImages.length; i++) {
                this.endImages[i] = Image.createImage(new StringBuffer("/menu/jieshu").append(i).append(".png").toString());
            }
        } catch (Exception e) {
        }
        // Makes drawHeader wind slideOffset back to 0 so the bars slide in.
        GameManager.instance.gameData.screenOpened = true;
    }

    /**
     * Keys count only once the panel is in.
     */
    public final void handleKey(int keyCode) {
        // A negative slideY means the panel is still sliding in.
        if (this.leaving || this.slideY < 0) {
            return;
        }
        switch (keyCode) {
            case -6:
            case -5:
            // 53 is the '5' key.
            case 53:
                this.leaving = true;
                break;
        }
    }

    /**
     * While leaving, the panel slides out and the bars with it (12 per step); then the hero is
     * reset, as the vehicle stage does after its game over, and the title takes over.
     */
    public final void update() {
        if (!this.leaving) {
            return;
        }
        if (this.slideY > -180) {
            // Nine steps of 20 take the panel from 0 back to -180 before the scene switches.
            this.slideY -= 20;
            if (this.barStep < 50) {
                GameManager.instance.gameData.slideOffset += 12;
                this.barStep += 10;
            }
            return;
        }
        // The hero is reset before the switch, so the title starts from a fresh hero.
        GameManager.instance.gameData.player.reset();
        GameManager.instance.switchScene(3);
    }

    public final void render(Graphics g) {
        PlayScreen gameData = GameManager.instance.gameData;
        gameData.drawBackground(g, 1);
        gameData.drawHeader(g, 0, 1);
        // The clip starts below the header at y 33, so the panel slides in from under it.
        g.setClip(0, 33, 240, 320);
        gameData.drawPanel(g, 55, 45, 130, 100, 0, this.slideY);
        gameData.cursorSprite.setSequence(0);
        gameData.cursorSprite.setX(75);
        gameData.cursorSprite.setY(42 + this.slideY);
        gameData.cursorSprite.draw(g);
        gameData.cursorSprite.setX(165);
        gameData.cursorSprite.draw(g);
        gameData.cursorSprite.nextFrame();
        // Caption, then the score and the enemies beaten, each right-aligned on its row.
        g.drawImage(this.endImages[0], 120, 60 + this.slideY, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.endImages[1], 65, 90 + this.slideY, Graphics.TOP | Graphics.LEFT);
        gameData.drawNumberRight(g, 175, 92 + this.slideY, gameData.player.score);
        g.drawImage(this.endImages[2], 65, 112 + this.slideY, Graphics.TOP | Graphics.LEFT);
        gameData.drawNumberRight(g, 175, 114 + this.slideY, gameData.player.deathCount);
        // The slide-in advances once per render: nine frames from -180 to 0.
        if (!this.leaving && this.slideY < 0) {
            this.slideY += 20;
        }
        g.setClip(0, 0, 240, 320);
        gameData.drawLayer(g, 0, -1);
        if (!this.leaving && this.barStep > 0) {
            this.barStep -= 10;
        }
    }
}
