package J2ME;

import static J2ME.GameHarness.DOWN;
import static J2ME.GameHarness.FIRE;
import static J2ME.GameHarness.LEFT;
import static J2ME.GameHarness.RIGHT;
import static J2ME.GameHarness.RIGHT_SOFT;
import static J2ME.GameHarness.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.EndScreen;
import unnamed.GameManager;
import unnamed.PipePuzzleBoard;
import unnamed.PlayScreen;
import unnamed.SudokuBoard;
import unnamed.TerrainMap;
import unnamed.TitleScreen;

/**
 * The three puzzles of the walking level, opened by the level itself at their story steps and
 * played with the keys.
 */
public class PuzzleTest {
    /** Pipe moves: the pipe's row and column, then the step it takes (row, column). */
    private static final int[][] PIPES_0 = {{0, 0, 1, 0}, {0, 1, 0, -1}, {1, 1, -1, 0}};
    /**
     * Level 1's moves, in world 3.
     */
    private static final int[][] PIPES_1 = {{2, 0, 0, 1}, {1, 0, 1, 0}, {0, 0, 1, 0}};
    /**
     * Level 3's moves, in world 7.
     */
    private static final int[][] PIPES_3 = {{1, 1, -1, 0}, {1, 2, 0, -1}, {2, 2, -1, 0}, {2, 1, 0, 1}, {2, 0, 0, 1}};

    /** Where the player has put the pipes' selector (it starts on the top left cell). */
    private int row, col;
    /** Where the player has put the tiles' cursor. */
    private int tile;

    /**
     * From the title, a game whose world, stage and story step are set as TitleScreen sets them;
     * the level opens its puzzle by itself.
     */
    private TerrainMap open(int world, int stage, int step) throws Exception {
        GameHarness.start();
        if (GameHarness.scene() instanceof TerrainMap) {
            // Out of the level as the hero's defeat takes him: the end panel, fire, the title.
            GameManager.instance.switchScene(12);
            EndScreen end = GameHarness.waitForScene(EndScreen.class, 2000);
            // Fire counts only once the panel is in, at slideY 0.
            GameHarness.waitFor("the end panel", () -> (Integer) GameHarness.field(end, "slideY") == 0, 3000);
            key(FIRE);
            GameHarness.waitForScene(TitleScreen.class, 3000);
        }
        GameHarness.toTitle();
        PlayScreen data = GameManager.instance.gameData;
        GameManager.instance.sceneCounter = 1;
        data.worldId = (byte) world;
        data.stageId = (byte) stage;
        data.storyStep = step;
        GameManager.instance.switchScene(7);
        TerrainMap level = GameHarness.waitForScene(TerrainMap.class, 5000);
        // State 3: the level has opened its puzzle by itself.
        GameHarness.waitFor("the puzzle to open", () -> level.state == 3, 3000);
        // Each opening puts the pipes' selector back on the top left cell.
        row = 0;
        col = 0;
        return level;
    }

