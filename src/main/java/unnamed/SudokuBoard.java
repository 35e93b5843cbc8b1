/*
 * Runs a small number-entry puzzle inside a panel that slides away when finished. loadImages must
 * run first: it loads the digit images and sets grid size and origin from the static level. onKey
 * moves the cursor or, in pencil mode, cycles the value of the chosen open cell; leaving pencil
 * mode with every cell filled opens a check dialog. render draws the grid each frame, fills that
 * dialog's progress bar and then compares values with solution, either reporting success and
 * advancing the shared storyStep or clearing the player's entries. Leaving or succeeding sets the
 * shared transitioning flag, which render turns into a five-frame slide-out before setting
 * levelScene.state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Small number-grid puzzle with three levels of size 3, 4 and 5; givens holds fixed cells (-1 for
 * open), values the current entries, solution the answer, all indexed by row * size + column.
 */
public final class SudokuBoard {
   private int originX = 84;
   private int originY = 128;
   private int cellSize = 24;
   private int size = 3;
   /**
    * Selects the row of givens, values and solution used everywhere in this class; only 0..2 have
    * data.
    */
   public static int level = 0;
   /**
    * Set when pencil mode is left with no empty cell; while set, render shows the check dialog,
    * and the -7 key and the hint arrows are ignored.
    */
   private boolean dialogOpen;
   /**
    * Set by render once the progress bar ends and values match solution; cleared again when the
    * success message closes.
    */
   private boolean codeCorrect;
   /**
    * Frame counter of the dialog: values 0..59 fill the progress bar one pixel per frame, after
    * which the result message stays until the counter passes 80.
    */
   private int dialogTimer;
   private int cursor;
   /**
    * While set, the vertical keys change the value at the cursor instead of moving it, and the
    * horizontal keys do nothing.
    */
   private boolean pencilMode;
   /**
    * blinkPhase and offset bounce the hint arrows: offset climbs from 0 to 4 and falls back by one
    * per drawCursor call, so one cycle lasts ten frames counting the two frames that only flip the
    * phase.
    */
   private int blinkPhase;
   private int offset;
   /**
    * One row per level: 9, 16 and 25 entries for the grids of size 3, 4 and 5.
    */
   private int[][] givens = new int[][]{
      {-1, -1, 2, -1, 2, -1, -1, -1, 3},
      {3, -1, -1, -1, -1, 1, 3, -1, -1, 3, -1, 4, 2, -1, -1, -1},
      {
         5,
         -1,
         -1,
         -1,
         -1,
         -1,
         4,
         2,
         -1,
         -1,
         -1,
         2,
         -1,
         -1,
         3,
         -1,
         -1,
         1,
         3,
         -1,
         2,
         -1,
         -1,
         1,
         -1
      }
   };
   /**
    * Starts as the same numbers as givens, with open cells at -1 until filled; the -7 key rebuilds
    * it from these same literals.
    */
   private int[][] values = new int[][]{
      {-1, -1, 2, -1, 2, -1, -1, -1, 3},
      {3, -1, -1, -1, -1, 1, 3, -1, -1, 3, -1, 4, 2, -1, -1, -1},
      {
         5,
         -1,
         -1,
         -1,
         -1,
         -1,
         4,
         2,
         -1,
         -1,
         -1,
         2,
         -1,
         -1,
         3,
         -1,
         -1,
         1,
         3,
         -1,
         2,
         -1,
         -1,
         1,
         -1
      }
   };
   /**
    * isSolved compares every cell with this row, given or not, so each value must equal its entry
    * here.
    */
   private int[][] solution = new int[][]{
      {1, 3, 2, 3, 2, 1, 2, 1, 3},
      {3, 2, 4, 1, 4, 1, 3, 2, 1, 3, 2, 4, 2, 4, 1, 3},
      {
         5,
         1,
         3,
         2,
         4,
         3,
         4,
         2,
         5,
         1,
         1,
         2,
         5,
         4,
         3,
         4,
         5,
         1,
         3,
         2,
         2,
         3,
         4,
         1,
         5
      }
   };
   /**
    * Digit d is drawn from index d - 1, so only values 1..5 have an image; the big set is for
    * given cells and the small set for entered ones.
    */
   private Image[] bigDigits;
   private Image[] smallDigits;

