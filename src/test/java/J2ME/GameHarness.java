package J2ME;

import java.lang.reflect.Field;

import unnamed.GameManager;

/**
 * Starts the game once per test JVM inside MicroEmulator (records kept in memory) and drives it
 * through the canvas as the emulator's keys do.
 */
public final class GameHarness {
    /**
     * Key codes passed to the canvas: negative ones for the soft keys, the arrows and fire.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private GameHarness() {
    }

    /**
     * Synchronized with the null check, so the emulator is launched at most once per JVM.
     */
    public static synchronized GameManager start() throws Exception {
        if (GameManager.instance == null) {
            // Memory records keep saved games out of files. The system class loader lets the tests
            // read the game's own statics, such as GameManager.instance.
            org.microemu.app.Main.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--resizableDevice", "240", "320", "J2ME.MyMIDlet"});
            // scene() reads the instance's canvas, so the instance check must come first.
            waitFor("the game to start", () -> GameManager.instance != null && scene() != null, 20000);
        }
        return GameManager.instance;
    }

    /** From the start: answers the sound question (off) and passes the start screen. */
    public static unnamed.TitleScreen toTitle() throws Exception {
        return toTitle(RIGHT_SOFT);
    }

    /**
     * As toTitle, answering the sound question with the given soft key (left: on); from the start
     * screen it only passes it, and on the title it only waits for the fade.
     */
    public static unnamed.TitleScreen toTitle(int answer) throws Exception {
        start();
        if (!(scene() instanceof unnamed.TitleScreen)) {
            if (!(scene() instanceof unnamed.StartScene)) {
                waitForScene(unnamed.SoundSettingScreen.class, 5000);
                key(answer);
                waitForScene(unnamed.StartScene.class, 5000);
            }
            Thread.sleep(200);
            key(FIRE);
        }
        unnamed.TitleScreen title = waitForScene(unnamed.TitleScreen.class, 5000);
        // Later steps start only once fadeTimer is back to 0.
        waitFor("the title's fade", () -> GameManager.instance.gameData.fadeTimer == 0, 5000);
        return title;
    }

    /** On the title: moves right to the given action (0 to 5) and carries it out with fire. */
    public static void choose(int action) throws Exception {
        // At most six moves, so an action the title never reaches still ends the loop, and fire is
        // pressed anyway.
        for (int i = 0; i < 6 && GameManager.instance.gameData.nextAction != action; i++) {
            key(RIGHT);
            // Each move waits out the cooldown so that the next press is not lost.
            waitFor("the title's key cooldown", () -> GameManager.instance.gameData.keyCooldown == 0, 2000);
        }
        key(FIRE);
    }

    /** Presses and releases a key, one frame apart. */
    public static void key(int code) throws Exception {
        GameManager.instance.canvas.keyPressed(code);
        Thread.sleep(60);
        GameManager.instance.canvas.keyReleased(code);
        Thread.sleep(60);
    }

    public static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** The scene that the canvas shows now. */
    public static Scene scene() {
        try {
            Field field = GameView.class.getDeclaredField("scene");
            field.setAccessible(true);
            // The canvas is read as a GameView, and its private scene field holds what it shows.
            return (Scene) field.get(GameManager.instance.canvas);
        } catch (Exception e) {
            // Unchecked, so scene() can be called where no exception is declared.
            throw new IllegalStateException(e);
        }
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the owner's own class, not the fields it inherits.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tried before the deadline, so one that holds at the deadline still
        // passes. It is polled every 20 ms.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the canvas shows a scene of the given class. */
    public static <T> T waitForScene(Class<T> type, long millis) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(scene()), millis);
        return type.cast(scene());
    }
}
