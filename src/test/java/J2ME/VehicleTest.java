/*
 * Drives the vehicle stage by sending key events to the canvas and checks the stage's state
 * through its public fields and its private ones, read by reflection. enter puts world, stage and
 * story step on the shared gameData, switches to scene 8 and waits for loading; play then adds the
 * first key. The tests share one running game, so each begins with enter, which first leaves any
 * stage already built and returns to the title.
 */
package J2ME;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

import unnamed.GameManager;
import unnamed.GameScreen;
import unnamed.PlayScreen;
import unnamed.PlayerState;
import unnamed.TitleScreen;

/**
 * The vehicle stage (scene 8): its loading screen, play, enemies and boss, the quick menu and its
 * panels, the bag, the game over and the story scenes.
 */
public class VehicleTest {
    private static PlayScreen data() {
        // The instance is fetched on each call, since a restart can replace GameManager.instance.
        return GameManager.instance.gameData;
    }

    /**
     * The stage at a story step, entered as the walking level hands over to it (a new hero's bag
     * and fuel), loaded; the first key starts it.
     */
    private static GameScreen enter(int world, int step) throws Exception {
        if (GameManager.instance != null && GameManager.instance.vehicleScene != null) {
            // A stage already built is left through scene 3 before toTitle.
            GameManager.instance.switchScene(3);
        }
        GameHarness.toTitle();
        PlayScreen data = data();
        data.player.reset();
        data.player.worldX = 0;
        data.worldId = (byte) world;
        data.stageId = 0;
        data.storyStep = step;
        GameManager.instance.switchScene(8);
        GameScreen stage = GameHarness.waitForScene(GameScreen.class, 3000);
        // State 8 is the loading screen waiting for a key; a sceneCode of at least 100 marks the
        // load as done.
        GameHarness.waitFor("the stage to load", () -> data.sceneCode >= 100, 10000);
        return stage;
    }

    private static GameScreen play(int world, int step) throws Exception {
        GameScreen stage = enter(world, step);
        GameHarness.key(GameHarness.FIRE);
        // play returns once the state leaves 8.
        GameHarness.waitFor("play", () -> stage.state != 8, 2000);
        return stage;
    }

