/*
 * Tests the music: track 0 starting once sound is chosen, a pause and return replacing the player,
 * and the settings scene's volume keys and mute. SoundManager's private static player is read, and
 * in one test replaced, by reflection. The methods run in name order because the later ones rely
 * on the game that the first one has started with sound on.
 */
package J2ME;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameManager;
import unnamed.HelpScreen;
import unnamed.SettingsScene;
import unnamed.SoundManager;
import unnamed.SoundSettingScreen;
import unnamed.StartScene;
import unnamed.TitleScreen;

/** The sound question answered "on" (the left soft key). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    /**
     * The field is read again on each call because SoundManager installs a new Player when the
     * music restarts.
     */
    private static Player player() throws Exception {
        Field field = SoundManager.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(null);
    }

    @Test
    public void choosingSoundOnStartsTrackZeroOnTheStartScreen() throws Exception {
        GameHarness.start();
        GameHarness.waitForScene(SoundSettingScreen.class, 5000);
        GameHarness.key(GameHarness.LEFT_SOFT);
        GameHarness.waitForScene(StartScene.class, 5000);
        assertTrue(GameManager.instance.soundEnabled);
        assertEquals(0, SoundManager.musicTrack);
        assertNotNull(player());
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void hidingTheGameStopsTheTrackAndAKeyOnReturnPlaysItAgain() throws Exception {
        GameHarness.toTitle(GameHarness.LEFT_SOFT);
        Player playing = player();
        ((MyMIDlet) GameHarness.field(GameManager.instance, "midlet")).pauseApp();
        assertEquals(Player.PREFETCHED, playing.getState());
        Thread.sleep(2000); // long enough for the idle frame loop to be compiled
        // A key press after the pause starts the track on a new player, and the old one ends up
        // CLOSED.
        GameHarness.key(GameHarness.UP);
        GameHarness.waitFor("the track again", () -> player() != playing && player().getState() == Player.STARTED, 2000);
        assertEquals(Player.CLOSED, playing.getState());
        // The frame loop runs the scene again: the title's update slides it out to the chosen help.
        GameHarness.choose(3);
        GameHarness.waitForScene(HelpScreen.class, 3000);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScene(TitleScreen.class, 3000);
    }

    @Test
    public void settingsFourAndSixMoveThePlayersVolumeAndTheLeftSoftKeyMutes() throws Exception {
        GameHarness.toTitle(GameHarness.LEFT_SOFT);
        GameHarness.choose(2);
        SettingsScene settings = GameHarness.waitForScene(SettingsScene.class, 3000);
        // Watches what the settings do to the playing track (the host's own volume control keeps no level).
        final int[] level = {-1};
        final boolean[] stoppedClosed = new boolean[2];
        // The proxy is both a Player and a VolumeControl, and getControl hands back the proxy
        // itself, so the scene's volume calls land here. Any other method throws AssertionError,
        // so an unexpected call fails the test.
        Object watched = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class, VolumeControl.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getControl": return proxy;
                        case "setLevel": level[0] = (Integer) args[0]; return args[0];
                        case "stop": stoppedClosed[0] = true; return null;
                        case "close": stoppedClosed[1] = true; return null;
                        default: throw new AssertionError("unexpected " + method.getName());
                    }
                });
        Field field = SoundManager.class.getDeclaredField("player");
        field.setAccessible(true);
        field.set(null, watched);

        // 52 and 54 are the MIDP key codes for 4 and 6. The raw press is held until the volume has
        // moved, then GameHarness.key sends the same code before the level is compared.
        GameManager.instance.canvas.keyPressed(52);
        GameHarness.waitFor("the volume down", () -> SoundManager.volume < 95, 2000);
        GameHarness.key(52);
        // The level the scene handed to the player must equal SoundManager.volume.
        assertEquals(SoundManager.volume, level[0]);
        int lowered = SoundManager.volume;
        GameManager.instance.canvas.keyPressed(54);
        GameHarness.waitFor("the volume up", () -> SoundManager.volume > lowered, 2000);
        GameHarness.key(54);
        assertEquals(SoundManager.volume, level[0]);

        // Muting sets the volume to 0, turns sound off and stops the player without closing it.
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertEquals(0, SoundManager.volume);
        assertFalse(GameManager.instance.soundEnabled);
        assertTrue(stoppedClosed[0]);

        // Raising the volume from 0 (once the mute has been drawn) plays the track again, on a new player.
        GameHarness.waitFor("the mute's slide", () -> !(Boolean) GameHarness.field(settings, "soundSwitching"), 2000);
        GameManager.instance.canvas.keyPressed(54);
        GameHarness.waitFor("the sound back on", () -> GameManager.instance.soundEnabled, 2000);
        GameHarness.key(54);
        // Turning sound back on closes the watched player and starts the track on a new one.
        assertTrue(stoppedClosed[1]);
        assertNotSame(watched, player());
        assertEquals(Player.STARTED, player().getState());

        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScene(TitleScreen.class, 3000);
    }
}
