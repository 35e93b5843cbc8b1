/*
 * Saves a game in both slots through the vehicle stage's save screen, ends the MIDlet, starts it
 * again in the emulator, and checks that the title reads back both slots. It checks each slot's
 * name and today's date, and that resuming the first slot restores its world, stage and story
 * step. The static saved-slot flags are cleared before the restart, so the asserts can pass only
 * if the new game reads the stored records.
 */
package J2ME;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import unnamed.GameManager;
import unnamed.GameScreen;
import unnamed.PlayScreen;

public class SaveTest {
    /**
     * The vehicle stage at a chapter's start, as TitleScreen sends a resumed game there, saved in
     * slot 0 or 1 on its save screen; then back to the title, as the stage's own ending goes.
     */
    private static void saveAtChapterStart(int world, int step, int slot) throws Exception {
        // World, stage and story step are set on the shared gameData before switchScene(8), so the
        // stage loads at that chapter.
        PlayScreen data = GameManager.instance.gameData;
        data.worldId = (byte) world;
        data.stageId = 0;
        data.storyStep = step;
        GameManager.instance.sceneCounter = 1;
        GameManager.instance.switchScene(8);
        GameScreen stage = GameHarness.waitForScene(GameScreen.class, 3000);
        // A sceneCode of at least 100 is taken as the stage having finished loading.
        GameHarness.waitFor("the stage to load", () -> data.sceneCode >= 100, 10000);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the save screen", () -> stage.state == 10, 2000);
        // The number of DOWN presses picks the slot: none for slot 0, one for slot 1.
        GameHarness.keys(GameHarness.DOWN, slot);
        GameHarness.key(GameHarness.FIRE);
        // FIRE writes only once holdTimer reaches 100, that is, once the saving bar is full.
        GameHarness.waitFor("the saving bar", () -> data.holdTimer == 100, 5000);
        GameHarness.key(GameHarness.FIRE);
        // Slot 0 is reported by slot1Saved and slot 1 by slot2Saved.
        GameHarness.waitFor("the slot to be saved", () -> slot == 0 ? PlayScreen.slot1Saved : PlayScreen.slot2Saved, 2000);
        GameManager.instance.switchScene(3);
    }

    @Test
    public void savedSlotsShowTheirDateAndNameAfterARestartAndFireResumesOne() throws Exception {
        GameHarness.toTitle();
        // World 2 goes into slot 1 and world 4 into slot 0. The names asserted below are world + 1
        // and stage + 1, so slot 0 reads "5-1" and slot 1 reads "3-1".
        saveAtChapterStart(2, 80, 1);
        saveAtChapterStart(4, 160, 0);
        // The exit action and a new start in the emulator; a fresh process knows of no saved slot
        // until it reads the records.
        GameManager before = GameManager.instance;
        GameHarness.toTitle();
        GameHarness.choose(5);
        GameHarness.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MyMIDlet), 10000);
        PlayScreen.slot1Saved = false;
        PlayScreen.slot2Saved = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameHarness.waitFor("the game to start again", () -> GameManager.instance != before && GameHarness.scene() != null, 10000);
        GameHarness.toTitle();

        PlayScreen loaded = GameManager.instance.gameData;
        Calendar today = Calendar.getInstance();
        assertTrue(PlayScreen.slot1Saved && PlayScreen.slot2Saved);
        assertEquals("5-1", loaded.slot1Name);
        assertEquals("3-1", loaded.slot2Name);
        assertEquals(today.get(Calendar.YEAR), loaded.row1Value);
        // Calendar.MONTH is zero-based, and the stored month is expected in that same form.
        assertEquals(today.get(Calendar.MONTH), loaded.count);
        assertEquals(today.get(Calendar.DAY_OF_MONTH), loaded.timeValue);
        assertEquals(today.get(Calendar.YEAR), loaded.row2Value);
        assertEquals(today.get(Calendar.MONTH), loaded.row2Count);
        assertEquals(today.get(Calendar.DAY_OF_MONTH), loaded.row2Time);
        // Resuming picks the first slot, which holds world 4 at step 160, as the asserts below
        // expect.
        GameHarness.choose(1);
        GameHarness.waitFor("the panel", () -> loaded.panelSlide == 0, 2000);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitForScene(GameScreen.class, 5000);
        assertEquals(4, loaded.worldId);
        assertEquals(0, loaded.stageId);
        assertEquals(160, loaded.storyStep);
    }
}
