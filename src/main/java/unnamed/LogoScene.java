package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.Scene;

public final class LogoScene implements Scene {
    private Image[] logoImages;
    private long elapsed;
    private int frameIndex = 0;

    /**
     * Khoi tao intro, nap 2 frame logo.
     */
    public LogoScene() {
        try {
            this.logoImages = new Image[2];
            this.logoImages[0] = Image.createImage("/logo/logo0.png");
            this.logoImages[1] = Image.createImage("/logo/logo1.png");
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Man logo khong xu ly input.
     */
    public final void handleKey(int keyCode) {
    }

    /**
     * Chuyen frame logo theo dt va sang scene tiep theo sau frame cuoi.
     */
    public final void update() {
        // UiMetrics.frameMillis is added to elapsed each update, and a frame advances once elapsed
        // reaches 1000.
        this.elapsed += UiMetrics.frameMillis;
        if (this.elapsed >= 1000L) {
            this.elapsed = 0;
            ++this.frameIndex;
            // After the last logo frame the scene switches; frameIndex may already equal length at
            // that point, so render clamps the index.
            if (this.frameIndex >= this.logoImages.length) {
                GameManager.instance.switchScene(1);
            }
        }
    }

    /**
     * Ve logo va doi mau nen de chuyen canh giua cac frame.
     */
    public final void render(Graphics g) {
        if (this.frameIndex < 1) {
            g.setColor(66, 51, 49);
        } else {
            g.setColor(16777215);
        }
        g.fillRect(0, 0, 240, 320);
        // Clamp so that logoImages is not indexed past the end between the switch and the scene
        // change.
        int safeFrame = this.frameIndex > this.logoImages.length - 1 ? this.logoImages.length - 1 : this.frameIndex;
        g.drawImage(this.logoImages[safeFrame], 120, 160, 3);
    }
}
