package J2ME;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.CannonController;
import unnamed.Fighter;
import unnamed.FighterAi;
import unnamed.GameEngine;
import unnamed.GameManager;
import unnamed.GameScreen;
import unnamed.PlayScreen;
import unnamed.PlayerController;
import unnamed.PlayerController2;
import unnamed.PlayerState;
import unnamed.Shooter;
import unnamed.TerrainMap;

/**
 * The walking level (scene 7): its enemies, the stage's end through the loading scene (13) and the
 * hand-over to the vehicle stage (8) and back.
 */
public class LevelTest {
    /** A walking stage, as a resumed game from the title reaches it. */
    private static TerrainMap stage(int world, int stage, int step) throws Exception {
        if (GameManager.instance != null && (GameManager.instance.levelScene != null || GameManager.instance.vehicleScene != null)) {
            // A level or vehicle stage from an earlier test is left first, so that toTitle can
            // reach the title.
            GameManager.instance.switchScene(3);
        }
        GameHarness.toTitle();
        PlayScreen data = GameManager.instance.gameData;
        data.worldId = (byte) world;
        data.stageId = (byte) stage;
        data.storyStep = step;
        // Scene 7 opens the walking level with these values, as resuming a game does.
        GameManager.instance.switchScene(7);
        return GameHarness.waitForScene(TerrainMap.class, 5000);
    }

    private static GameObject[] enemies(TerrainMap level) throws Exception {
        return (GameObject[]) GameHarness.field(level, "enemies");
    }

    /** All the stage's enemies gone, as their dying counts end. */
    private static void clear(TerrainMap level) throws Exception {
        for (GameObject enemy : enemies(level)) {
            // Only deathState is set, and health is left as it is.
            enemy.deathState = 1;
        }
    }

    /** Lets a story scene run to its end with fire, as the player reads it. */
    private static void readScenes(TerrainMap level) throws Exception {
        // State 2 is a story scene, and fire is pressed until it ends.
        while (level.state == 2) {
            GameHarness.key(GameHarness.FIRE);
        }
    }

    /**
     * The hero stands just left of the enemy, facing it: it hits him; then one blow beats it when
     * its health is down to that blow.
     */
    private static void fight(TerrainMap level, GameObject enemy) throws Exception {
        PlayerState hero = GameManager.instance.gameData.player;
        // Full health, so the first lost point shows that the enemy has hit him.
        hero.health = 1600;
        int before = hero.deathCount;
        GameHarness.waitFor(enemy.getClass().getSimpleName() + " to hit the hero", () -> {
            readScenes(level);
            // He is placed 24 px left of the enemy only while he stands and is more than 8 px off,
            // so a hit's reaction is not undone.
            if (hero.state == 0 && Math.abs(enemy.posX - 24 - hero.posX) > 8) {
                hero.posX = enemy.posX - 24;
            }
            return hero.health < 1600;
        }, 20000);
        // 60 is one blow, so his next hit beats it.
        enemy.health = 60;
        GameHarness.waitFor(enemy.getClass().getSimpleName() + " to be beaten", () -> {
            readScenes(level);
            if (hero.state == 0) {
                hero.posX = enemy.posX - 24;
                // Side 2 faces left, so a right press turns him toward the enemy.
                if (hero.side == 2) {
                    GameHarness.key(GameHarness.RIGHT);
                }
                GameHarness.key(GameHarness.FIRE);
            }
            // Health is refilled at each poll, so the enemy's blows never end the run.
            hero.health = 1600;
            return enemy.state == 6;
        }, 20000);
        // Each beaten enemy adds exactly one to deathCount.
        assertEquals(before + 1, hero.deathCount);
    }

    @Test
    public void eachOfTheSixEnemyClassesFightsAndIsBeaten() throws Exception {
        TerrainMap level = stage(9, 0, 280);
        GameObject[] first = enemies(level);
        assertTrue(first[0] instanceof CannonController);
        assertTrue(first[1] instanceof PlayerController2);
        assertTrue(first[2] instanceof Shooter);
        assertTrue(first[3] instanceof PlayerController);
        // Four enemies here and the two bosses of the next stage make the six classes.
        for (GameObject enemy : first) {
            fight(level, enemy);
        }
        // The beaten lie where they fell until their dying count has run; then the right end of
        // the stage leads to the next one.
        GameHarness.waitFor("the dead to be gone", () -> {
            for (GameObject enemy : first) {
                // The stage's right end holds him while any enemy's deathState is still 0.
                if (enemy.deathState == 0) {
                    return false;
                }
            }
            return true;
        }, 15000);
        // 64 px from the right edge reaches the stage's end.
        GameManager.instance.gameData.player.posX = PlayScreen.mapWidth - 64;
        GameHarness.waitFor("the next stage", () -> GameHarness.scene() != level && GameHarness.scene() instanceof TerrainMap, 5000);
        TerrainMap bossStage = (TerrainMap) GameHarness.scene();
        GameObject[] bosses = enemies(bossStage);
        assertTrue(bosses[0] instanceof Fighter);
        assertTrue(bosses[1] instanceof FighterAi);
        // The stage opens with its tile puzzle; closed as a solved puzzle closes, a boss comes in
        // with its story scene.
        GameHarness.waitFor("the puzzle", () -> bossStage.state == 3, 3000);
        // State 3 is the puzzle, and state 1 is play, as a solved puzzle leaves it.
        bossStage.state = 1;
        GameHarness.waitFor("the boss scene", () -> bossStage.state == 2 && GameManager.instance.gameData.nextScene == 7, 3000);
        for (GameObject enemy : bosses) {
            fight(bossStage, enemy);
        }
    }