   public final void loadImages() {
      try {
         this.bigDigits = new Image[5];

         int i;
         for (i = 0; i < this.bigDigits.length; i++) {
            this.bigDigits[i] = Image.createImage(
                  "/shudu/shudu" + i + ".png"
            );
         }

         this.smallDigits = new Image[5];

         for (i = 0; i < this.smallDigits.length; i++) {
            this.smallDigits[i] = Image.createImage(
                  "/shudu/shudu" + (i + 5) + ".png"
            );
         }
      } catch (Exception e) {
      }

      // A new level starts with the cursor on its first cell.
      this.cursor = 0;
      // Levels other than 0..2 leave size and origin unchanged, and level 0 changes only the size.
      switch (level) {
         case 0:
            this.size = 3;
            break;
         case 1:
         case 2:
            this.size = level + 3;
            // The bigger grids are moved up and left so they stay in the same panel.
            this.originX = 69 - (level - 1) * 12;
            // Level 1 gives origin (69, 116) and level 2 (57, 104); with grid widths of 96 and 120
            // px both centre near x 117, close to x 120 for the 72 px level-0 grid at x 84.
            this.originY = 116 - (level - 1) * 12;
      }
   }

   public final void onKey(int key) {
      int next;
      switch (key) {
         case -7:
            // Leaving is refused while the dialog or a success is shown; otherwise the slide-out
            // starts and every entry reverts to its starting numbers, so entries are not kept
            // between visits.
            if (!this.dialogOpen && !this.codeCorrect) {
               GameManager.instance.gameData.transitioning = true;
               this.pencilMode = false;
               this.values = new int[][]{
                  {-1, -1, 2, -1, 2, -1, -1, -1, 3},
                  {3, -1, -1, -1, -1, 1, 3, -1, -1, 3, -1, 4, 2, -1, -1, -1},
                  {
                     5,
                     -1,
                     -1,
                     -1,
                     -1,
                     -1,
                     4,
                     2,
                     -1,
                     -1,
                     -1,
                     2,
                     -1,
                     -1,
                     3,
                     -1,
                     -1,
                     1,
                     3,
                     -1,
                     2,
                     -1,
                     -1,
                     1,
                     -1
                  }
               };
            }
            break;
         case -6:
            break;
         case -5:
            // Confirming in pencil mode commits the value; the dialog opens only when no cell of
            // the level is still -1.
            if (this.pencilMode) {
               this.pencilMode = false;
               boolean allFilled = true;

               for (int i = 0; i < this.values[level].length; i++) {
                  if (this.values[level][i] < 0) {
                     allFilled = false;
                     break;
                  }
               }

               if (allFilled) {
                  this.dialogOpen = true;
               }
            } else if (this.givens[level][this.cursor] < 0) {
               this.pencilMode = true;
               if (this.values[level][this.cursor] < 0) {
                  this.values[level][this.cursor] = 1;
               }
            }
            break;
         case -4:
            if (!this.pencilMode) {
               // Horizontal moves wrap within the row: with size 4, right from cursor 7 goes to 4,
               // and left from 4 goes back to 7.
               if (this.cursor % this.size < this.size - 1) {
                  next = this.cursor + 1;
               } else {
                  next = this.cursor - (this.size - 1);
               }

               this.cursor = next;
            }
            break;
         case -3:
            if (!this.pencilMode) {
               if (this.cursor % this.size > 0) {
                  next = this.cursor - 1;
               } else {
                  next = this.cursor + (this.size - 1);
               }

               this.cursor = next;
            }
            break;
         case -2:
            if (this.pencilMode) {
               // Values cycle through 1..size: with size 3, raising 3 gives 1 and lowering 1 gives
               // 3.
               if (this.values[level][this.cursor] < this.size) {
                  this.values[level][this.cursor]++;
               } else {
                  this.values[level][this.cursor] = 1;
               }
            } else {
               // size * size - size + column is this column's index in the bottom row, so any
               // smaller cursor moves down a row, while the bottom row wraps to the top: size 4,
               // cursor 13 goes to 1.
               if (this.cursor < this.size * this.size - this.size + this.cursor % this.size) {
                  next = this.cursor + this.size;
               } else {
                  next = this.cursor - (this.size * this.size - this.size);
               }

               this.cursor = next;
            }
            break;
         case -1:
            if (this.pencilMode) {
               if (this.values[level][this.cursor] > 1) {
                  this.values[level][this.cursor]--;
               } else {
                  this.values[level][this.cursor] = this.size;
               }
            } else {
               if (this.cursor > this.size - 1) {
                  next = this.cursor - this.size;
               } else {
                  // Reduces to size * size - size + cursor, the same column in the bottom row:
                  // size 3, cursor 1 gives 7.
                  next = this.size * this.size - 1 - (this.size - 1 - this.cursor);
               }

               this.cursor = next;
            }
      }
   }

