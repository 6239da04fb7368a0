/**
 * The game clock: milliseconds that pass only while it runs. It starts stopped at 0; resume()
 * starts it, pause() and stop() hold it, reset() sets it back to 0. now() is the wall clock.
 */
final class SharedState {
    private long base;
    private int held;
    private boolean running;

    static long now() {
        return System.currentTimeMillis();
    }

    synchronized int elapsed() {
        return running ? (int) (now() - base) : held;
    }

    synchronized void resume() {
        if (!running) {
            base = now() - held;
            running = true;
        }
    }

    synchronized void pause() {
        held = elapsed();
        running = false;
    }

    void stop() {
        pause();
    }

    synchronized void reset() {
        held = 0;
        base = now();
    }
}
