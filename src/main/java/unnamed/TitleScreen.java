/*
 * Runs the title menu. Keys are ignored while the shared fadeTimer is above 0, which the
 * constructor sets to 40. handleKey mostly writes fields on the shared PlayScreen (gameData):
 * lastKey and keyCooldown for left and right, and menuIndex, selection, closing and confirmed for
 * the save-slot panel. update waits for the title to slide out and the panel to close, then acts
 * on gameData.nextAction. render draws the title sliding in and, while menuOpen, the two-slot
 * panel with its open and close animation.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import J2ME.Scene;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen implements Scene {
   /**
    * Set by a confirming key; update does nothing until it is true.
    */
   private boolean leaving;
   /**
    * Title slide offset: 50 is hidden, 0 is in place. render lowers it and update raises it again
    * before acting.
    */
   private int slideY = 50;
   private Image titleImage;

   public TitleScreen() {
      try {
         this.titleImage = Image.createImage("/menu/biaoti.png");
      } catch (Exception e) {
         System.out.println("menu  Err");
      }

      GameManager.instance.sceneCounter = 0;
      GameManager.instance.gameData.screenOpened = true;
      GameManager.instance.gameData.fadeTimer = 40;
      loadSettings();
   }

   // Record 3 holds the saved settings; the text "0" marks an empty record.
   private static void loadSettings() {
      // Reads one big-endian int per entry of settings, then the music, effects and vibrate flags.
      // Any exception is swallowed: a missing record skips everything, and a short one keeps the
      // values read before the end.
      try {
         byte[] record = GameManager.instance.saveStore.readRecord(3);
         String marker = new String(record, 0, record.length);
         if (!marker.equals("0")) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteArrayInputStream);

            for(int i = 0; i < GameManager.instance.gameData.settings.length; ++i) {
               GameManager.instance.gameData.settings[i] = in.readInt();
            }

            GameManager.instance.gameData.musicOn = in.readBoolean();
            GameManager.instance.gameData.sfxOn = in.readBoolean();
            GameManager.instance.gameData.vibrateOn = in.readBoolean();
         }
      } catch (Exception e) {
      }
   }

   public final void handleKey(int key) {
      if (GameManager.instance.gameData.fadeTimer > 0) {
         return;
      }

      switch (key) {
         case -7:
            // With the panel open, this key only starts the close animation; with it closed, the
            // key does nothing.
            if (GameManager.instance.gameData.menuOpen) {
               GameManager.instance.gameData.closing = true;
               return;
            }
            break;
         case -6:
         case -5:
         case 53:
            // With the panel closed, action 1 opens the slot panel instead of leaving, and any
            // other action falls through to leaving at once. With the panel open, only a saved
            // slot can be confirmed.
            if (!GameManager.instance.gameData.menuOpen) {
               if (GameManager.instance.gameData.nextAction == 1) {
                  GameManager.instance.gameData.menuOpen = true;
                  return;
               }
            } else if (GameManager.instance.gameData.menuIndex == 0 && PlayScreen.slot1Saved) {
               GameManager.instance.gameData.selection = 0;
               GameManager.instance.gameData.closing = true;
               GameManager.instance.gameData.confirmed = true;
            } else if (GameManager.instance.gameData.menuIndex == 1 && PlayScreen.slot2Saved) {
               GameManager.instance.gameData.selection = 1;
               GameManager.instance.gameData.closing = true;
               GameManager.instance.gameData.confirmed = true;
            } else {
               // An empty slot, or an index outside 0 and 1, leaves the panel open and ignores the
               // key.
               break;
            }

            this.leaving = true;
            break;
         case -4:
         case 54:
            // Digit key 6 (code 54) is stored as -4 and digit key 4 (code 52) as -3; the cooldown
            // of 2 drops repeats until other code brings it back to 0.
            if (!GameManager.instance.gameData.menuOpen && GameManager.instance.gameData.keyCooldown == 0) {
               GameManager.instance.gameData.keyCooldown = 2;
               GameManager.instance.gameData.lastKey = -4;
               return;
            }
            break;
         case -3:
         case 52:
            if (!GameManager.instance.gameData.menuOpen && GameManager.instance.gameData.keyCooldown == 0) {
               GameManager.instance.gameData.keyCooldown = 2;
               GameManager.instance.gameData.lastKey = -3;
               return;
            }
            break;
         case -2:
            // menuIndex only moves between 0 and 1, and selection moves with it, so a confirmed
            // slot matches the highlighted row.
            if (GameManager.instance.gameData.menuOpen && GameManager.instance.gameData.menuIndex < 1) {
               GameManager.instance.gameData.menuIndex++;
               GameManager.instance.gameData.selection++;
               return;
            }
            break;
         case -1:
            if (GameManager.instance.gameData.menuOpen && GameManager.instance.gameData.menuIndex > 0) {
               GameManager.instance.gameData.menuIndex--;
               GameManager.instance.gameData.selection--;
               return;
            }
         default:
            return;
      }

   }

   public final void update() {
      if (!this.leaving) {
         return;
      }
      // From 0 the title needs five updates to slide out before anything else happens.
      if (this.slideY < 50) {
         this.slideY += 10;
         return;
      }
      // A confirmed slot keeps menuOpen true until render finishes closing the panel, so the scene
      // switch waits for that animation.
      if (GameManager.instance.gameData.menuOpen) {
         return;
      }
      this.leaving = false;
      switch (GameManager.instance.gameData.nextAction) {
         case 0:
            // A new game starts at stage 0, world 0 and story step 0 before switching.
            GameManager.instance.sceneCounter = 1;
            GameManager.instance.gameData.stageId = 0;
            GameManager.instance.gameData.worldId = 0;
            GameManager.instance.gameData.storyStep = 0;
            GameManager.instance.switchScene(7);
            break;
         case 1:
            // Worlds 2, 4 and 8 go to scene 8; every other world goes to scene 7.
            GameManager.instance.gameData.loadGame(GameManager.instance.gameData.selection);
            GameManager.instance.sceneCounter = 1;
            GameManager.instance.gameData.panelState = 0;
            if (GameManager.instance.gameData.worldId != 2 && GameManager.instance.gameData.worldId != 4 && GameManager.instance.gameData.worldId != 8) {
               GameManager.instance.switchScene(7);
               break;
            }

            GameManager.instance.switchScene(8);
            break;
         case 2:
            GameManager.instance.sceneCounter = 0;
            GameManager.instance.switchScene(6);
            break;
         case 3:
            GameManager.instance.sceneCounter = 0;
            GameManager.instance.switchScene(4);
            break;
         case 4:
            GameManager.instance.switchScene(5);
            break;
         case 5:
            // Quitting releases sound and clears the display before notifying the platform that
            // the MIDlet is finished.
            GameManager.instance.sound.release();
            GameManager.instance.midlet.m_display.setCurrent(null);
            GameManager.instance.midlet.notifyDestroyed();
      }

   }

   public final void render(Graphics graphics) {
      GameManager.instance.gameData.drawBackground(graphics, 1);
      // The title's y is 40 - slideY * 2, so slideY 50 puts it at -60 and slideY 0 at 40; anchor
      // 17 is TOP|HCENTER.
      graphics.drawImage(this.titleImage, 120, 40 - (this.slideY << 1), 17);
      PlayScreen gameData = GameManager.instance.gameData;
      if (gameData.menuOpen) {
         // Panel images load the first time the panel opens; failures are swallowed.
         if (gameData.settingsPanel == null) {
            try {
               gameData.settingsPanel = Image.createImage("/menu/shezhi2.png");
               gameData.settingsIcon = Image.createImage("/menu/shezhi0.png");
               gameData.savingImage = Image.createImage("/shenmiren/baocunzhong.png");
               gameData.savedImage = Image.createImage("/shenmiren/baocunwanbi.png");
            } catch (Exception e) {
            }
         }

         gameData.drawPanel(graphics, 55, 45, 130, 100, 0, gameData.panelY);
         gameData.cursorSprite.setSequence(0);
         gameData.cursorSprite.setX(75);
         gameData.cursorSprite.setY(42 + gameData.panelY);
         gameData.cursorSprite.draw(graphics);
         gameData.cursorSprite.setX(165);
         gameData.cursorSprite.draw(graphics);
         gameData.cursorSprite.nextFrame();
         // Slot rows are drawn only in panelState 0, with row 2 shifted down by the font height.
         if (gameData.panelState == 0) {
            graphics.setColor(10520640);
            graphics.fillRect(63, 97 + gameData.panelY, 114, 1);
            if (!PlayScreen.slot1Saved) {
               graphics.drawString(" ", 120, 87 + gameData.panelY, 33);
            } else {
               graphics.drawString(gameData.slot1Name, 120, 87 + gameData.panelY, 33);
               gameData.drawNumber(graphics, 92, 88 + gameData.panelY, gameData.row1Value);
               graphics.drawImage(gameData.digitImages[10], 112, 88 + gameData.panelY, 20);
               // count + 1 is zero-padded to two digits: count 4 is drawn as 0 and 5, while count
               // 9 goes to drawNumber as 10.
               if (gameData.count > 8) {
                  gameData.drawNumber(graphics, 119, 88 + gameData.panelY, gameData.count + 1);
               } else {
                  gameData.drawDigit(graphics, 124, 88 + gameData.panelY, 0);
                  gameData.drawDigit(graphics, 129, 88 + gameData.panelY, gameData.count + 1);
               }

               graphics.drawImage(gameData.digitImages[10], 129, 88 + gameData.panelY, 20);
               // The time value gets a leading zero below 10, so 7 is shown as 0 and 7.
               if (gameData.timeValue > 9) {
                  gameData.drawNumber(graphics, 136, 88 + gameData.panelY, gameData.timeValue);
               } else {
                  gameData.drawDigit(graphics, 141, 88 + gameData.panelY, 0);
                  gameData.drawDigit(graphics, 146, 88 + gameData.panelY, gameData.timeValue);
               }
            }

            if (!PlayScreen.slot2Saved) {
               graphics.drawString(" ", 120, 107 + gameData.panelY, 17);
            } else {
               graphics.drawString(gameData.slot2Name, 120, 107 + gameData.panelY, 17);
               gameData.drawNumber(graphics, 92, 108 + UiMetrics.fontHeight + gameData.panelY, gameData.row2Value);
               graphics.drawImage(gameData.digitImages[10], 112, 108 + UiMetrics.fontHeight + gameData.panelY, 20);
               // Row 2 pads row2Count + 1 and row2Time the same way as row 1.
               if (gameData.row2Count > 8) {
                  gameData.drawNumber(graphics, 119, 108 + UiMetrics.fontHeight + gameData.panelY, gameData.row2Count + 1);
               } else {
                  gameData.drawDigit(graphics, 124, 108 + UiMetrics.fontHeight + gameData.panelY, 0);
                  gameData.drawDigit(graphics, 129, 108 + UiMetrics.fontHeight + gameData.panelY, gameData.row2Count + 1);
               }

               graphics.drawImage(gameData.digitImages[10], 129, 108 + UiMetrics.fontHeight + gameData.panelY, 20);
               if (gameData.row2Time > 9) {
                  gameData.drawNumber(graphics, 136, 108 + UiMetrics.fontHeight + gameData.panelY, gameData.row2Time);
               } else {
                  gameData.drawDigit(graphics, 141, 108 + UiMetrics.fontHeight + gameData.panelY, 0);
                  gameData.drawDigit(graphics, 146, 108 + UiMetrics.fontHeight + gameData.panelY, gameData.row2Time);
               }
            }

            // The highlighted row's sprites use sequence 1 and the other row's sequence 0, so the
            // marker follows menuIndex.
            if (gameData.menuIndex == 0) {
               gameData.musicSprite.setSequence(1);
               gameData.musicSprite.setX(70);
               gameData.musicSprite.setY(78 + gameData.panelY);
               gameData.musicSprite.draw(graphics);
               gameData.musicSprite.setX(170);
               gameData.musicSprite.draw(graphics);
               gameData.musicSprite.nextFrame();
               gameData.sfxSprite.setSequence(0);
               gameData.sfxSprite.setX(70);
               gameData.sfxSprite.setY(120 + gameData.panelY);
               gameData.sfxSprite.draw(graphics);
               gameData.sfxSprite.setX(170);
               gameData.sfxSprite.draw(graphics);
               gameData.sfxSprite.nextFrame();
            } else if (gameData.menuIndex == 1) {
               gameData.musicSprite.setSequence(0);
               gameData.musicSprite.setX(70);
               gameData.musicSprite.setY(78 + gameData.panelY);
               gameData.musicSprite.draw(graphics);
               gameData.musicSprite.setX(170);
               gameData.musicSprite.draw(graphics);
               gameData.musicSprite.nextFrame();
               gameData.sfxSprite.setSequence(1);
               gameData.sfxSprite.setX(70);
               gameData.sfxSprite.setY(120 + gameData.panelY);
               gameData.sfxSprite.draw(graphics);
               gameData.sfxSprite.setX(170);
               gameData.sfxSprite.draw(graphics);
               gameData.sfxSprite.nextFrame();
            }
         }

         gameData.drawLayer(graphics, 0, -1);
         gameData.drawLayer(graphics, -1, 1);
         // Opening raises panelY by 20 per frame while it is negative and lowers panelSlide by 10
         // toward 0.
         if (!gameData.closing && gameData.panelY < 0) {
            gameData.panelY += 20;
         }

         if (!gameData.closing && gameData.panelSlide > 0) {
            gameData.panelSlide -= 10;
         } else if (gameData.closing && gameData.panelSlide < 50) {
            gameData.panelSlide += 10;
            if (gameData.panelY > -160) {
               gameData.panelY -= 40;
            }

            if (gameData.panelSlide >= 50) {
               gameData.panelState = 0;
               gameData.closing = false;
               gameData.menuOpen = false;
            }
         }
      }

      GameManager.instance.gameData.drawHeader(graphics, 0, 0);
      GameManager.instance.gameData.drawLayer(graphics, 0, -1);
      // The title slides in by 10 per frame only while not leaving.
      if (!this.leaving && this.slideY > 0) {
         this.slideY -= 10;
      }

   }
}