   public final void render(Graphics graphics) {
      // The panel's y rises four pixels per unit of slideOffset, so the 60 units added during one
      // slide-out lift it from 100 to -140.
      GameManager.instance
         .gameData
         .drawPanel(
            graphics,
            55,
            100 - (GameManager.instance.gameData.slideOffset << 2),
            130,
            130,
            0,
            0
         );
      GameManager.instance.gameData.drawHeader(graphics, 2, 1);
      // Grid, digits and dialog are drawn only while slideOffset is 0, so they vanish from the
      // first frame of a slide-out.
      if (GameManager.instance.gameData.slideOffset == 0) {
         graphics.setColor(4210736);

         for (int i = 0; i < this.size + 1; i++) {
            // Each of the size + 1 lines per direction is size * cellSize + 1 long so the far
            // lines meet at the corner pixel; size 3 gives four lines of 73 px each way.
            graphics.fillRect(
               this.originX,
               this.originY + i * this.cellSize,
               this.size * this.cellSize + 1,
               1
            );
            graphics.fillRect(
               this.originX + i * this.cellSize,
               this.originY,
               1,
               this.size * this.cellSize + 1
            );
         }

         for (int index = 0; index < this.values[level].length; index++) {
            // Given cells show their number from values with the big digits; the offsets cellSize
            // / 2 - 5 and cellSize / 2 - 6 (7 and 6 for 24 px cells) place the digit's top-left
            // near the cell centre.
            if (this.givens[level][index] > -1) {
               int drawX = this.originX
                  + index % this.size * this.cellSize
                  + (this.cellSize / 2 - 5);
               int drawY = this.originY
                  + index / this.size * this.cellSize
                  + (this.cellSize / 2 - 6);
               int value = this.values[level][index];
               if (value < 0) {
                  value = 0;
               }

               String digits = value + "";

               for (int i = 0; i < digits.length(); i++) {
                  graphics.drawImage(
                     this.bigDigits[Integer.parseInt(digits.substring(i, i + 1)) - 1],
                     drawX,
                     drawY,
                     20
                  );
                  drawX += 12;
               }
            } else if (this.values[level][index] > -1) {
               this.drawNumber(
                  graphics,
                  this.originX
                     + index % this.size * this.cellSize
                     + (this.cellSize / 2 - 5),
                  this.originY
                     + index / this.size * this.cellSize
                     + (this.cellSize / 2 - 6),
                  this.values[level][index]
               );
            }
         }

         this.drawCursor(graphics);
         // The box is 116 px wide from x 61, one font height tall and centred on y 160, with a
         // divider image above its top edge (anchor 33) and one below its bottom edge (anchor 17).
         if (this.dialogOpen) {
            graphics.setColor(1315085);
            graphics.fillRect(61, 160 - UiMetrics.fontHeight / 2, 116, UiMetrics.fontHeight);
            graphics.drawImage(
               GameManager.instance.gameData.dividerImage,
               120,
               160 - UiMetrics.fontHeight / 2,
               33
            );
            graphics.drawImage(
               GameManager.instance.gameData.dividerImage,
               120,
               160 + UiMetrics.fontHeight / 2,
               17
            );
            // The white fill grows to at most 59 px inside a 61 px frame drawn by lines at y 157
            // and 163, and 21 dark ticks every 3 px from x 89 split it into segments.
            if (this.dialogTimer < 60) {
               GameManager.instance.gameData.cursorSprite.setX(78);
               GameManager.instance.gameData.cursorSprite.setY(160);
               GameManager.instance.gameData.cursorSprite.draw(graphics);
               GameManager.instance.gameData.cursorSprite.setX(162);
               GameManager.instance.gameData.cursorSprite.draw(graphics);
               graphics.setColor(2631704);
               graphics.fillRect(89, 157, 61, 1);
               graphics.fillRect(89, 163, 61, 1);
               graphics.setColor(16777215);
               graphics.fillRect(89, 158, this.dialogTimer, 5);
               graphics.setColor(2631704);

               for (int i = 0; i < 21; i++) {
                  graphics.fillRect(89 + i * 3, 158, 1, 5);
               }

               this.dialogTimer++;
            } else {
               // The check runs on every frame after the bar ends while the timer keeps counting,
               // so the result message shows for 21 frames and closes on the frame the timer
               // passes 80.
               if (this.isSolved()) {
                  this.codeCorrect = true;
               } else {
                  this.codeCorrect = false;
               }

               if (this.codeCorrect) {
                  this.dialogTimer++;
                  graphics.setColor(10520640);
                  graphics.drawString(
                     "Gi\u1ea3i m\u1eadt m\u00e3!",
                     120,
                     160 - UiMetrics.fontHeight / 2,
                     17
                  );
                  // storyStep moves on only from 64 or from 151; any other step is left as it is.
                  if (GameManager.instance.gameData.storyStep == 64) {
                     GameManager.instance.gameData.storyStep = 65;
                  }

                  if (GameManager.instance.gameData.storyStep == 151) {
                     GameManager.instance.gameData.storyStep = 152;
                  }

                  if (this.dialogTimer > 80) {
                     // Success starts the slide-out and resets the dialog state, so a later visit
                     // begins without it.
                     GameManager.instance.gameData.transitioning = true;
                     this.codeCorrect = false;
                     this.dialogOpen = false;
                     this.dialogTimer = 0;
                  }
               } else {
                  this.dialogTimer++;
                  graphics.setColor(10520640);
                  graphics.drawString(
                     "M\u1eadt m\u00e3 kh\u00f4ng h\u1ee3p l\u1ec7!",
                     120,
                     160 - UiMetrics.fontHeight / 2,
                     17
                  );
                  if (this.dialogTimer > 80) {
                     // On a wrong answer only the non-given cells go back to -1, so the player
                     // restarts from the givens.
                     for (int i = 0; i < this.values[level].length; i++) {
                        if (this.givens[level][i] < 0) {
                           this.values[level][i] = -1;
                        }
                     }

                     this.dialogOpen = false;
                     this.dialogTimer = 0;
                  }
               }
            }
         }
      }

      GameManager.instance.gameData.leftSprite.setSequence(1);
      // The side sprites move apart by one pixel per unit of slideOffset as the panel slides out.
      GameManager.instance.gameData.leftSprite.setX(50 - GameManager.instance.gameData.slideOffset);
      GameManager.instance.gameData.leftSprite.setY(160);
      GameManager.instance.gameData.leftSprite.draw(graphics);
      GameManager.instance.gameData.leftSprite.nextFrame();
      GameManager.instance.gameData.rightSprite.setSequence(2);
      GameManager.instance.gameData.rightSprite.setX(190 + GameManager.instance.gameData.slideOffset);
      GameManager.instance.gameData.rightSprite.setY(160);
      GameManager.instance.gameData.rightSprite.draw(graphics);
      GameManager.instance.gameData.rightSprite.nextFrame();
      GameManager.instance.gameData.drawLayer(graphics, -1, 1);
      // transitionStep counts down by 10 per frame while not sliding and up by 10 while sliding:
      // from 0 the slide takes five frames, each adding 12 to slideOffset, and then transitioning
      // is cleared and levelScene.state becomes 1.
      if (!GameManager.instance.gameData.transitioning
            && GameManager.instance.gameData.transitionStep > 0) {
         GameManager.instance.gameData.transitionStep -= 10;
      } else if (GameManager.instance.gameData.transitioning
            && GameManager.instance.gameData.transitionStep < 50) {
         GameManager.instance.gameData.transitionStep += 10;
         GameManager.instance.gameData.slideOffset += 12;
         if (GameManager.instance.gameData.transitionStep >= 50) {
            GameManager.instance.gameData.transitioning = false;
            GameManager.instance.levelScene.state = 1;
         }
      }
   }

