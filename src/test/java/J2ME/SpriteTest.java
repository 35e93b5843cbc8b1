/*
 * Checks sprite animation and placement by polling AnimatedSprite frames over time and reading
 * pixels from the emulator's display image. It covers the help panel's ornament, the continue
 * panel's cursor copies, and the hero's walk, blow and standing. toTitle first brings the game to
 * the title with its panel closed, since tests in one JVM share the running game.
 */
package J2ME;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

import unnamed.AnimatedSprite;
import unnamed.GameManager;
import unnamed.HelpScreen;
import unnamed.PlayScreen;
import unnamed.PlayerState;
import unnamed.TerrainMap;

public class SpriteTest {
    /** The colour of the screen pixel at (x, y), as last shown. */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // The alpha byte is masked off, so comparisons use RGB only.
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The frames that sprite shows over millis, one entry for each change. */
    private static List<Integer> frames(AnimatedSprite sprite, long millis) throws Exception {
        List<Integer> seen = new ArrayList<Integer>();
        // Polls every 5 ms until millis have passed and records a frame only when it differs from
        // the last one recorded. A 3-frame loop can thus give [0, 1, 2, 0]. The list element is
        // unboxed before !=, so frames compare by value.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            int frame = sprite.getFrame();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != frame) {
                seen.add(frame);
            }
        }
        return seen;
    }

    /** Every frame of the action shown, and the last one followed by the first. */
    private static void assertLoops(AnimatedSprite sprite, List<Integer> seen) {
        // This needs at least two frames, with 0, 1 and the last all seen, and a 0 at or after the
        // first time the last frame appears, which shows the loop wrapping. With 4 frames, [2, 3,
        // 0, 1] passes, while [0, 1, 2, 3] fails because no 0 follows the 3.
        int last = sprite.getFrameCount() - 1;
        assertTrue("frames " + seen, last > 0 && seen.containsAll(Arrays.asList(0, 1, last)));
        assertTrue("frames " + seen, seen.indexOf(last) >= 0 && seen.subList(seen.indexOf(last), seen.size()).contains(0));
    }

    /** The title, with its panel closed, from wherever an earlier test of this JVM left the game. */
    private static void toTitle() throws Exception {
        GameHarness.start();
        // Help and the walking level are left through scene 3 before toTitle.
        if (GameHarness.scene() instanceof HelpScreen || GameHarness.scene() instanceof TerrainMap) {
            GameManager.instance.switchScene(3);
        }
        GameHarness.toTitle();
        if (GameManager.instance.gameData.menuOpen) {
            GameHarness.key(GameHarness.RIGHT_SOFT);
            GameHarness.waitFor("the panel closed", () -> !GameManager.instance.gameData.menuOpen, 3000);
        }
    }

    @Test
    public void theHelpPanelOrnamentIsDrawnAtBothCornersAndLoopsThroughItsFrames() throws Exception {
        toTitle();
        GameHarness.choose(3);
        GameHarness.waitForScene(HelpScreen.class, 3000);
        AnimatedSprite ornament = GameManager.instance.gameData.cursorSprite;
        // A Y of 42 is taken as the panel being in place.
        GameHarness.waitFor("the panel in place", () -> ornament.getY() == 42, 3000);
        // The top-left pixel of caidan.png gives the ornament's colour. It must show at x 75 and
        // 165 on row 42 but not at the centre, x 120.
        Image art = Image.createImage("/spx/caidan.png");
        int[] rgb = new int[1];
        art.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        int gray = rgb[0] & 0xffffff;
        GameHarness.waitFor("the ornament at x 75 and 165", () -> pixel(75, 42) == gray && pixel(165, 42) == gray && pixel(120, 42) != gray, 2000);
        // HelpScreen selects action 0 on every frame: that must not hold it on frame 0.
        assertLoops(ornament, frames(ornament, 1000));
    }

    @Test
    public void theContinuePanelCursorIsACopyWithItsOwnActionAndFrames() throws Exception {
        toTitle();
        GameHarness.choose(1);
        PlayScreen data = GameManager.instance.gameData;
        GameHarness.waitFor("the panel in place", () -> data.menuOpen && data.panelY == 0, 3000);
        // The first slot's copy shows the cursor (action 1); the ornament it was copied from and
        // the other copy keep action 0.
        assertEquals(1, data.musicSprite.getSequence());
        assertEquals(0, data.sfxSprite.getSequence());
        assertEquals(0, data.cursorSprite.getSequence());
        GameHarness.key(GameHarness.DOWN);
        GameHarness.waitFor("the cursor on the second slot", () -> data.sfxSprite.getSequence() == 1, 2000);
        assertEquals(0, data.musicSprite.getSequence());
        assertEquals(0, data.cursorSprite.getSequence());
        assertLoops(data.sfxSprite, frames(data.sfxSprite, 1000));
        // The copy sits at 170, 5 pixels right of the ornament at 165.
        assertEquals(170, data.sfxSprite.getX());
        assertEquals(165, data.cursorSprite.getX());
    }

    @Test
    public void theHeroLoopsHisWalkPlaysHisBlowThroughAndStandsOnHisFeetBothWays() throws Exception {
        toTitle();
        GameHarness.choose(0);
        TerrainMap level = GameHarness.waitForScene(TerrainMap.class, 8000);
        GameHarness.waitFor("play", () -> level.state == 1, 5000);
        PlayerState hero = GameManager.instance.gameData.player;
        // The raw press holds RIGHT down while frames are sampled for 600 ms. It is released
        // before the assert, so a failure does not leave the key held.
        GameManager.instance.canvas.keyPressed(GameHarness.RIGHT);
        GameHarness.waitFor("the walk", () -> hero.sprite.getSequence() == 1, 1000);
        List<Integer> walk = frames(hero.sprite, 600);
        GameManager.instance.canvas.keyReleased(GameHarness.RIGHT);
        assertLoops(hero.sprite, walk);
        GameHarness.waitFor("standing", () -> hero.sprite.getSequence() == 0, 1000);
        assertOnHisFeet(hero);
        // FIRE starts action 3. The wait for action 0 then shows that the blow played to its end.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the blow", () -> hero.sprite.getSequence() == 3, 1000);
        GameHarness.waitFor("the blow played through", () -> hero.sprite.getSequence() == 0, 2000);
        GameHarness.key(GameHarness.LEFT);
        // After LEFT, side is expected to be 2.
        assertEquals(2, hero.side);
        assertOnHisFeet(hero);
    }

    /** The body (48 x 64, anchored at the middle of its feet) covers his point and no more. */
    private static void assertOnHisFeet(PlayerState hero) throws Exception {
        GameHarness.waitFor("the hero drawn about his feet at " + hero.sprite.getX() + ", " + hero.sprite.getY(), () -> {
            int x = hero.sprite.getX();
            int y = hero.sprite.getY();
            // The sky colour is sampled 100 pixels above the anchor. The body must cover 32 pixels
            // above it, but not 30 pixels to either side, which lies beyond half of the 48-pixel
            // width.
            int sky = pixel(x, y - 100);
            return pixel(x, y - 32) != sky && pixel(x - 30, y - 32) == sky && pixel(x + 30, y - 32) == sky;
        }, 2000);
    }
}
