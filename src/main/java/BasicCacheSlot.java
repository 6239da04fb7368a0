/*
 * Plays one sample through a single MIDP Player. setSample closes any previous player and builds a
 * new one from the sample's bytes, choosing MIDI or WAV by its first two bytes. tryPlay rewinds
 * and starts the player and records the start time that getElapsed measures from. The held flag
 * marks a player that was sounding when pause(true) stopped it, so isPlaying(true) still reports
 * it and resume() starts it again; stop, tryPlay and release clear the flag.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The playback slot on the MIDP media API: the sample's bytes from AppTHQpeve.soundData play
 * through one Player.
 */
final class BasicCacheSlot extends CacheSlot {
    private LayoutData sample;
    private long startTime;
    private boolean held;

    LayoutData getSample() {
        return sample;
    }

    void setSample(LayoutData sample) {
        release();
        this.sample = sample;
        // Cleared before the lookup so that, when the data entry is null or player creation fails,
        // the player that release() just closed is not kept.
        handle = null;
        byte[] data = (byte[]) AppTHQpeve.soundData[sample.sampleId];
        if (data == null) {
            return;
        }
        try {
            // Standard MIDI files begin with "MThd"; anything else is taken as WAV.
            String type = data.length > 3 && data[0] == 'M' && data[1] == 'T' ? "audio/midi" : "audio/x-wav";
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player.realize();
            if (sample.preload) {
                player.prefetch();
            }
            // A loop count of -1 makes the Player repeat indefinitely; 1 plays the sample once.
            player.setLoopCount(sample.looping ? -1 : 1);
            handle = player;
        } catch (Exception e) {
            handle = null;
        }
    }

    boolean tryPlay(int param, int volume) {
        held = false;
        if (handle == null) {
            return false;
        }
        try {
            handle.stop();
            handle.setMediaTime(0);
            setVolume(volume);
            handle.start();
            startTime = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    boolean isPlaying(boolean paused) {
        return handle != null && (handle.getState() == Player.STARTED || paused && held);
    }

    int getElapsed() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    void setVolume(int volume) {
        vol = volume;
        VolumeControl control;
        if (handle != null && (control = (VolumeControl) handle.getControl("VolumeControl")) != null) {
            // Scales the 0 to 127 volume to VolumeControl's 0 to 100 level: 127 gives 100, and 64
            // gives 6400 / 127 = 50.
            control.setLevel(volume * 100 / 127);
        }
    }

    void stop() {
        held = false;
        if (handle != null) {
            try {
                handle.stop();
            } catch (Exception ignored) {
            }
        }
    }

    void pause(boolean resume) {
        // Read before stop(), which halts the player and clears held.
        boolean playing = isPlaying(false);
        stop();
        held = resume && playing;
    }

    void resume() {
        if (held && handle != null) {
            held = false;
            try {
                handle.start();
            } catch (Exception ignored) {
            }
        }
    }

    void release() {
        held = false;
        if (handle != null) {
            handle.close();
        }
    }
}
