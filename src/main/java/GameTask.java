import java.util.TimerTask;

/**
 * Runs one tick of the game every maxWaitMs.
 */
final class GameTask extends TimerTask {
    public void run() {
        AppTHQpeve.tick();
    }
}
