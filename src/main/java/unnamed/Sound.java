package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the sounds registered in NamedCache through their MMAPI players, at the volume scripts
 * set in AudioSettings.
 */
public final class Sound {

    /**
     * A name that is not registered, or whose player was released, plays nothing. Player errors
     * are printed and not passed on.
     */
    public static void play(String name) {
        NamedValue sound = NamedCache.get(name);
        if (sound == null || sound.player == null) {
            return;
        }
        try {
            // realize and prefetch run before the volume is set, so the player already offers its
            // controls. On a player already in those states they return without doing anything.
            sound.player.realize();
            sound.player.prefetch();
            applyVolume(sound.player);
            sound.player.start();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets a realized player to AudioSettings.volume when it offers a volume control.
     */
    public static void applyVolume(Player player) {
        // A player without a volume control plays at its own level.
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(AudioSettings.volume);
        }
    }
}
