/*
 * Shows a credits panel that slides down into view, scrolls its wrapped text inside a clipped
 * window, and slides back up before returning to scene 3. handleKey only sets the exit flag and
 * the scroll mode, and update moves the text and runs the exit slide. render draws everything and
 * also advances the opening slide and the fadeAlpha countdown, so the opening animation is paced
 * by render calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import J2ME.Scene;

public final class CreditsScene implements Scene {
    private Vector lines;
    private String creditsText = "DemoWap giới thiệu...<Tên trò chơi> Lính Đánh Thuê~" +
                                 " <Nhà phát hành> Sample Games~" +
                                 "Edit by: editor01 ~<Wabsite> demowap.example";
    /**
     * Vertical offset of the panel: render adds 20 per frame from -180, so it reaches 0 after 9
     * frames, and the text is drawn only when it is exactly 0.
     */
    private int scrollY = -180;
    private int panelX = 55;
    private int panelY = 45;
    /**
     * Stepped by 10 between 0 and 50: render counts it down while the screen is open, and each
     * exit step in update counts it back up.
     */
    private int fadeAlpha = 50;
    private boolean exiting;
    private int scrollState;
    private int lineCount;
    /**
     * Shift of the text inside its 120 px window, so at 120 the first line sits just below the
     * visible area.
     */
    private int textOffset = 120;
    private int scrollSpeed = 1;

    /**
     * Khoi tao scene credits, cat text thanh cac dong va danh dau da xem credits.
     */
    public CreditsScene() {
        this.lines = TextUtil.wrapText(this.creditsText, UiMetrics.font, 114, "~");
        this.lineCount = this.lines.size();
        // The header and soft-key bar slide back in while this screen opens.
        GameManager.instance.gameData.screenOpened = true;
    }

    /**
     * Nhan input dieu khien cuon credits, tang toc va thoat man hinh.
     */
    public final void handleKey(int keyCode) {
        // Speed is reset only by code 1000, so switching direction directly keeps the current
        // speed.
        switch (keyCode) {
            case -7: {
                this.exiting = true;
                return;
            }
            case -2: 
            case 56: {
                this.scrollState = 1;
                return;
            }
            case -1: 
            case 50: {
                this.scrollState = 2;
                return;
            }
            case 1000: {
                this.scrollState = 0;
                this.scrollSpeed = 1;
                return;
            }
        }
    }

    /**
     * Cuon noi dung credits len/xuong theo toc do hien tai, xu ly hieu ung thoat.
     */
    public final void update() {
        if (this.scrollState < 2) {
            // Speed grows by 1 per update up to 6, and state 0 keeps whatever speed it already
            // had.
            if (this.scrollState == 1 && this.scrollSpeed < 6) {
                ++this.scrollSpeed;
            }
            // Wraps once the last line is above the window: with 6 lines of 15 px, textOffset
            // returns to 120 after it reaches -90 or below.
            if (UiMetrics.fontHeight * this.lineCount + this.textOffset > 0) {
                this.textOffset -= this.scrollSpeed;
            } else {
                this.textOffset = 120;
            }
        } else if (this.scrollState == 2) {
            if (this.scrollSpeed < 6) {
                ++this.scrollSpeed;
            }
            // Downward scrolling wraps the other way: at 120 or more the whole block is placed
            // just above the window, so it re-enters from the top.
            if (this.textOffset < 120) {
                this.textOffset += this.scrollSpeed;
            } else {
                this.textOffset = -UiMetrics.fontHeight * this.lineCount;
            }
        }
        if (this.exiting) {
            // Exit is driven by update: 9 steps of -20 take scrollY from 0 back to -180, and then
            // the scene is switched.
            if (this.scrollY > -180) {
                this.scrollY -= 20;
                // Each step while fading back in also slides the bars out by 12 px.
                if (this.fadeAlpha < 50) {
                    GameManager.instance.gameData.slideOffset += 12;
                    this.fadeAlpha += 10;
                }
            } else {
                GameManager.instance.switchScene(3);
            }
        }
    }

    /**
     * Ve khung credits, text dang cuon va lop phu phia tren.
     */
    public final void render(Graphics g) {
        GameManager.instance.gameData.drawBackground(g, 1);
        GameManager.instance.gameData.drawHeader(g, 0, 1);
        g.setClip(0, 33, 240, 320);
        GameManager.instance.gameData.drawPanel(g, this.panelX, this.panelY, 130, 160, 0, this.scrollY);
        GameManager.instance.gameData.cursorSprite.setSequence(0);
        GameManager.instance.gameData.cursorSprite.setX(75);
        GameManager.instance.gameData.cursorSprite.setY(42 + this.scrollY);
        GameManager.instance.gameData.cursorSprite.draw(g);
        GameManager.instance.gameData.cursorSprite.setX(165);
        GameManager.instance.gameData.cursorSprite.draw(g);
        GameManager.instance.gameData.cursorSprite.nextFrame();
        if (this.scrollY == 0) {
            g.setColor(10520640);
            g.setClip(0, this.panelY + 20 + this.scrollY, 240, 120);
            for (int i = 0; i < this.lineCount; ++i) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, and each line sits one font height
                // below the one before it.
                g.drawString((String)this.lines.elementAt(i), this.panelX + 8, this.panelY + 20 + this.scrollY + UiMetrics.fontHeight * i + this.textOffset, 20);
            }
            g.setClip(0, 0, 240, 320);
        }
        // Skipped while exiting so that the slide-in here does not undo the slide-out in update.
        if (!this.exiting && this.scrollY < 0) {
            this.scrollY += 20;
        }
        g.setClip(0, 0, 240, 320);
        GameManager.instance.gameData.drawLayer(g, -1, 1);
        if (!this.exiting && this.fadeAlpha > 0) {
            this.fadeAlpha -= 10;
        }
    }
}