    @Test
    public void aClearedStageLeadsThroughTheLoadingSceneToTheNextWithTheHeroAsHeWas() throws Exception {
        TerrainMap level = stage(0, 0, 0);
        PlayScreen data = GameManager.instance.gameData;
        PlayerState hero = data.player;
        // Item 11 and 1000 health are the values to find again on the next stage.
        data.addItem(11);
        hero.health = 1000;
        // While an enemy lives, the right end of the stage holds him.
        hero.posX = PlayScreen.mapWidth - 64;
        // 300 ms at the end, and the scene is still the same.
        Thread.sleep(300);
        assertSame(level, GameHarness.scene());
        // Back from the end as the last of them is gone.
        hero.posX = 600;
        clear(level);
        // Turned round by 4 at the end as it clears, he lets the key go while the next stage loads.
        GameManager.instance.canvas.keyPressed(GameHarness.LEFT);
        GameHarness.waitFor("him to turn", () -> hero.side == 2, 1000);
        hero.posX = PlayScreen.mapWidth - 48;
        // GameEngine is the loading scene.
        GameHarness.waitForScene(GameEngine.class, 3000);
        // Released only while the loading scene shows. The new stage must still start him facing
        // right, as checked below.
        GameManager.instance.canvas.keyReleased(GameHarness.LEFT);
        GameHarness.waitFor("the next stage", () -> GameHarness.scene() instanceof TerrainMap && GameHarness.scene() != level, 5000);
        assertEquals(0, data.worldId);
        assertEquals(1, data.stageId);
        // Stage 0 of world 0 leads to stage 1, at step 11.
        assertEquals(11, data.storyStep);
        // The loader's WorkerThread must have ended before the hero is checked, so the checks do
        // not race it.
        GameHarness.waitFor("the loading thread to end", () -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getSimpleName().equals("WorkerThread")) {
                    return false;
                }
            }
            return true;
        }, 2000);
        assertEquals(1000, hero.health);
        assertEquals(11, hero.slotGrid[0][0]);
        // He starts at the left end, standing, drawn facing right as he faces.
        Thread.sleep(300);
        // 48 is the left end and 3 faces right. Transform 0 for his sequence means he is not
        // mirrored.
        assertEquals(48, hero.posX);
        assertEquals(3, hero.side);
        int[] mirrored = (int[]) GameHarness.field(hero.sprite, "transforms");
        assertEquals(0, mirrored[hero.sprite.getSequence()]);
    }

    @Test
    public void theSecondWorldsLastStageLeadsToTheVehicleStageWhoseChapterLeadsBack() throws Exception {
        // This stage opens with the number puzzle, as in PuzzleTest.
        TerrainMap level = stage(1, 3, 64);
        PlayScreen data = GameManager.instance.gameData;
        PlayerState hero = data.player;
        // Its number puzzle first, closed as a solved one closes.
        GameHarness.waitFor("the puzzle", () -> level.state == 3, 3000);
        level.state = 1;
        data.addItem(11);
        clear(level);
        hero.posX = PlayScreen.mapWidth - 64;
        // GameScreen is the vehicle stage, scene 8.
        GameScreen vehicle = GameHarness.waitForScene(GameScreen.class, 5000);
        assertEquals(2, data.worldId);
        assertEquals(80, data.storyStep);
        // Its loading screen, its save screen left with the right soft key; its chapter plays in.
        GameHarness.waitFor("the stage to load", () -> data.sceneCode >= 100, 10000);
        // Once sceneCode reaches 100 the stage has loaded, and fire then brings its save screen,
        // state 10.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the save screen", () -> vehicle.state == 10, 2000);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the chapter's boss", () -> data.storyStep >= 82, 15000);
        // The chapter's end: its last scene read, the walking level takes over on its save screen.
        data.storyStep = 111;
        GameHarness.waitFor("the walking level", () -> {
            if (GameHarness.scene() == vehicle) {
                // '0' is sent only while the vehicle stage still shows.
                GameHarness.key(48);
            }
            return GameHarness.scene() instanceof TerrainMap;
        }, 20000);
        TerrainMap back = (TerrainMap) GameHarness.scene();
        // World 3 at step 120: the walking level opens on its save screen, state 11.
        assertEquals(3, data.worldId);
        assertEquals(120, data.storyStep);
        assertEquals(11, back.state);
        assertEquals(11, hero.slotGrid[0][0]);
        // The right soft key leaves that screen for play, state 1.
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertEquals(1, back.state);
        assertTrue(enemies(back)[0] instanceof CannonController);
    }
}
