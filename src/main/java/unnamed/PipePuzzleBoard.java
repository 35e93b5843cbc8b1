/*
 * Runs a sliding pipe puzzle: the player moves a selector over a small grid, picks up a pipe tile
 * and slides it into an adjacent empty cell, spending one of a limited number of moves, until
 * pipes link an inlet left of the start cell to an outlet right of the goal cell. loadLevel must
 * run first, since it builds the grid and every per-cell array the other methods index. handleKey
 * only edits the grid and selector, while render both draws and advances the game each frame: it
 * re-traces the path with propagateFlow, animates the water, restarts a level when moves run out
 * and drives the win and slide-out sequence through shared state on GameManager.instance.gameData.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one puzzle at a time; cursorPos, startPos, goalPos and lastPos are linear indices row *
 * columns + column into grid.
 */
public final class PipePuzzleBoard {

    /**
     * Working copy of the current level, indexed [row][column]; values 0 to 6 pick a shape from
     * connections and negative values are empty cells. handleKey rewrites it, so levels itself
     * stays unchanged and a level can be reloaded.
     */
    private int[][] grid;
    /**
     * Open sides of each pipe shape, one row per shape and one column per side, where 1 marks an
     * opening and sides are numbered 0 up, 1 right, 2 down, 3 left. For example shape 0 is
     * {0,1,1,0}, a bend joining right and down; shape 4 joins left and right, shape 5 joins up and
     * down, and shape 6 is open on all four sides.
     */
    private int[][] connections = {
        {0,1,1,0},
        {0,0,1,1},
        {1,0,0,1},
        {1,1,0,0},
        {0,1,0,1},
        {1,0,1,0},
       {1,1,1,1}
    };
    /**
     * Initial grids, one per level, of shape indices by row; the first level has two rows and the
     * rest three, and every level has three columns.
     */
    private int[][][] levels = {
        {
            {2,0,4},
            {-1,4,1}
        },
        {
            {4,0,4},
            {1,2,0},
            {3,-1,2}
        },
        {
            {2,0,0},
            {3,1,2},
            {2,-1,2} // -1 stands for no pipe
        },
        {
            {0,-1,0},
            {2,1,5},
            {3,2,5}
        }
    };
    /**
     * Colour index per cell into palette: 0 plain, 1 linked to the inlet by the current layout, 2
     * filled with water. Before the flow starts render rebuilds it from zero each frame, so state
     * 1 always reflects the latest grid.
     */
    private int[][] cellState;
    /**
     * Water fill per cell in pixels: 0 untouched, 1 to cellSize - 1 animating, cellSize full.
     */
    private int[][] flowProgress;
    /**
     * Side (0 to 3) through which water entered each cell, written by propagateFlow during the
     * flow and read by render to decide which end of the pipe fills first.
     */
    private int[][] flowDirection;
    private int originX = 0;
    private int originY = 0;
    /**
     * Walking position for propagateFlow; a trace moves it cell by cell and render puts it back to
     * startPos afterwards.
     */
    private int cursorPos = 0;
    private int startPos;
    private int goalPos = 0;
    /**
     * Cell visited just before the current one in a trace, or -1 right after the flow begins; a
     * cell starts filling only once this one is full, which makes the water advance one cell at a
     * time.
     */
    private int lastPos = -1;
    private int cellSize = 24;
    /**
     * Pipe thickness in pixels; with cellSize 24 each pipe runs between offsets 9 and 15 across
     * the cell.
     */
    private int pipeWidth = 6;
    /**
     * Colours picked by the cellState values 0, 1 and 2.
     */
    private int[] palette = {0x3F5F52, 0xFF960E, 0x0EF1FF};
    /**
     * Selector cell, moved by handleKey and reset to the top-left cell by loadLevel.
     */
    private int selectorCol = 0;
    private int selectorRow = 0;
    /**
     * While true, the next direction key tries to slide the selected tile into an empty neighbour
     * instead of moving the selector.
     */
    private boolean carrying;
    /**
     * Side through which water enters the start cell; 3 is the left side, where render draws the
     * inlet stub.
     */
    private int lastDirection = 3;
    private boolean flowing; // true once the start is connected to the goal and water flows
    private boolean solved; // true when the water has reached the goal
    /**
     * Moves allowed per level, in the same order as levels.
     */
    private int[] moveLimits = {3,3,4,5};
    private int movesLeft;
    private int levelIndex;
    /**
     * Frame counter for the win sequence: 0 to 59 draws a progress bar, then a caption is shown
     * until it passes 80 and the slide-out starts.
     */
    private int flashTimer;
    /**
     * pulseDirection and pulseOffset make the carry arrow bob by 0 to 4 pixels; direction 0 grows
     * the offset and 1 shrinks it.
     */
    private int pulseDirection;
    private int pulseOffset;
    /**
     * Cell size used only to place the carry arrows; it has the same value as cellSize.
     */
    private int tileSize = 24;
    
