/*
 * Drives the hero of a new game's first stage inside the shared emulator game, through key presses
 * and holds on the canvas and some direct writes to his public fields. Each test first calls
 * newGame, which leaves any running level, goes through the title and refreshes the static level
 * and hero, so no test depends on what an earlier one left. Progress is checked by polling the
 * hero's fields (state, posX, posY, side, health, energy) with GameHarness.waitFor. For fights,
 * shooterInFront keeps the stage's first enemy beside him so that blows connect.
 */
package J2ME;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.EndScreen;
import unnamed.GameManager;
import unnamed.PlayerState;
import unnamed.TerrainMap;
import unnamed.TitleScreen;

/**
 * The hero (PlayerState) in the first stage of a new game, driven by the keys.
 */
public class HeroTest {
    /**
     * Set by newGame to the current game's TerrainMap and player; the lambdas below read them, so
     * they are replaced, not kept, between tests.
     */
    private static TerrainMap level;
    private static PlayerState hero;

    /** A new game from the title. */
    private static void newGame() throws Exception {
        // toTitle only finds its way from the sound question, the start screen or the title, so a
        // level still running from an earlier test is left first with switchScene(3).
        if (GameManager.instance != null && GameManager.instance.levelScene != null) {
            GameManager.instance.switchScene(3);
        }
        GameHarness.toTitle();
        GameHarness.choose(0);
        level = GameHarness.waitForScene(TerrainMap.class, 5000);
        hero = GameManager.instance.gameData.player;
    }

    private static GameObject shooter() throws Exception {
        // The stage's enemy array is private, so it is read by reflection; index 0 is the enemy
        // these tests fight.
        return ((GameObject[]) GameHarness.field(level, "enemies"))[0];
    }

    /** The first Shooter of the stage, kept just in front of the hero while the condition waits. */
    private static GameObject shooterInFront(GameHarness.Condition until) throws Exception {
        GameObject shooter = shooter();
        GameHarness.waitFor("the Shooter", () -> {
            // The enemy's target is 20 pixels ahead of him: with side 3 and posX 100 it is 120,
            // with any other side it is 80.
            int x = hero.side == 3 ? hero.posX + 20 : hero.posX - 20;
            // It is moved only when more than 6 pixels off and its state is below 2, so states 2
            // and above, such as the 4 seen after a knockback, play out where they are.
            if (Math.abs(shooter.posX - x) > 6 && shooter.state < 2) {
                shooter.posX = x;
            }
            // The placement and whatever keys the condition presses alternate in the same 20 ms
            // poll, for up to 10 seconds.
            return until.holds();
        }, 10000);
        return shooter;
    }

    /**
     * The key stays down, with no release, until the condition holds or 3 seconds pass.
     */
    private static void hold(int key, GameHarness.Condition until) throws Exception {
        GameManager.instance.canvas.keyPressed(key);
        GameHarness.waitFor("the hero to move", until, 3000);
        GameManager.instance.canvas.keyReleased(key);
    }

    @Test
    public void aNewGameOpensTheFirstStageWhereTheKeysWalkJumpAndAttack() throws Exception {
        newGame();
        assertEquals(0, GameManager.instance.gameData.worldId);
        assertEquals(0, GameManager.instance.gameData.stageId);
        assertEquals(1600, hero.health);
        // -1 in the first item slot, which is where an added item shows up in LevelTest.
        assertEquals(-1, hero.slotGrid[0][0]);
        // 6 held walks him right; let go, he stands.
        hold(GameHarness.RIGHT, () -> hero.posX > 80);
        GameHarness.waitFor("him to stand", () -> hero.state == 0, 1000);
        int x = hero.posX;
        // With no key down for 200 ms, posX must not drift.
        Thread.sleep(200);
        assertEquals(x, hero.posX);
        // 4 turns him round and walks him back.
        hold(GameHarness.LEFT, () -> hero.posX < x);
        assertEquals(2, hero.side);
        // 2: up and back on the ground.
        GameHarness.key(GameHarness.UP);
        // 288 is his standing y on this stage's ground; a jump first lowers posY, then returns it
        // to exactly 288 with state 0.
        GameHarness.waitFor("the jump", () -> hero.posY < 288, 1000);
        GameHarness.waitFor("the landing", () -> hero.posY == 288 && hero.state == 0, 2000);
        // 5: a blow on the Shooter in front of him.
        GameObject shooter = shooterInFront(() -> {
            // Fire is pressed only while he stands (state 0), so a blow in progress is not cut
            // into.
            if (hero.state == 0) {
                GameHarness.key(GameHarness.FIRE);
            }
            return hero.energy > 0;
        });
        // One ordinary blow takes 60, leaving 540 of the 600 this enemy has.
        assertEquals(540, shooter.health);
    }

