package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music: one looping track (/sound/N.mid) at a time, at the volume 0..100 set in the settings.
 */
public final class SoundManager {
    public static int volume = 100;
    // The track last asked for; it plays again when the sound comes back on.
    public static int musicTrack;
    // One player for the whole game, so a manager made anew frees the one before it.
    private static Player player;

    /**
     * Also made with the sound off, as callers use it unconditionally; play() then stays silent.
     */
    public static SoundManager create() {
        return new SoundManager();
    }

    public final void play(int track) {
        musicTrack = track;
        // The old track is released before the sound check, so asking for a track with the sound
        // off silences what was playing but still records it.
        this.release();
        if (!GameManager.instance.soundEnabled) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(track).append(".mid").toString()), "audio/midi");
            // A loop count of -1 makes the track repeat until the player is stopped or closed.
            player.setLoopCount(-1);
            player.start();
            // The volume is applied to each new player, since a fresh player does not carry the
            // last one's level.
            this.refresh();
        }
        catch (Exception e) {
            // No player could be made (no audio device): the game goes on silent.
            this.release();
        }
    }

    /**
     * Stopping leaves the player open; only release() closes it and lets play() make a new one.
     */
    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Applies the current static volume; does nothing without a player or a VolumeControl.
     */
    public final void refresh() {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }

    public final void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