    /**
     * Resets all per-level state for index, which must be valid for both levels and moveLimits.
     */
    public final void loadLevel(int index) {
        levelIndex = index;
        // Sizes come from the level's first row, so each row of a level must have the same length.
        grid = new int[levels[index].length][levels[index][0].length];
        // Copies cell by cell so that sliding tiles never alters levels.
        for (int i = 0; i < levels[index].length; i++) {
            for (int j = 0; j < levels[index][0].length; j++) {
                grid[i][j] = levels[index][i][j];
            }
        }
        // Fresh arrays start as all zeros, meaning no cell is linked, filling or entered.
        cellState = new int[grid.length][grid[0].length];
        flowProgress = new int[grid.length][grid[0].length];
        flowDirection = new int[grid.length][grid[0].length];
        // Centres the grid on a 240 by 320 screen; a 3 by 3 grid of 24-pixel cells gives originX
        // (240 - 72) / 2 = 84 and originY (320 - 72) / 2 = 124, while the two-row first level gets
        // originY 136.
        originX = (240 - grid[0].length * cellSize) / 2;
        originY = 320 - grid.length * cellSize;
        originY /= 2;
        // Start and goal are the same for every level: with three columns index 3 is row 1, column
        // 0, and index 2 is row 0, column 2.
        cursorPos = 3;
        startPos = 3;
        goalPos = 2;
        // Clearing flowing and solved lets render treat the reloaded level as unsolved; carrying,
        // flashTimer and lastPos keep their values.
        flowing = false;
        solved = false;
        movesLeft = moveLimits[index];
        selectorRow = selectorCol = 0;
    }
    