   private void drawCursor(Graphics graphics) {
      // Draws tileSprite marks on the grid corners and four cursorSprite frames on the corners of
      // the cursor cell, then the hint arrows, and finally steps the arrow bounce.
      GameManager.instance.gameData.tileSprite.setSequence(0);

      // i % (size + 1) is the corner's column and i / (size + 1) its row; size 3 gives 16 corners.
      for (int i = 0; i < (this.size + 1) * (this.size + 1); i++) {
         GameManager.instance
            .gameData
            .tileSprite
            .setX(this.originX + i % (this.size + 1) * this.cellSize);
         GameManager.instance
            .gameData
            .tileSprite
            .setY(this.originY + i / (this.size + 1) * this.cellSize);
         GameManager.instance.gameData.tileSprite.draw(graphics);
      }

      GameManager.instance.gameData.tileSprite.nextFrame();
      GameManager.instance.gameData.cursorSprite.setSequence(1);
      GameManager.instance
         .gameData
         .cursorSprite
         .setX(this.originX + this.cursor % this.size * this.cellSize);
      GameManager.instance
         .gameData
         .cursorSprite
         .setY(this.originY + this.cursor / this.size * this.cellSize);
      GameManager.instance.gameData.cursorSprite.draw(graphics);
      GameManager.instance
         .gameData
         .cursorSprite
         .setX(
            this.originX
               + this.cursor % this.size * this.cellSize
               + this.cellSize
         );
      GameManager.instance
         .gameData
         .cursorSprite
         .setY(this.originY + this.cursor / this.size * this.cellSize);
      GameManager.instance.gameData.cursorSprite.draw(graphics);
      GameManager.instance
         .gameData
         .cursorSprite
         .setX(this.originX + this.cursor % this.size * this.cellSize);
      GameManager.instance
         .gameData
         .cursorSprite
         .setY(
            this.originY
               + this.cursor / this.size * this.cellSize
               + this.cellSize
         );
      GameManager.instance.gameData.cursorSprite.draw(graphics);
      GameManager.instance
         .gameData
         .cursorSprite
         .setX(
            this.originX
               + this.cursor % this.size * this.cellSize
               + this.cellSize
         );
      GameManager.instance
         .gameData
         .cursorSprite
         .setY(
            this.originY
               + this.cursor / this.size * this.cellSize
               + this.cellSize
         );
      GameManager.instance.gameData.cursorSprite.draw(graphics);
      GameManager.instance.gameData.cursorSprite.nextFrame();
      // In pencil mode one arrow sits above and one below the chosen cell, 12 px in from its left
      // edge; otherwise four arrows frame the whole grid at x 120 and y 160.
      if (this.pencilMode && !this.codeCorrect && !this.dialogOpen) {
         graphics.drawImage(
            GameManager.instance.gameData.arrowImages[2],
            this.originX
               + this.cursor % this.size * this.cellSize
               + 12,
            this.originY
               + this.cursor / this.size * this.cellSize
               - 2
               - this.offset,
            33
         );
         graphics.drawImage(
            GameManager.instance.gameData.arrowImages[3],
            this.originX
               + this.cursor % this.size * this.cellSize
               + 12,
            this.originY
               + this.cursor / this.size * this.cellSize
               + this.cellSize
               + 2
               + this.offset,
            17
         );
      } else if (!this.codeCorrect && !this.dialogOpen) {
         graphics.drawImage(
            GameManager.instance.gameData.arrowImages[2],
            120,
            this.originY - 2 - this.offset,
            33
         );
         graphics.drawImage(
            GameManager.instance.gameData.arrowImages[3],
            120,
            this.originY + this.size * this.cellSize + 2 + this.offset,
            17
         );
         graphics.drawImage(
            GameManager.instance.gameData.arrowImages[0],
            this.originX - 2 - this.offset,
            160,
            24
         );
         graphics.drawImage(
            GameManager.instance.gameData.arrowImages[1],
            this.originX + this.size * this.cellSize + 2 + this.offset,
            160,
            20
         );
      }

      // The phase flips on the call after offset reaches 4 or 0, leaving offset unchanged on that
      // call.
      if (this.blinkPhase == 0) {
         if (this.offset < 4) {
            this.offset++;
         } else {
            this.blinkPhase = 1;
         }
      } else if (this.blinkPhase == 1) {
         if (this.offset > 0) {
            this.offset--;
         } else {
            this.blinkPhase = 0;
         }
      }
   }

   /**
    * Uses the same digit-by-digit drawing as the given cells, but with the small digits; a
    * negative value becomes 0, and each further digit goes 12 px to the right.
    */
   private void drawNumber(Graphics graphics, int x, int y, int value) {
      if (value < 0) {
         value = 0;
      }

      String digits = value + "";

      for (int i = 0; i < digits.length(); i++) {
         graphics.drawImage(
            this.smallDigits[Integer.parseInt(digits.substring(i, i + 1)) - 1],
            x,
            y,
            20
         );
         x += 12;
      }
   }

   /**
    * Returns false at the first cell that differs, so a single wrong or still-empty cell fails the
    * check.
    */
   private boolean isSolved() {
      for (int i = 0; i < this.values[level].length; i++) {
         if (this.values[level][i] != this.solution[level][i]) {
            return false;
         }
      }

      return true;
   }
}
