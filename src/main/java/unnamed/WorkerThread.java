package unnamed;

/**
 * Builds the next walking stage on its own thread.
 */
final class WorkerThread extends Thread {
    private final GameEngine target;

    WorkerThread(GameEngine target) {
        this.target = target;
    }

    public final void run() {
        GameEngine.buildNextStage(this.target);
    }
}
