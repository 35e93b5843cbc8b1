package J2ME;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game, driven by GameView's frame loop.
 */
public interface Scene {
    void render(Graphics g);

    void handleKey(int keyCode);

    /**
     * Called by the frame loop; several screens also move their state on inside render.
     */
    void update();
}