    /** Holds a key down until the condition holds, then lets it go. */
    private static void hold(int code, String what, GameHarness.Condition until) throws Exception {
        // The key is released in finally, so a timed-out wait does not leave it down for later
        // tests.
        GameManager.instance.canvas.keyPressed(code);
        try {
            GameHarness.waitFor(what, until, 8000);
        } finally {
            GameManager.instance.canvas.keyReleased(code);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        return GameHarness.field(owner, name);
    }

    private static int integer(Object owner, String name) throws Exception {
        // Throws ClassCastException if the field does not hold an Integer.
        return ((Integer) field(owner, name)).intValue();
    }

    /** Opens the quick menu and carries out its entry (0 back to play .. 6 the title). */
    private static void menu(GameScreen stage, int entry) throws Exception {
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the menu", () -> stage.state == 3, 2000);
        // menuIndex is read again after each key, so the cursor moves one entry at a time until it
        // reaches entry.
        while (integer(stage, "menuIndex") < entry) {
            GameHarness.key(GameHarness.DOWN);
        }
        while (integer(stage, "menuIndex") > entry) {
            GameHarness.key(GameHarness.UP);
        }
        GameHarness.key(GameHarness.FIRE);
    }

    /** Takes up the item under the bag's cursor and carries out line n of its action list. */
    private static void act(int line) throws Exception {
        GameHarness.key(GameHarness.FIRE);
        GameHarness.keys(GameHarness.DOWN, line);
        GameHarness.key(GameHarness.FIRE);
    }

    @Test
    public void theLoadingScreenLoadsTheStageThenAKeyStartsPlay() throws Exception {
        GameHarness.start();
        // mapWidth and itemImages are cleared first, so the asserts show that the load sets them.
        PlayScreen.mapWidth = 0;
        data().itemImages = null;
        GameScreen stage = enter(2, 97);
        assertEquals(8, stage.state);
        // 60 << 5 is 1920: 60 cells of 32 pixels.
        assertEquals(60 << 5, PlayScreen.mapWidth);
        assertNotNull(field(stage, "tileImages"));
        assertNotNull(data().itemImages);
        assertNotNull(stage.carSprite);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("play", () -> stage.state == 1, 2000);
        assertEquals(0, data().sceneCode);
        assertEquals(2000, data().player.health);
        assertTrue(data().hudVisible);
    }

    @Test
    public void theCarChangesLanesAndAnObstacleThrowsItBackForFuel() throws Exception {
        GameScreen stage = play(2, 97);
        PlayerState hero = data().player;
        hold(GameHarness.RIGHT, "the car to move on", () -> stage.playerX > 100);
        // Right and up held together: the car climbs and moves on in the same frames.
        int x = stage.playerX;
        GameManager.instance.canvas.keyPressed(GameHarness.RIGHT);
        // playerY 256 is the upper lane and 288 the middle one, so lanes here are 32 pixels apart.
        // RIGHT stays down throughout, so the x must also grow.
        hold(GameHarness.UP, "the upper lane, further on", () -> stage.playerY == 256 && stage.playerX > x);
        GameManager.instance.canvas.keyReleased(GameHarness.RIGHT);
        // The obstacles on its row come by as the road scrolls.
        GameHarness.waitFor("an obstacle", () -> (Boolean) field(stage, "bouncing"), 8000);
        assertTrue(data().markShown);
        GameHarness.waitFor("the middle lane", () -> stage.playerY >= 288, 1000);
        GameHarness.waitFor("the lost fuel", () -> hero.health < 2000, 3000);
        // The obstacle costs exactly 100 fuel: 2000 becomes 1900.
        assertEquals(1900, hero.health);
    }

    @Test
    public void enemiesFightAndARammedOneShakesTheScreen() throws Exception {
        GameScreen stage = play(2, 90);
        PlayScreen data = data();
        // From step 90 the stage moves on to 91 as the enemies arrive.
        GameHarness.waitFor("the enemies to come", () -> data.storyStep == 91, 10000);
        Object[] soldiers = (Object[]) field(stage, "soldiers");
        Object[] vehicles = (Object[]) field(stage, "vehicles");
        GameHarness.waitFor("the bars to go", () -> integer(stage, "letterboxHeight") == 0, 3000);
        // Out of the car's row, a soldier steps sideways to a new spot.
        GameHarness.waitFor("a soldier to step sideways", () -> integer(soldiers[0], "posX") < 176, 8000);
        hold(GameHarness.RIGHT, "the car to close in", () -> stage.playerX >= 120);
        // A ram lowers the soldier's shotsLeft below 4 or the vehicle's below 5.
        GameHarness.waitFor("a ram", () -> integer(soldiers[0], "shotsLeft") < 4 || integer(vehicles[0], "shotsLeft") < 5, 10000);
        GameHarness.waitFor("the screen to shake", () -> integer(stage, "offsetX") != 0 || integer(stage, "offsetY") != 0, 1000);
        GameHarness.waitFor("their shots to hit the car", () -> data.player.health < 2000, 10000);
    }

    @Test
    public void theBossComesInFightsAndLosesAmmunitionToARam() throws Exception {
        GameScreen stage = play(2, 98);
        GameHarness.waitFor("the boss's fight", () -> data().storyStep == 100, 10000);
        Object boss = field(stage, "boss");
        GameHarness.waitFor("the bars to go", () -> integer(stage, "letterboxHeight") == 0, 3000);
        GameHarness.waitFor("the boss to act", () -> integer(boss, "mode") != 0, 5000);
        // RIGHT is held until the boss's ammo falls below 20.
        hold(GameHarness.RIGHT, "a ram", () -> integer(boss, "ammo") < 20);
        GameHarness.waitFor("the screen to shake", () -> integer(stage, "offsetX") != 0 || integer(stage, "offsetY") != 0, 1000);
        // It backs off, holding the car back at its start.
        GameHarness.waitFor("the boss to back off", () -> stage.movementLocked && integer(boss, "mode") == 5, 1000);
        // While movement is locked, the car is pushed back to x 32.
        GameHarness.waitFor("the car held back", () -> stage.playerX == 32, 2000);
    }

    @Test
    public void atZeroFuelTheGameOverLeadsToTheResultsAndFromThemToTheTitle() throws Exception {
        GameScreen stage = enter(2, 80);
        PlayScreen data = data();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the save screen", () -> stage.state == 10, 2000);
        // The right soft key leaves the save screen without saving, and the story moves on to step
        // 82.
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the chapter", () -> data.storyStep == 82, 10000);
        // Setting the fuel to 0 directly brings the game-over popup, code 1; FIRE then leads to
        // the results, state 9.
        data.player.health = 0;
        GameHarness.waitFor("the game over", () -> data.popupOpen && data.popupCode == 1, 5000);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the results", () -> stage.state == 9, 2000);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.LEFT_SOFT);
        GameHarness.waitForScene(TitleScreen.class, 3000);
        // Back at the title, health reads 1600.
        assertEquals(1600, data.player.health);
    }

    @Test
    public void theRightSoftKeyMenuOpensEachEntryWhichReturnsToPlay() throws Exception {
        GameScreen stage = play(2, 97);
        PlayScreen data = data();
        // Entry i leads to state states[i]. Entry 0 goes straight back to play, so it has no panel
        // to wait for or close.
        int[] states = {1, 5, 6, 7, 11, 12};
        for (int entry = 0; entry < states.length; entry++) {
            int state = states[entry];
            menu(stage, entry);
            GameHarness.waitFor("entry " + entry, () -> stage.state == state, 3000);
            if (entry > 0) {
                // The panel must finish opening, with every flag clear and resetTimer at 0, before
                // the right soft key closes it.
                GameHarness.waitFor("its panel", () -> !data.cardOpen && !data.gridMode && !data.slotMode && !data.guideOpen && data.resetTimer == 0, 5000);
                GameHarness.key(GameHarness.RIGHT_SOFT);
                GameHarness.waitFor("play", () -> stage.state == 1, 2000);
            }
        }
        menu(stage, 6);
        GameHarness.waitForScene(TitleScreen.class, 3000);
    }

    @Test
    public void anItemInTheBagIsEquippedUsedAndThrownAway() throws Exception {
        GameScreen stage = play(2, 97);
        PlayScreen data = data();
        PlayerState hero = data.player;
        // Item 0 goes to cell [0][0] and item 7 to [0][1]; cells hold item ids, with -1 for empty.
        // Equipping item 0 shows popup 11. Using item 7 shows popup 12, gives 30 of ammoA and
        // empties its cell. Throwing item 0 away asks a question that the left soft key confirms:
        // popup 16, then the cell empties and the weapon is unequipped.
        data.addItem(0);
        data.addItem(7);
        menu(stage, 2);
        GameHarness.waitFor("the bag", () -> stage.state == 6 && !data.gridMode, 3000);
        act(1);
        assertTrue(hero.hasWeapon0);
        assertEquals(11, data.popupCode);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.RIGHT);
        act(1);
        assertEquals(12, data.popupCode);
        assertEquals(30, hero.ammoA);
        assertEquals(-1, hero.slotGrid[0][1]);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.LEFT);
        act(2);
        assertTrue(data.selecting);
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertEquals(16, data.popupCode);
        assertEquals(-1, hero.slotGrid[0][0]);
        assertFalse(hero.hasWeapon0);
        GameHarness.key(GameHarness.FIRE);
        assertFalse(data.popupOpen);
    }

    @Test
    public void aStorySceneShowsItsTextAndEndsWithKeys() throws Exception {
        // Step 88 starts a story scene whose next scene is 29. Up to four FIRE presses end it, and
        // the step moves on to 89.
        GameScreen stage = play(2, 88);
        PlayScreen data = data();
        GameHarness.waitFor("the scene", () -> stage.state == 2 && data.sceneBusy && data.nextScene == 29, 3000);
        GameHarness.waitFor("its text", () -> data.hudHidden, 2000);
        for (int i = 0; i < 4 && data.sceneBusy; i++) {
            GameHarness.key(GameHarness.FIRE);
        }
        GameHarness.waitFor("play", () -> stage.state == 1 && !data.sceneBusy && !data.hudHidden, 2000);
        assertEquals(89, data.storyStep);
    }

    @Test
    public void theBagKeepsWhatItCannotUseOrPlaceAndHoldsOneWeapon() throws Exception {
        GameScreen stage = play(2, 97);
        PlayScreen data = data();
        PlayerState hero = data.player;
        data.addItem(0);
        data.addItem(1);
        data.addItem(11);
        data.addItem(7);
        // ammoA is set to 30 so the gun counts as full and the ammunition item cannot be used.
        hero.ammoA = 30;
        menu(stage, 2);
        GameHarness.waitFor("the bag", () -> stage.state == 6 && !data.gridMode, 3000);
        // The row is copied so the later checks can show that refused actions left the bag
        // unchanged.
        int[] row = hero.slotGrid[0].clone();
        // One weapon in hand: equipping another puts the first away; unequipping leaves none.
        act(1);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.RIGHT);
        act(1);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(hero.hasWeapon1 && !hero.hasWeapon0);
        // Using the held weapon again unequips it with popup 15, leaving no weapon in hand.
        act(1);
        assertEquals(15, data.popupCode);
        assertFalse(hero.hasWeapon1);
        GameHarness.key(GameHarness.FIRE);
        // A fuel can at full fuel and ammunition for a full gun stay in the bag.
        GameHarness.key(GameHarness.RIGHT);
        // The fuel can is refused with popup 14 because fuel is full; the ammunition is refused
        // with popup 13.
        act(1);
        assertEquals(14, data.popupCode);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.RIGHT);
        act(1);
        assertEquals(13, data.popupCode);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(Arrays.equals(row, hero.slotGrid[0]));
        // Nor does an item go onto another's cell; an empty one takes it.
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.FIRE);
        // Dropping the picked item on an occupied cell is refused with popup 10 and changes
        // nothing.
        assertEquals(10, data.popupCode);
        GameHarness.key(GameHarness.FIRE);
        assertTrue(Arrays.equals(row, hero.slotGrid[0]));
        GameHarness.key(GameHarness.LEFT);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.DOWN);
        // Dropping it on the empty cell [1][0] moves item 0 there and empties [0][0].
        GameHarness.key(GameHarness.FIRE);
        assertEquals(-1, hero.slotGrid[0][0]);
        assertEquals(0, hero.slotGrid[1][0]);
        // A throw-away question answered with the right soft key keeps the item.
        act(2);
        assertTrue(data.selecting);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertFalse(data.selecting);
        assertEquals(0, hero.slotGrid[1][0]);
    }

    @Test
    public void theListSkipsTheGapBetweenItsNamesAndItsExtras() throws Exception {
        GameScreen stage = play(2, 97);
        PlayScreen data = data();
        menu(stage, 3);
        GameHarness.waitFor("the list", () -> stage.state == 7 && !data.slotMode, 3000);
        // The asserts expect scrollPos never to rest on slotNames[1].length: three DOWNs end one
        // past it, and one UP lands one before it.
        GameHarness.keys(GameHarness.DOWN, 3);
        assertEquals(data.slotNames[1].length + 1, data.scrollPos);
        GameHarness.waitFor("the entry's text", () -> data.slotCache != null, 3000);
        assertEquals(data.slotExtras[1][0], data.slotCache.elementAt(0));
        GameHarness.key(GameHarness.UP);
        assertEquals(data.slotNames[1].length - 1, data.scrollPos);
        // Nine more DOWNs are expected to stop at names plus extras, the last position of the
        // list.
        GameHarness.keys(GameHarness.DOWN, 9);
        assertEquals(data.slotNames[1].length + data.slotExtras[1].length, data.scrollPos);
    }

    @Test
    public void theSaveScreenWritesNothingUntilItsBarIsFull() throws Exception {
        GameScreen stage = enter(2, 80);
        PlayScreen data = data();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the save screen", () -> stage.state == 10, 2000);
        // Record 1 is read before and after the FIRE and right soft presses to show the bar
        // ignores them and writes nothing early.
        byte[] before = GameManager.instance.saveStore.readRecord(1);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertEquals(10, stage.state);
        assertTrue(Arrays.equals(before, GameManager.instance.saveStore.readRecord(1)));
        GameHarness.waitFor("the saving bar", () -> data.holdTimer == 100, 5000);
        GameHarness.key(GameHarness.FIRE);
        // The record begins with three ints, world, stage and story step, matching enter(2, 80).
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameManager.instance.saveStore.readRecord(1)));
        assertEquals(2, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(80, in.readInt());
    }

    @Test
    public void theResultsRetryTheChapterFromItsStartOnItsFirstRoad() throws Exception {
        GameScreen stage = enter(4, 160);
        PlayScreen data = data();
        // Worlds 4, 8 and 10 start on the second road of world 3's maps.
        byte[][][] road = (byte[][][]) field(stage, "mapData");
        // Cell [7][24] of the last layer is 1 on this first road, and the same cell is checked
        // after the retry.
        assertEquals(1, road[road.length - 1][7][24]);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the save screen", () -> stage.state == 10, 2000);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the chapter's first scene", () -> data.storyStep == 161 && data.hudHidden, 10000);
        for (int i = 0; i < 4 && data.sceneBusy; i++) {
            GameHarness.key(GameHarness.FIRE);
        }
        // The story moves on to another road, and the fuel runs out there.
        data.stageId = 5;
        data.storyStep = 166;
        data.player.health = 0;
        GameHarness.waitFor("the game over", () -> data.popupOpen && data.popupCode == 1, 5000);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the results", () -> stage.state == 9, 2000);
        GameHarness.key(GameHarness.LEFT_SOFT);
        // A new mapData array and fuel back at 2000 mark the reload. The asserts below then expect
        // play, no popup, stage 0 and step 160 again.
        GameHarness.waitFor("the road again", () -> field(stage, "mapData") != road && data.player.health == 2000, 5000);
        byte[][][] again = (byte[][][]) field(stage, "mapData");
        assertEquals(1, again[again.length - 1][7][24]);
        assertEquals(1, stage.state);
        assertFalse(data.popupOpen);
        assertEquals(0, data.stageId);
        assertEquals(160, data.storyStep);
    }
}
