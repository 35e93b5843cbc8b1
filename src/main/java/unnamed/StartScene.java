package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.Scene;

public final class StartScene implements Scene {
    private int blinkState = -2;
    private int frameCounter;
    private Image promptImage;
    private Image startImage;

    /**
     * Khoi tao scene: phat am thanh, nap anh startup va prompt "bam phim".
     */
    public StartScene() {
        // Starts sound track 0 on entry; scene 3 plays the same track again only when it creates a
        // new TitleScreen.
        GameManager.instance.sound.play(0);
        try {
            this.startImage = Image.createImage("/start.png");
            this.promptImage = Image.createImage("/renyijian.png");
        } catch (Exception ex) {
            // If either image fails to load the field stays null and render passes that null to
            // drawImage on every frame.
            return;
        }
    }

    /**
     * Nhan input de chuyen state nhay nhay prompt.
     */
    public final void handleKey(int keyCode) {
        if (keyCode != 1000) {
            if (this.blinkState == -1) {
                this.blinkState = 0;
            }
        }
    }

    /**
     * Scene nay khong can xu ly logic rieng.
     */
    public final void update() {
    }

    /**
     * Ve nen start, prompt nhay nhay va chuyen scene mot luc sau khi bam phim.
     */
    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.startImage, 0, 0, 20);
        // blinkState stays at -2 through the first render, so keys pressed before it ends are
        // ignored; after that it is -1 and armed.
        if (this.frameCounter == 1) {
            this.blinkState = -1;
        }
        this.frameCounter++;
        // Negative state means waiting for a key: the prompt blinks, shown for 5 of every 10
        // frames.
        if (this.blinkState < 0) {
            if (this.frameCounter % 10 < 5) {
                g.drawImage(this.promptImage, 120, 293, 17);
            }
        } else if (this.blinkState % 2 == 0) {
            if (this.blinkState < 2) {
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
            }
            g.drawImage(this.promptImage, 120, 293, 17);
            // The scene switch fires at count 20, which is about 20 renders after the key, because
            // blinkState goes up by one per render.
            if (this.blinkState >= 20) {
                GameManager.instance.switchScene(3);
            }
        }
        if (this.blinkState > -1) {
            this.blinkState++;
        }
    }
}