    /**
     * Draws one frame and also advances the game, so it is meant to run once per frame after
     * loadLevel. The grid, stubs, selector and win sequence appear only while gameData.slideOffset
     * is 0; the side sprites and the transition logic run every frame.
     */
    public final void render(Graphics g) {
        // The panel rises four pixels per unit of slideOffset, so it moves off screen as the
        // transition raises slideOffset.
        GameManager.instance.gameData.drawPanel(g, 55, 95-(GameManager.instance.gameData.slideOffset<<2), 130, 130, 0, 0);
        GameManager.instance.gameData.drawHeader(g, 2, 1);

        if (GameManager.instance.gameData.slideOffset == 0) {
        // grid lines
        g.setColor(0x404030);
        g.drawRect(originX, originY, cellSize * grid[0].length, cellSize * grid.length);
            // Inner grid lines are 1-pixel fills between rows and between columns; drawRect above
            // supplies the outer border.
            for (int i = 1; i < grid.length; i++) {
                g.fillRect(originX, originY + cellSize * i, cellSize * grid[0].length, 1);
            }
            for (int j = 1; j < grid[0].length; j++) {
                g.fillRect(originX + cellSize * j, originY, 1, cellSize * grid.length);
            }
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[0].length; j++) {
                    // Grows each animating cell by 2 pixels per frame; from 1 it passes cellSize
                    // after 12 frames (1 + 24 = 25) and is clamped to 24, when the cell turns to
                    // the filled colour. solved is set only once the goal cell itself is full.
                    if (flowProgress[i][j] > 0 && flowProgress[i][j] < cellSize) {
                        flowProgress[i][j] += 2;
                        if (flowProgress[i][j] >= cellSize) {
                            flowProgress[i][j] = cellSize;
                            cellState[i][j] = 2;
                            if (cellState[goalPos / grid[0].length][goalPos % grid[0].length] == 2) {
                                solved = true;
                            }
                        }
                    }
                    // The pipe is drawn in its cellState colour first; while the cell is animating
                    // the water part is drawn over it in palette[2].
                    g.setColor(palette[cellState[i][j]]);
                    // For cellSize 24 and pipeWidth 6, halfPipe is 9 and halfCell is 15, so an arm
                    // toward the right or bottom spans offsets 9 to 24 and an arm toward the left
                    // or top spans 0 to 15.
                    int halfPipe = cellSize/2 - pipeWidth/2;
                    int halfCell = cellSize/2 + pipeWidth/2;
                    // Each case draws the arms named by that shape's row in connections, then the
                    // water front chosen by flowDirection.
                    switch (grid[i][j]) {
                        case 0: {
                               g.fillRect(originX + halfPipe + j * cellSize, originY + halfPipe + i * cellSize, halfCell, pipeWidth);
                               g.fillRect(originX + halfPipe + j * cellSize, originY + halfPipe + i * cellSize, pipeWidth, halfCell);
                               // Entering from the bottom (side 2) water first rises up the
                               // vertical arm from the cell's lower edge; past halfCell that arm
                               // is full and the remaining progress - halfCell runs right from
                               // offset 15. For progress 20 that is the full 15-pixel arm plus 5
                               // pixels rightward. Otherwise it entered from the right and runs
                               // left first, then down.
                               if (flowProgress[i][j] > 0 && flowProgress[i][j] < cellSize) {
                                   g.setColor(palette[2]);
                                   if (flowDirection[i][j] == 2) {
                                       if (flowProgress[i][j] > halfCell) {
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + halfPipe + i * cellSize, pipeWidth, halfCell);
                                           g.fillRect(originX + halfPipe + j * cellSize + pipeWidth, originY + halfPipe + i * cellSize, flowProgress[i][j] - halfCell, pipeWidth);
                                       } else {
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + i*cellSize + cellSize - flowProgress[i][j], pipeWidth, flowProgress[i][j]);
                                       }
                                   } else {
                                       if (flowProgress[i][j] > halfCell) {
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + halfPipe + i * cellSize, halfCell, pipeWidth);
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + halfPipe + i * cellSize + pipeWidth, pipeWidth, flowProgress[i][j] - halfCell);
                                       } else {
                                           g.fillRect(originX + j*cellSize + cellSize - flowProgress[i][j], originY + halfPipe + i * cellSize, flowProgress[i][j], pipeWidth);
                                       }
                                   }
                               }
                               break;
                           }
                        // Left-and-down bend: from below the water rises, then grows leftward from
                        // offset 9 until it reaches the left edge at full progress; from the left
                        // it runs right from the edge, then turns down from offset 15.
                        case 1: {
                               g.fillRect(originX + j * cellSize, originY + halfPipe + i * cellSize, halfCell, pipeWidth);
                               g.fillRect(originX + halfPipe + j * cellSize, originY + halfPipe + i * cellSize, pipeWidth, halfCell);
                               if (flowProgress[i][j] > 0 && flowProgress[i][j] < cellSize) {
                                   g.setColor(palette[2]);
                                   if (flowDirection[i][j] == 2) {
                                       if (flowProgress[i][j] > halfCell) {
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + halfPipe + i * cellSize, pipeWidth, halfCell);
                                           g.fillRect(originX + halfCell - pipeWidth + j * cellSize - (flowProgress[i][j] - halfCell), originY + halfPipe + i * cellSize, flowProgress[i][j] - halfCell, pipeWidth);
                                       } else {
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + i*cellSize + cellSize - flowProgress[i][j], pipeWidth, flowProgress[i][j]);
                                       }
                                   } else {
                                       if (flowProgress[i][j] > halfCell) {
                                           g.fillRect(originX + j * cellSize, originY + halfPipe + i * cellSize, halfCell, pipeWidth);
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + halfPipe + i * cellSize + pipeWidth, pipeWidth, flowProgress[i][j] - halfCell);
                                       } else {
                                           g.fillRect(originX + j * cellSize, originY + halfPipe + i * cellSize, flowProgress[i][j], pipeWidth);
                                       }
                                   }
                               }
                               break;
                           }
                        // Up-and-left bend: from the left (side 3) the water runs right, then
                        // climbs from offset 9 toward the top edge; from the top it runs down,
                        // then grows leftward from offset 9.
                        case 2: {
                               g.fillRect(originX + halfPipe + j * cellSize, originY + i * cellSize, pipeWidth, halfCell);
                               g.fillRect(originX + j * cellSize, originY + halfPipe + i * cellSize, halfCell, pipeWidth);
                               if (flowProgress[i][j] > 0 && flowProgress[i][j] < cellSize) {
                                   g.setColor(palette[2]);
                                   if (flowDirection[i][j] == 3) {
                                       if (flowProgress[i][j] > halfCell) {
                                           g.fillRect(originX + j * cellSize, originY + halfPipe + i * cellSize, halfCell, pipeWidth);
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + i * cellSize + halfCell - pipeWidth - (flowProgress[i][j] - halfCell), pipeWidth, flowProgress[i][j] - halfCell);
                                       } else {
                                           g.fillRect(originX + j * cellSize, originY + halfPipe + i * cellSize, flowProgress[i][j], pipeWidth);
                                       }
                                   } else {
                                       if (flowProgress[i][j] > halfCell) {
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + i * cellSize, pipeWidth, halfCell);
                                           g.fillRect(originX + halfCell - pipeWidth + j * cellSize - (flowProgress[i][j] - halfCell), originY + halfPipe + i * cellSize, flowProgress[i][j] - halfCell, pipeWidth);
                                       } else {
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + i * cellSize, pipeWidth, flowProgress[i][j]);
                                       }
                                   }
                               }
                               break;
                           }
                        // Up-and-right bend: from the right (side 1) the water runs left from the
                        // right edge, then climbs from offset 9; from the top it runs down, then
                        // right from offset 15.
                        case 3: {
                               g.fillRect(originX + halfPipe + j * cellSize, originY + i * cellSize, pipeWidth, halfCell);
                               g.fillRect(originX + halfPipe + j * cellSize, originY + halfPipe + i * cellSize, halfCell, pipeWidth);
                               if (flowProgress[i][j] > 0 && flowProgress[i][j] < cellSize) {
                                   g.setColor(palette[2]);
                                   if (flowDirection[i][j] == 1) {
                                       if (flowProgress[i][j] > halfCell) {
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + halfPipe + i * cellSize, halfCell, pipeWidth);
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + i * cellSize + halfCell - pipeWidth - (flowProgress[i][j] - halfCell), pipeWidth, flowProgress[i][j] - halfCell);
                                       } else {
                                           g.fillRect(originX + j*cellSize + cellSize - flowProgress[i][j], originY + halfPipe + i * cellSize, flowProgress[i][j], pipeWidth);
                                       }
                                   } else {
                                       if (flowProgress[i][j] > halfCell) {
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + i * cellSize, pipeWidth, halfCell);
                                           g.fillRect(originX + halfPipe + pipeWidth + j * cellSize, originY + halfPipe + i * cellSize, flowProgress[i][j] - halfCell, pipeWidth);
                                       } else {
                                           g.fillRect(originX + halfPipe + j * cellSize, originY + i * cellSize, pipeWidth, flowProgress[i][j]);
                                       }
                                   }
                               }
                               break; 
                           }
                        // Straight horizontal pipe: entering from the left (side 3) the water
                        // grows from the left edge, otherwise from the right edge.
                        case 4: {
                               g.fillRect(originX + j * cellSize, originY + halfPipe + i * cellSize, cellSize, pipeWidth);
                               if (flowProgress[i][j] > 0 && flowProgress[i][j] < cellSize) {
                                   g.setColor(palette[2]);
                                   if (flowDirection[i][j] == 3) {
                                       g.fillRect(originX + j * cellSize, originY + halfPipe + i * cellSize, flowProgress[i][j], pipeWidth);
                                   } else {
                                       g.fillRect(originX + j * cellSize + cellSize - flowProgress[i][j], originY + halfPipe + i * cellSize, flowProgress[i][j], pipeWidth);
                                   }
                               }
                               break; 
                           }
                        // Straight vertical pipe: entering from the top (side 0) the water grows
                        // down from the top edge, otherwise up from the bottom edge.
                        case 5: {
                                g.fillRect(originX + halfPipe + j * cellSize, originY + i * cellSize, pipeWidth, cellSize);
                                if (flowProgress[i][j] > 0 && flowProgress[i][j] < cellSize) {
                                   g.setColor(palette[2]);
                                   if (flowDirection[i][j] == 0) {
                                       g.fillRect(originX + halfPipe + j * cellSize, originY + i * cellSize, pipeWidth, flowProgress[i][j]);
                                   } else {
                                       g.fillRect(originX + halfPipe + j * cellSize, originY + i*cellSize + cellSize - flowProgress[i][j], pipeWidth, flowProgress[i][j]);
                                   }
                               }
                            break;
                        }
                        // The cross has no water front here, so while animating it keeps its
                        // cellState colour until it turns filled.
                        case 6: {
                                g.fillRect(originX + j * cellSize, originY + halfPipe + i * cellSize, cellSize, pipeWidth);
                                g.fillRect(originX + halfPipe + j * cellSize, originY + i * cellSize, pipeWidth, cellSize);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // Inlet stub, half a cell left of the start cell: filled colour once the flow has
            // begun, otherwise the start cell's current state colour.
            if (flowing) {
                g.setColor(palette[2]);
            } else {
                g.setColor(palette[cellState[cursorPos / grid[0].length][cursorPos % grid[0].length]]);
            }
            g.fillRect(originX + cursorPos % grid[0].length * cellSize - cellSize/2, originY + cursorPos / grid[0].length * cellSize + cellSize/2 - pipeWidth/2, cellSize/2, pipeWidth);
            // The cursor sprite marks the inlet's outer end, centred on the start row.
            GameManager.instance.gameData.cursorSprite.setSequence(1);
            GameManager.instance.gameData.cursorSprite.setX(originX + cursorPos % grid[0].length * cellSize - cellSize/2);
            GameManager.instance.gameData.cursorSprite.setY(originY + cursorPos / grid[0].length * cellSize + cellSize/2);
            GameManager.instance.gameData.cursorSprite.draw(g);
            GameManager.instance.gameData.cursorSprite.nextFrame();
            // Outlet stub, half a cell past the goal cell's right edge, in the goal cell's colour;
            // the goal sprite sits at its outer end, cellSize * 3 / 2 = 36 pixels right of the
            // cell's left edge.
            g.setColor(palette[cellState[goalPos / grid[0].length][goalPos % grid[0].length]]);
            g.fillRect(originX + goalPos % grid[0].length * cellSize + cellSize, originY + goalPos / grid[0].length * cellSize + cellSize/2 - pipeWidth/2, cellSize/2, pipeWidth);
            // The goal sprite switches to sequence 1 only after the goal cell has filled.
            if (!solved) {
                GameManager.instance.gameData.goalSprite.setSequence(0);
            } else {
                GameManager.instance.gameData.goalSprite.setSequence(1);
            }
            GameManager.instance.gameData.goalSprite.setX(originX + goalPos % grid[0].length * cellSize + (cellSize * 3)/2);
            GameManager.instance.gameData.goalSprite.setY(originY + goalPos / grid[0].length * cellSize + cellSize/2);
            GameManager.instance.gameData.goalSprite.draw(g);
            GameManager.instance.gameData.goalSprite.nextFrame();
            // The selector sprite is created on first use and kept in gameData for later frames.
            if (GameManager.instance.gameData.selectorSprite == null) {
                GameManager.instance.gameData.selectorSprite = new AnimatedSprite("/spx/xuanzekuang.sprite", "/spx/xuanzekuang.png");
            }
            GameManager.instance.gameData.selectorSprite.setX(originX + selectorCol * cellSize + cellSize / 2);
            GameManager.instance.gameData.selectorSprite.setY(originY + selectorRow * cellSize + cellSize / 2);
            GameManager.instance.gameData.selectorSprite.draw(g);
            GameManager.instance.gameData.selectorSprite.nextFrame();
            if (carrying) {
                GameManager.instance.gameData.selectorSprite.resetAnim(7);
            }
            g.setColor(0x806828);
            // Remaining moves are printed at a fixed screen position, independent of the grid
            // origin.
            GameManager.instance.gameData.drawNumber(g, 122, 209, movesLeft);
            // Order matters here: cellState is cleared, the trace restarts from the start cell
            // entering from the left, and cursorPos is then restored because the trace leaves it
            // on the last cell reached. Once flowing is true the clear is skipped, so filled cells
            // keep state 2.
            if (!flowing) {
                cellState = new int[grid.length][grid[0].length];
            }
            propagateFlow(lastDirection);
            cursorPos = startPos;
            // Runs after the trace, so a last move that completes the path sets flowing first and
            // is kept; with no moves left and no path, the level restarts from its initial layout
            // and move count.
            if (movesLeft == 0 && !flowing) {
                loadLevel(levelIndex);
            }
            // Dark band across the screen centre, 116 pixels wide from x 61, edged by dividerImage
            // above (anchor 0x21, bottom and horizontal centre) and below (0x11, top and
            // horizontal centre).
            if (solved) {
                g.setColor(0x14110D);
                g.fillRect(120 - 120/2 + 1, 160 - UiMetrics.fontHeight/2, 120-4, UiMetrics.fontHeight);
                g.drawImage(GameManager.instance.gameData.dividerImage, 120, 160-UiMetrics.fontHeight/2, 0x21);
                g.drawImage(GameManager.instance.gameData.dividerImage, 120, 160+UiMetrics.fontHeight/2, 0x11);
                // For flashTimer 0 to 59 a white bar grows one pixel per frame inside a 61-pixel
                // frame at x 89, crossed by 21 dark ticks every 3 pixels and flanked by cursor
                // sprites at x 78 and x 162.
                if (flashTimer < 60) {
                    GameManager.instance.gameData.cursorSprite.setX(60 + 18);
                    GameManager.instance.gameData.cursorSprite.setY(160);
                    GameManager.instance.gameData.cursorSprite.draw(g);
                    GameManager.instance.gameData.cursorSprite.setX(80 + 82);
                    GameManager.instance.gameData.cursorSprite.draw(g);
                    g.setColor(0x282818);
                    g.fillRect(89, 157, 61, 1);
                    g.fillRect(89, 163, 61, 1);
                    g.setColor(0xFFFFFF);
                    g.fillRect(89, 158, flashTimer, 5);
                    g.setColor(0x282818);
                    for (int i = 0; i < 21; i++) {
                        g.fillRect(89 + i * 3, 158, 1, 5);
                    }
                    flashTimer++;
                } else {
                    // Caption phase: the gameData flags below are set on every frame from 60 to
                    // 80, but each assignment writes a fixed value, so repeating it changes
                    // nothing further.
                    flashTimer++;
                    g.setColor(0xA08840);
                    g.drawString("Giải mật mã!", 120, 160-UiMetrics.fontHeight/2, 0x11);
                    if (GameManager.instance.gameData.storyStep == 55) {
                        GameManager.instance.gameData.storyStep = 56;
                    }
                    if (GameManager.instance.gameData.worldId == 6) {
                        GameManager.instance.levelScene.puzzleResult = 1;
                    }
                    if (GameManager.instance.gameData.worldId == 7) {
                        GameManager.instance.levelScene.puzzleResult = 1;
                    }
                    // Entering at 60, the counter first exceeds 80 on the 21st caption frame; the
                    // slide-out then starts with transitionStep 0 and the counter returns to 0.
                    if (flashTimer > 80) {
                        if (levelIndex == 1) {
                            GameManager.instance.gameData.storyStep = 142;
                        }
                        GameManager.instance.gameData.transitioning = true;
                        GameManager.instance.gameData.transitionStep = 0;
                        flashTimer = 0;
                    }
                }
            }
            GameManager.instance.gameData.drawCaption(g, 60 + 60, 104 + 0);
            // Only the first empty neighbour in the order up, down, left, right gets an arrow,
            // pushed outward by pulseOffset so it bobs.
            if (carrying) {
                // arrow towards the empty neighbour the carried pipe can move into
                if (selectorRow > 0 && grid[selectorRow - 1][selectorCol] < 0) {
                    g.drawImage(GameManager.instance.gameData.arrowImages[2], originX + selectorCol * tileSize + tileSize / 2, originY + selectorRow * tileSize - pulseOffset, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (selectorRow < grid.length - 1 && grid[selectorRow + 1][selectorCol] < 0) {
                    g.drawImage(GameManager.instance.gameData.arrowImages[3], originX + selectorCol * tileSize + tileSize / 2, originY + selectorRow * tileSize + tileSize + pulseOffset, Graphics.TOP | Graphics.HCENTER);
                } else if (selectorCol > 0 && grid[selectorRow][selectorCol - 1] < 0) {
                    g.drawImage(GameManager.instance.gameData.arrowImages[0], originX + selectorCol * tileSize - pulseOffset, originY + selectorRow * tileSize + tileSize / 2, Graphics.VCENTER | Graphics.RIGHT);
                } else if (selectorCol < grid[0].length - 1 && grid[selectorRow][selectorCol + 1] < 0) {
                    g.drawImage(GameManager.instance.gameData.arrowImages[1], originX + selectorCol * tileSize + tileSize + pulseOffset, originY + selectorRow * tileSize + tileSize / 2, Graphics.VCENTER | Graphics.LEFT);
                }
            }
            // pulseOffset climbs from 0 to 4, holds one frame while the direction flips, falls
            // back to 0 and holds again, a 10-frame cycle.
            if (pulseDirection == 0) {
                if (pulseOffset < 4) {
                    pulseOffset++;
                } else {
                    pulseDirection = 1;
                }
            } else if (pulseDirection == 1) {
                if (pulseOffset > 0) {
                    pulseOffset--;
                } else {
                    pulseDirection = 0;
                }
            }
        }

        // Side sprites are drawn on every frame; slideOffset pushes them outward to the left and
        // right during the transition.
        GameManager.instance.gameData.leftSprite.setSequence(1);
       GameManager.instance.gameData.leftSprite.setX(50-GameManager.instance.gameData.slideOffset);
       GameManager.instance.gameData.leftSprite.setY(160);
       GameManager.instance.gameData.leftSprite.draw(g);
       GameManager.instance.gameData.leftSprite.nextFrame();
       GameManager.instance.gameData.rightSprite.setSequence(2);
       GameManager.instance.gameData.rightSprite.setX(240-50+GameManager.instance.gameData.slideOffset);
       GameManager.instance.gameData.rightSprite.setY(160);
       GameManager.instance.gameData.rightSprite.draw(g);
       GameManager.instance.gameData.rightSprite.nextFrame();
       GameManager.instance.gameData.drawLayer(g, -1, 1);
        // Outside a transition, transitionStep moves by 10 per frame toward 0 while a tile is
        // carried and toward 50 otherwise.
        if (carrying) {
            if (!GameManager.instance.gameData.transitioning && GameManager.instance.gameData.transitionStep > 0) {
                GameManager.instance.gameData.transitionStep -= 10;
            }
        } else {
            if (!GameManager.instance.gameData.transitioning && GameManager.instance.gameData.transitionStep < 50) {
                GameManager.instance.gameData.transitionStep += 10;
            }
        }
        // Slide-out after a win: from transitionStep 0 it takes five frames to reach 50, adding 12
        // to slideOffset each time (60 in all, which raises the panel by 240 pixels), then ends
        // the transition and sets levelScene.state to 1.
        if (GameManager.instance.gameData.transitioning && GameManager.instance.gameData.transitionStep < 50) {
           GameManager.instance.gameData.transitionStep += 10;
           GameManager.instance.gameData.slideOffset += 12;
           if (GameManager.instance.gameData.transitionStep >= 50) {
              GameManager.instance.gameData.transitioning = false;
              GameManager.instance.levelScene.state = 1;
           }
        }
    }

    /**
     * Recursively traces water from cursorPos, where dir is the side it enters by. A cell
     * continues the path only if it holds a pipe open on that side; it is then marked linked
     * before the flow or queued to fill during it, and the trace steps through the pipe's other
     * open side into the neighbour, entering from the opposite side. Reaching goalPos stops the
     * trace and, the first time, starts the flow.
     */
    private void propagateFlow(int dir) {
        int type;
        // Empty cells (-1) end the trace; connections is indexed only after the >= 0 test passes.
        if ((type = grid[cursorPos / grid[0].length][cursorPos % grid[0].length]) >= 0 && connections[type][dir] == 1) {
            if (!flowing) {
                cellState[cursorPos / grid[0].length][cursorPos % grid[0].length] = 1;
            } else {
                flowDirection[cursorPos / grid[0].length][cursorPos % grid[0].length] = dir;
                // A cell starts filling at progress 1 only when it has not started and the
                // previous cell on the path is full, or lastPos is -1, which happens on the first
                // trace after the flow begins and lets the start cell go first.
                if ((lastPos == -1 || flowProgress[lastPos / grid[0].length][lastPos % grid[0].length] == cellSize) && flowProgress[cursorPos / grid[0].length][cursorPos % grid[0].length] == 0) {
                    flowProgress[cursorPos / grid[0].length][cursorPos % grid[0].length] = 1;
                }
            }
            // Records this cell so the next cell visited waits for it to fill.
            lastPos = cursorPos;
            // Reaching the goal ends the trace; on the first arrival the flow begins, and lastPos
            // is reset so the next trace starts the start cell filling.
            if (cursorPos == goalPos) {
                if (!flowing) {
                    flowing = true;
                    GameManager.instance.gameData.flowStarted = true;
                    lastPos = -1;
                }
            } else {
                // Tries each open side except the entry one; for the two-sided shapes that is a
                // single exit. cursorPos is shifted in place, so each step below is relative to
                // where earlier steps left it.
                for (int i = 0; i < 4; i++) {
                    if (i != dir && connections[type][i] > 0) {
                        if (i == 0) {
                            // up
                            cursorPos -= grid[0].length;
                            // Moving up subtracts the column count; a negative index means the
                            // exit leads off the top.
                            if (cursorPos >= 0 && cursorPos < grid.length * grid[0].length) {
                                propagateFlow(2);
                            }
                        } else if (i == 1) {
                            // right
                            cursorPos++;
                            // A step right that lands on column 0 has wrapped into the next row
                            // and counts as off the right edge; with three columns, from index 5
                            // the step gives 6, and 6 % 3 = 0.
                            if (cursorPos >= 0 && cursorPos < grid.length * grid[0].length && cursorPos % grid[0].length != 0) {
                                propagateFlow(3);
                            }
                        } else if (i == 2) {
                            // down
                            cursorPos += grid[0].length;
                            // Moving down adds the column count; an index of rows * columns or
                            // more is off the bottom.
                            if (cursorPos >= 0 && cursorPos < grid.length * grid[0].length) {
                                propagateFlow(0);
                            }
                        } else if (i == 3) {
                            // left
                            cursorPos--;
                            // A step left that lands on the last column has wrapped back a row, as
                            // from index 3 to 2 with three columns; from index 0 it gives -1,
                            // which the >= 0 test rejects.
                            if (cursorPos >= 0 && cursorPos < grid.length * grid[0].length && cursorPos % grid[0].length != grid[0].length - 1) {
                                propagateFlow(1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies one key press: each direction accepts a negative code or a keypad digit, -5 or '5'
     * toggles carrying and -7 only drops a carried tile. Every key is ignored once the flow has
     * begun, and nothing here checks movesLeft; render restarts the level when it reaches 0.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -1: case '2':
                // Up: without a carried tile this just moves the selector. With one, the tile
                // slides only into an empty cell; the source becomes -1, the selector follows the
                // tile, one move is spent and carrying ends. If the target holds a pipe nothing
                // changes and the tile stays held.
                if (selectorRow > 0 && !flowing) {
                    if (carrying) {
                        if (grid[selectorRow - 1][selectorCol] < 0) {
                            grid[selectorRow - 1][selectorCol] = grid[selectorRow][selectorCol];
                            grid[selectorRow][selectorCol] = -1;
                            carrying = false;
                            movesLeft--;
                            selectorRow--;
                        }
                    } else {
                        selectorRow--;
                    }
                }
                break;
            case -2: case '8':
                // Same rule as up, one row down, bounded by the last row.
                if (selectorRow < grid.length - 1 && !flowing) {
                    if (carrying) {
                        if (grid[selectorRow + 1][selectorCol] < 0) {
                            grid[selectorRow + 1][selectorCol] = grid[selectorRow][selectorCol];
                            grid[selectorRow][selectorCol] = -1;
                            carrying = false;
                            movesLeft--;
                            selectorRow++;
                        }
                    } else {
                        selectorRow++;
                    }
                }
                break;
            case -3: case '4':
                // Same rule as up, one column left, bounded by column 0.
                if (selectorCol > 0 && !flowing) {
                    if (carrying) {
                        if (grid[selectorRow][selectorCol - 1] < 0) {
                            grid[selectorRow][selectorCol - 1] = grid[selectorRow][selectorCol];
                            grid[selectorRow][selectorCol] = -1;
                            carrying = false;
                            movesLeft--;
                            selectorCol--;
                        }
                    } else {
                        selectorCol--;
                    }
                }
                break;
            case -4: case '6':
                // Same rule as up, one column right, bounded by the last column.
                if (selectorCol < grid[0].length - 1 && !flowing) {
                    if (carrying) {
                        if (grid[selectorRow][selectorCol + 1] < 0) {
                            grid[selectorRow][selectorCol + 1] = grid[selectorRow][selectorCol];
                            grid[selectorRow][selectorCol] = -1;
                            carrying = false;
                            movesLeft--;
                            selectorCol++;
                        }
                    } else {
                        selectorCol++;
                    }
                }
                break;
            case -5: case '5':
                if (!flowing) {
                    // Picking up or putting down is free; only a completed slide spends a move.
                    carrying = !carrying;
                }
                break;
            case -7:
                if (!flowing && carrying) {
                    carrying = false;
                }
                break;
        }
    }
}
