package J2ME;

import java.lang.reflect.Field;

import unnamed.GameManager;

/**
 * Starts the game once per test JVM inside MicroEmulator (records kept in memory) and drives it
 * through the canvas as the emulator's keys do.
 */
public final class GameHarness {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private GameHarness() {
    }

    public static synchronized GameManager start() throws Exception {
        if (GameManager.instance == null) {
            org.microemu.app.Main.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--resizableDevice", "240", "320", "J2ME.MyMIDlet"});
            waitFor("the game to start", () -> GameManager.instance != null && scene() != null, 20000);
        }
        return GameManager.instance;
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
            return (Scene) field.get(GameManager.instance.canvas);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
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
