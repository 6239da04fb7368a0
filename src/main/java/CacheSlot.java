import javax.microedition.media.Player;

/**
 * A playback slot: holds one sample and its player.
 */
abstract class CacheSlot {
    /** The volume last applied, 0 to 127. */
    int vol;
    Player handle;

    abstract LayoutData getSample();

    abstract void setSample(LayoutData sample);

    /** Starts the sample from its beginning; false when it cannot play. */
    abstract boolean tryPlay(int param, int volume);

    /** True while the sample sounds, or, with paused, while it is held by pause(true). */
    abstract boolean isPlaying(boolean paused);

    /**
     * True while a one-shot sample plays: loading waits for it to end, while looping music plays
     * on beneath it.
     */
    final boolean isBusy(boolean paused) {
        return isPlaying(paused) && !getSample().looping;
    }

    /** Milliseconds since the sample was started. */
    abstract int getElapsed();

    abstract void setVolume(int volume);

    abstract void stop();

    /** Stops the sample; with resume, resume() starts it again. */
    abstract void pause(boolean resume);

    abstract void resume();

    abstract void release();
}
