package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.Scene;

/**
 * Scene 13: the loading screen between two walking stages. A WorkerThread builds the stage that
 * gameData now names off the frame loop, and the canvas passes to it once it is ready.
 */
public final class GameEngine implements Scene {
    private Image loadingImage;
    /**
     * Set while a WorkerThread is building the stage. The scene is cached, so each visit starts
     * one of its own.
     */
    private boolean loading;

    public GameEngine() {
        try {
            this.loadingImage = Image.createImage("/menu/jiazai.png");
        } catch (Exception e) {
        }
    }

    /**
     * The loading screen takes no keys.
     */
    public final void handleKey(int keyCode) {
    }

    public final void update() {
        if (!this.loading) {
            // Set before the worker starts, so the next update does not start a second one.
            this.loading = true;
            new WorkerThread(this).start();
        }
    }

    public final void render(Graphics g) {
        PlayScreen gameData = GameManager.instance.gameData;
        gameData.drawBackground(g, 1);
        gameData.drawPanel(g, 55, 130, 130, 60, 0, 0);
        gameData.cursorSprite.setSequence(0);
        gameData.cursorSprite.setX(75);
        gameData.cursorSprite.setY(127);
        gameData.cursorSprite.draw(g);
        gameData.cursorSprite.setX(165);
        gameData.cursorSprite.draw(g);
        gameData.cursorSprite.nextFrame();
        g.drawImage(this.loadingImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * WorkerThread's work: drops the finished stage and builds the next one through scene 7,
     * which shows it when built; then the thread ends.
     */
    static void buildNextStage(GameEngine engine) {
        // This runs on the worker thread, so the scene switch happens off the frame loop.
        GameManager.instance.levelScene = null;
        GameManager.instance.switchScene(7);
        // Cleared once the switch returns, so a later visit to this scene starts a fresh worker.
        engine.loading = false;
    }
}