    /** Quick presses: the puzzles act on the press at once and ignore the release. */
    private static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameManager.instance.canvas.keyPressed(code);
            GameManager.instance.canvas.keyReleased(code);
            Thread.sleep(25);
        }
    }

    private static void key(int code) throws Exception {
        keys(code, 1);
    }

    private void movePipes(int[][] moves) throws Exception {
        for (int[] move : moves) {
            // Rows first, then columns, pressed from the tracked cell. The pipes' selector is
            // moved without wrapping.
            keys(move[0] < row ? UP : DOWN, Math.abs(move[0] - row));
            keys(move[1] < col ? LEFT : RIGHT, Math.abs(move[1] - col));
            key(FIRE);
            // The row step decides the direction, and the column step only when the row step is 0.
            key(move[2] < 0 ? UP : move[2] > 0 ? DOWN : move[3] < 0 ? LEFT : RIGHT);
            // The selector goes with the pipe to its new cell.
            row = move[0] + move[2];
            col = move[1] + move[3];
        }
    }

    private static int[][] pipes() throws Exception {
        return (int[][]) GameHarness.field(GameManager.instance.pipePuzzle, "grid");
    }

    /** Swaps two tiles: fire on the first, fire on the second (cursor cells 0 to 15, wrapping). */
    private void swapTiles(int from, int to) throws Exception {
        for (int cell : new int[] {from, to}) {
            // The cursor wraps, so it only moves right and down. For example, cell 3 to cell 0 is
            // (0 - 3 + 4) % 4 = 1 press right.
            keys(RIGHT, (cell % 4 - tile % 4 + 4) % 4);
            keys(DOWN, (cell / 4 - tile / 4 + 4) % 4);
            key(FIRE);
            tile = cell;
        }
    }

    private static int[] numbers() throws Exception {
        // Only the grid of the current level.
        return ((int[][]) GameHarness.field(GameManager.instance.sudoku, "values"))[SudokuBoard.level];
    }

    private static int[] givens() throws Exception {
        return ((int[][]) GameHarness.field(GameManager.instance.sudoku, "givens"))[SudokuBoard.level];
    }

    /**
     * Enters the digits (row by row) in the open cells: fire to edit (1), down to count up, fire
     * to end; the cursor starts on the first cell and wraps.
     */
    private static void enterNumbers(String digits) throws Exception {
        // 9 digits make a 3x3 grid, 16 a 4x4 and 25 a 5x5.
        int size = (int) Math.sqrt(digits.length());
        int[] givens = givens();
        int cursor = 0;
        for (int i = 0; i < digits.length(); i++) {
            // Negative givens mark the open cells, and the given cells are skipped.
            if (givens[i] < 0) {
                keys(RIGHT, (i % size - cursor % size + size) % size);
                keys(DOWN, (i / size - cursor / size + size) % size);
                key(FIRE);
                // Counting from 1, digit d takes d - 1 presses down, so '3' takes two.
                keys(DOWN, digits.charAt(i) - '1');
                key(FIRE);
                // The cursor stays on the last cell entered.
                cursor = i;
            }
        }
    }

    @Test
    public void pipesOpenAtStep55AndTheJoinedOnesCloseOnStep56AndTheWalkGoesOn() throws Exception {
        TerrainMap level = open(1, 2, 55);
        movePipes(PIPES_0);
        GameHarness.waitFor("the water to run and the panel to close", () -> level.state == 1, 15000);
        assertEquals(56, GameManager.instance.gameData.storyStep);
        int x = GameManager.instance.gameData.player.posX;
        GameManager.instance.canvas.keyPressed(RIGHT);
        GameHarness.waitFor("the hero to walk", () -> GameManager.instance.gameData.player.posX > x, 2000);
        GameManager.instance.canvas.keyReleased(RIGHT);
    }

    @Test
    public void numbersOpenAtStep64AndTheRightGridClosesOnStep65() throws Exception {
        TerrainMap level = open(1, 3, 64);
        enterNumbers("132321213");
        // State 2 if a story scene follows at once.
        GameHarness.waitFor("the check and the panel to close", () -> level.state == 1 || level.state == 2, 10000);
        assertEquals(65, GameManager.instance.gameData.storyStep);
    }

    @Test
    public void tilesOpenAtStep290AnEmptyCellOrAWrongSwapKeepsThemOpenTheMatchClosesThem() throws Exception {
        TerrainMap level = open(9, 1, 290);
        // The tiles' cursor starts on cell 0, the empty one, where fire selects nothing.
        tile = 0;
        key(FIRE);
        assertFalse((Boolean) GameHarness.field(GameManager.instance.slidingPuzzle, "selected"));
        // A swap and its undo leave the tiles wrong, so the panel stays open.
        swapTiles(5, 6);
        swapTiles(6, 5);
        assertEquals(3, level.state);
        // The four swaps that match the tiles.
        swapTiles(9, 0);
        swapTiles(5, 1);
        swapTiles(5, 2);
        swapTiles(3, 10);
        GameHarness.waitFor("the tiles to close", () -> level.state != 3, 2000);
    }

    /**
     * A held pipe is put down with the right soft key; moves that join nothing bring the same
     * board back when they run out, and it stays open.
     */
    @Test
    public void pipesPutDownWithTheRightSoftKeyAndComeBackWhenTheMovesRunOut() throws Exception {
        TerrainMap level = open(1, 2, 55);
        PipePuzzleBoard board = GameManager.instance.pipePuzzle;
        // Fire picks up the top left pipe, the right soft key puts it down, and down moves the
        // selector to row 1.
        key(FIRE);
        key(RIGHT_SOFT);
        key(DOWN);
        row = 1;
        // The pipe is back where it was, with all 3 moves left.
        assertEquals(2, pipes()[0][0]);
        assertEquals(3, GameHarness.field(board, "movesLeft"));
        // Three moves that join nothing, the last of which runs the count out.
        movePipes(new int[][] {{0, 0, 1, 0}, {1, 0, -1, 0}, {0, 0, 1, 0}});
        GameHarness.waitFor("the board to come back", () -> (Integer) GameHarness.field(board, "movesLeft") == 3, 2000);
        // The same 2-row board as it started.
        assertArrayEquals(new int[][] {{2, 0, 4}, {-1, 4, 1}}, pipes());
        Thread.sleep(300);
        assertEquals(3, level.state);
        assertEquals(55, GameManager.instance.gameData.storyStep);
    }

    /**
     * Level 1 sets step 142 itself; levels 2 and 3 (worlds 6 and 7) let the level move the story
     * on; the 2-row level 0 after them starts with its selector on its own board.
     */
    @Test
    public void pipesOfTheLaterChaptersMoveTheStoryOnAndLevel0StartsOnItsBoardAfterThem() throws Exception {
        TerrainMap level = open(3, 2, 141);
        movePipes(PIPES_1);
        GameHarness.waitFor("level 1 to close", () -> level.state == 1, 15000);
        assertEquals(142, GameManager.instance.gameData.storyStep);
        TerrainMap later = open(7, 0, 230);
        movePipes(PIPES_3);
        GameHarness.waitFor("level 3 to close", () -> later.state == 1, 15000);
        // Level 3 moves the story on itself, so the step comes after the panel closes.
        GameHarness.waitFor("step 231", () -> GameManager.instance.gameData.storyStep == 231, 1000);
        open(1, 2, 55);
        // One move down from the top left: the selector starts on this board, at 0, 0.
        movePipes(new int[][] {{0, 0, 1, 0}});
        assertEquals(2, pipes()[1][0]);
    }

    /**
     * The right soft key gives up: the numbers go, no story step, the panel closes, and the next
     * grid is not left in editing. A wrong grid is checked, cleared and stays open; the right
     * soft key does nothing during the check.
     */
    @Test
    public void numbersGivenUpCloseWithoutAStepAndAWrongGridIsClearedAndStaysOpen() throws Exception {
        TerrainMap level = open(1, 3, 64);
        // Fire starts editing, and the right soft key gives up.
        key(FIRE);
        key(RIGHT_SOFT);
        GameHarness.waitFor("the panel to close", () -> level.state != 3, 2000);
        assertEquals(64, GameManager.instance.gameData.storyStep);
        assertArrayEquals(givens(), numbers());
        TerrainMap again = open(1, 3, 64);
        // Outside editing, down moves the cursor one row, to cell 3 of the 3x3 grid, and changes
        // no number.
        key(DOWN);
        assertEquals(3, GameHarness.field(GameManager.instance.sudoku, "cursor"));
        assertArrayEquals(givens(), numbers());
        // Back to cell 0, where enterNumbers expects the cursor.
        key(UP);
        // All ones is a wrong grid, so the check's dialog opens.
        enterNumbers("111111111");
        assertTrue((Boolean) GameHarness.field(GameManager.instance.sudoku, "dialogOpen"));
        key(RIGHT_SOFT);
        GameHarness.waitFor("the check to end", () -> !(Boolean) GameHarness.field(GameManager.instance.sudoku, "dialogOpen"), 6000);
        assertArrayEquals(givens(), numbers());
        assertEquals(3, again.state);
        assertEquals(64, GameManager.instance.gameData.storyStep);
    }

    /** The 5x5 grid of world 7, then the 4x4 one of step 151 (its cursor back on its board). */
    @Test
    public void numbersOf5x5AndThen4x4AreSolvedAndStep151MovesOn() throws Exception {
        TerrainMap level = open(7, 1, 240);
        // 25 digits: the 5x5 grid.
        enterNumbers("5132434251125434513223415");
        GameHarness.waitFor("the 5x5 grid to close", () -> level.state != 3, 10000);
        TerrainMap earlier = open(3, 3, 151);
        enterNumbers("3241413213242413");
        GameHarness.waitFor("the 4x4 grid to close", () -> earlier.state != 3, 10000);
        assertEquals(152, GameManager.instance.gameData.storyStep);
    }
}
