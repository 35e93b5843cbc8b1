/*
 * Runs a tile-exchange puzzle on a 24-cell board read as six rows of four, where each cell holds a
 * tile image number or -1 for empty. onKey moves a cursor over the 16 middle cells, picks a tile
 * and drops it on another cell, then compares the board with a target layout. Once the board
 * matches, only key -7 does anything, and it switches GameManager to scene 3. draw paints the live
 * layout each frame with the images the constructor loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlidingPuzzle {
   int originX = 27;
   int originY = 67;
   int cellSize = 46;
   boolean solved;
   int moves;
   boolean selected;
   int cursor;
   int selectedIndex;
   private int selectedTile = -1;
   private int swapTile = -1;
   int hintCount;
   Graphics graphics;
   private Image[] tileImages = new Image[7];
   /**
    * board[0][0] is the live layout and board[0][1] the target; non-negative values index
    * tileImages, so they must stay below 7.
    */
   private int[][][] board = new int[][][]{
      {
         {2, -1, -1, -1, -1, 4, -1, 5, -1, 6, 5, -1, -1, 1, -1, -1, -1, -1, 5, -1, -1, -1, 0, -1},
         {2, -1, -1, -1, 1, 6, 4, -1, -1, -1, 5, -1, -1, -1, 5, -1, -1, -1, 5, -1, -1, -1, 0, -1}
      }
   };

   public SlidingPuzzle() {
      try {
         for (int i = 0; i < this.tileImages.length; i++) {
            // The try wraps the whole loop, so one failed load ends it, leaving that slot and all
            // later ones null.
            this.tileImages[i] = Image.createImage("/pintu/pintu" + i + ".png");
         }
      } catch (Exception e) {
      }
   }

   public final void onKey(int key) {
      if (this.solved) {
         if (key == -7) {
            GameManager.instance.switchScene(3);
         }

         return;
      }

      switch (key) {
         case -5:
         case 53:
            if (!this.selected) {
               // The board is addressed at cursor + 4, so cells 0..3 and 20..23 can never be
               // picked or changed.
               if (this.board[0][0][this.cursor + 4] > -1) {
                  this.selected = true;
                  this.selectedTile = this.board[0][0][this.cursor + 4];
                  this.selectedIndex = this.cursor;
               }
            } else if (this.selectedTile > -1) {
               // Any two cells can be exchanged, not only neighbours; if the drop cell is empty,
               // swapTile is -1 and the picked cell becomes empty, which is how a tile moves.
               this.swapTile = this.board[0][0][this.cursor + 4];
               this.board[0][0][this.cursor + 4] = this.selectedTile;
               this.board[0][0][this.selectedIndex + 4] = this.swapTile;
               this.selected = false;
               this.selectedIndex = -1;
               this.selectedTile = -1;
               this.swapTile = -1;

               // the puzzle is solved once the current layout matches the target layout
               boolean solvedCheck = true;
               for (int i = 0; i < this.board[0][0].length; i++) {
                  if (this.board[0][0][i] != this.board[0][1][i]) {
                     solvedCheck = false;
                     break;
                  }
               }

               if (solvedCheck) {
                  this.solved = true;
               }
            } else if (this.board[0][0][this.cursor] > -1) {
               this.selected = true;
               this.selectedTile = this.board[0][0][this.cursor + 4];
               this.selectedIndex = this.cursor;
            }
            break;
         case -4:
         case 54:
            if (this.cursor % 4 < 3) {
               this.cursor++;
            } else {
               this.cursor -= 3;
            }
            break;
         case -3:
         case 52:
            if (this.cursor % 4 > 0) {
               this.cursor--;
            } else {
               this.cursor += 3;
            }
            break;
         case -2:
         case 56:
            // A cursor is above the bottom row while it is below 12 + its column: down from 9 goes
            // to 13, and from 13 it wraps to 1.
            if (this.cursor < 12 + this.cursor % 4) {
               this.cursor += 4;
            } else {
               this.cursor -= 12;
            }
            break;
         case -1:
         case 50:
            if (this.cursor > 3) {
               this.cursor -= 4;
            } else {
               // Equals 12 + cursor, the same column in the bottom row: up from 2 gives 14.
               this.cursor = 15 - (3 - this.cursor);
            }
      }
   }

   public final void draw(Graphics graphics) {
      this.graphics = graphics;
      // Anchor 36 is BOTTOM|LEFT, so each image's bottom edge sits on its row's y; both branches
      // give the same point for i below 4.
      for (int i = 0; i < this.board[0][0].length; i++) {
         if (this.board[0][0][i] > -1) {
            if (i < 4) {
               this.graphics
                  .drawImage(
                     this.tileImages[this.board[0][0][i]], this.originX + i * this.cellSize, this.originY, 36
                  );
            } else {
               this.graphics
                  .drawImage(
                     this.tileImages[this.board[0][0][i]],
                     this.originX + i % 4 * this.cellSize,
                     this.originY + i / 4 * this.cellSize,
                     36
                  );
            }
         }
      }
   }
}