    @Test
    public void enemyBlowsCostHealthAndAtZeroHeIsKnockedDownAndTheRunEndsAtTheTitle() throws Exception {
        newGame();
        shooterInFront(() -> hero.health < 1600);
        GameHarness.waitFor("him to be up", () -> hero.state < 4, 5000);
        assertSame(level, GameHarness.scene());
        // With 1 health left, the next blow that lands is fatal.
        hero.health = 1;
        // State 14 is the knock-down; it turns into 13, lying, with health at 0.
        shooterInFront(() -> hero.state == 14);
        GameHarness.waitFor("him to lie down", () -> hero.state == 13, 1000);
        assertEquals(0, hero.health);
        GameHarness.waitForScene(EndScreen.class, 5000);
        // Fire is pressed on every poll until the end screen hands over to the title.
        GameHarness.waitFor("the title", () -> {
            GameHarness.key(GameHarness.FIRE);
            return GameHarness.scene() instanceof TitleScreen;
        }, 5000);
        assertNull(GameManager.instance.levelScene);
        // Leaving the run resets him: full health, deathState 0, standing.
        assertEquals(1600, hero.health);
        assertEquals(0, hero.deathState);
        assertEquals(0, hero.state);
    }

    @Test
    public void onlyBlowsThatHitFillTheEnergyBarWhoseFullPowerDoublesAndKnocksBack() throws Exception {
        newGame();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the blow", () -> hero.state == 0, 1000);
        assertEquals(0, hero.energy);
        assertEquals(0, hero.comboCount);
        // 0 does nothing until the bar is full.
        GameHarness.key(48);
        assertFalse(hero.invincible);
        // 100 is a full bar, so the same key now spends it all and sets invincible.
        hero.energy = 100;
        GameHarness.key(48);
        assertEquals(0, hero.energy);
        assertTrue(hero.invincible);
        GameObject shooter = shooterInFront(() -> {
            if (hero.state == 0) {
                GameHarness.key(GameHarness.FIRE);
            }
            // Reads the enemy again through shooter(), since the local variable is not assigned
            // until this wait returns.
            return shooter().health < 600;
        });
        // The full-power blow doubles the damage, 600 - 2 × 60 = 480, and knocks the enemy into
        // state 4.
        assertEquals(480, shooter.health);
        assertEquals(4, shooter.state);
    }

    @Test
    public void knockedDownWithHealthLeftHeGetsUpAndTheGroundsEndHoldsHim() throws Exception {
        newGame();
        // As an enemy's heavy blow leaves him.
        hero.comboStep = 0;
        hero.state = 14;
        GameHarness.waitFor("him to lie down", () -> hero.state == 13, 1000);
        int x = hero.posX;
        GameHarness.key(GameHarness.RIGHT);
        // While he lies, a walk key does not move him.
        assertEquals(x, hero.posX);
        GameHarness.waitFor("him to get up", () -> hero.state == 0, 3000);
        assertSame(level, GameHarness.scene());
        // 4 held at the left end: he stops on the last tile, on the screen.
        GameManager.instance.canvas.keyPressed(GameHarness.LEFT);
        // 800 ms of holding left is enough to reach the stage's left end; 200 ms more must not
        // move him further.
        Thread.sleep(800);
        int end = hero.posX;
        Thread.sleep(200);
        GameManager.instance.canvas.keyReleased(GameHarness.LEFT);
        assertEquals(end, hero.posX);
        // He stops with his sprite at least 16 pixels inside the screen.
        assertTrue(hero.sprite.getX() >= 16);
    }
}
