/*
 * Exercises the title's six actions on the one emulator game, with the sound question answered
 * off. Each test reaches the title with toTitle, selects an action with choose or with the arrow
 * keys, checks the opened scene's private fields by reflection and returns to the title. The tests
 * run in name order so that the exit test, which ends the MIDlet, runs last and leaves no later
 * test without a game. assertWrapped checks wrapped lines against their source text, for both the
 * credits text and a help tip.
 */
package J2ME;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CreditsScene;
import unnamed.GameManager;
import unnamed.HelpScreen;
import unnamed.PlayScreen;
import unnamed.SoundManager;
import unnamed.TitleScreen;
import unnamed.UiMetrics;

/** The title's actions, with the sound question answered "off"; the exit test runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The lines fit the width, follow each other in the text with only a space or the break mark
     * (or nothing) between them, and every break mark ends a line.
     */
    private static void assertWrapped(String text, Vector lines, int width, String mark) {
        // Holds the offset in text just past each line, so that every break mark can be checked
        // against a line end afterwards.
        Set<Integer> ends = new HashSet<>();
        int end = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, UiMetrics.font.stringWidth(line) <= width);
            // Each line is searched for from the end of the previous one, so the lines must appear
            // in order; the gap before each one is what the wrap dropped.
            int start = text.indexOf(line, end);
            String gap = text.substring(end, start);
            // Before the first line nothing may be dropped; before a later line only a space, the
            // mark, or nothing (a break inside a word). Example: "ab cd~ef" with mark "~" as lines
            // "ab", "cd", "ef" gives gaps "", " ", "~" and ends 2, 5, 8.
            assertTrue("'" + gap + "' before " + line, gap.isEmpty() || i > 0 && (gap.equals(" ") || gap.equals(mark)));
            end = start + line.length();
            ends.add(end);
        }
        // The last line must reach the end of the text, so nothing is lost at the tail.
        assertEquals(text.length(), end);
        // An empty mark starts the loop at -1, skipping it; otherwise each mark position, such as
        // 5 in the example above, must be a line end.
        for (int at = mark.isEmpty() ? -1 : text.indexOf(mark); at >= 0; at = text.indexOf(mark, at + 1)) {
            assertTrue("break mark at " + at, ends.contains(at));
        }
    }

    @Test
    public void aboutTextIsWrappedAtTheMarkAndScrollsFasterWithDownAndRightSoftReturns() throws Exception {
        GameHarness.toTitle();
        GameHarness.choose(4);
        CreditsScene about = GameHarness.waitForScene(CreditsScene.class, 3000);
        // Action 4 opens the credits, which are expected to be wrapped to a width of 114 and
        // broken at each "~".
        assertWrapped((String) GameHarness.field(about, "creditsText"), (Vector) GameHarness.field(about, "lines"), 114, "~");
        int offset = (Integer) GameHarness.field(about, "textOffset");
        // The text scrolls by itself, lowering textOffset.
        GameHarness.waitFor("the text to scroll", () -> (Integer) GameHarness.field(about, "textOffset") < offset, 2000);
        GameManager.instance.canvas.keyPressed(GameHarness.DOWN);
        // Holding down raises scrollSpeed until it reaches 6.
        GameHarness.waitFor("full speed", () -> (Integer) GameHarness.field(about, "scrollSpeed") == 6, 2000);
        GameManager.instance.canvas.keyReleased(GameHarness.DOWN);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScene(TitleScreen.class, 3000);
    }

    @Test
    public void continueWithNoSavedGameShowsTwoEmptySlotsAndFireDoesNothing() throws Exception {
        GameHarness.toTitle();
        GameHarness.choose(1);
        // panelSlide reaches 0 once the slot panel has slid fully into place.
        GameHarness.waitFor("the panel", () -> GameManager.instance.gameData.panelSlide == 0, 2000);
        // The emulator keeps records only in memory, so a new JVM has no saved game in either
        // slot.
        assertFalse(PlayScreen.slot1Saved || PlayScreen.slot2Saved);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.DOWN);
        // Down moves from the first slot to the second; fire on it, as on the first, must leave
        // the title and the open panel as they were.
        assertEquals(1, GameManager.instance.gameData.menuIndex);
        GameHarness.key(GameHarness.FIRE);
        Thread.sleep(300);
        assertTrue(GameHarness.scene() instanceof TitleScreen);
        assertTrue(GameManager.instance.gameData.menuOpen);
        GameHarness.key(GameHarness.UP);
        // Right soft closes the panel, clearing menuOpen.
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the panel to close", () -> !GameManager.instance.gameData.menuOpen, 2000);
    }

    @Test
    public void helpTipOpensWrappedToThePanelScrollsAndRightSoftClosesIt() throws Exception {
        GameHarness.toTitle();
        GameHarness.choose(3);
        HelpScreen help = GameHarness.waitForScene(HelpScreen.class, 3000);
        // Two presses of down select tip 2, the one checked below.
        GameHarness.keys(GameHarness.DOWN, 2);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the tip's text", () -> GameHarness.field(help, "wrappedLines") != null, 3000);
        Vector lines = (Vector) GameHarness.field(help, "wrappedLines");
        // An empty mark means this tip is broken only by width.
        assertWrapped(((String[]) GameHarness.field(help, "tips"))[2], lines, 114, "");
        // More than three lines, which is enough for it to scroll by itself.
        assertTrue(lines.size() > 3);
        int scroll = (Integer) GameHarness.field(help, "textScroll");
        GameHarness.waitFor("the tip to scroll", () -> (Integer) GameHarness.field(help, "textScroll") < scroll, 2000);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        // The first right soft closes the open tip; the second leaves help for the title.
        assertFalse((Boolean) GameHarness.field(help, "tipOpen"));
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScene(TitleScreen.class, 3000);
    }

    @Test
    public void leftAndRightChooseTheTitleActionAndFireCarriesItOut() throws Exception {
        GameHarness.toTitle();
        // From whichever action an earlier test left chosen: three to the right lands on help.
        GameHarness.keys(GameHarness.LEFT, GameManager.instance.gameData.nextAction);
        GameHarness.waitFor("action 0", () -> GameManager.instance.gameData.nextAction == 0, 2000);
        GameHarness.keys(GameHarness.RIGHT, 3);
        GameHarness.waitFor("action 3", () -> GameManager.instance.gameData.nextAction == 3, 2000);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitForScene(HelpScreen.class, 3000);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScene(TitleScreen.class, 3000);
        // From 3, four presses of left go 2, 1, 0 and then wrap round to 5.
        GameHarness.keys(GameHarness.LEFT, 4);
        GameHarness.waitFor("action 5", () -> GameManager.instance.gameData.nextAction == 5, 2000);
        assertEquals(5, GameManager.instance.gameData.nextAction);
    }

    @Test
    public void soundOffKeepsTheStartScreenAndTitleSilent() throws Exception {
        GameHarness.toTitle();
        // The static player field is private, so it is read by reflection; get(null) works because
        // it is static.
        Field player = SoundManager.class.getDeclaredField("player");
        player.setAccessible(true);
        // With sound off: no volume, track 0 and no player created.
        assertFalse(GameManager.instance.soundEnabled);
        assertEquals(0, SoundManager.volume);
        assertEquals(0, SoundManager.musicTrack);
        assertNull(player.get(null));
    }

    @Test
    public void theExitActionEndsTheMidlet() throws Exception {
        GameHarness.toTitle();
        // The emulator's current MIDlet is this game until the exit action ends it.
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MyMIDlet);
        GameHarness.choose(5);
        GameHarness.waitFor("the MIDlet to end", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MyMIDlet), 10000);
    }
}
