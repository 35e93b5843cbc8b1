/*
 * Asks whether sound should be on: one of two keys sets GameManager.soundEnabled, rebuilds the
 * sound manager and starts the exit. render slides the screen in and scrolls a hint, and update
 * slides it back out before switching to scene 2.
 */
package unnamed;

import J2ME.Scene;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundSettingScreen implements Scene {
   /**
    * X position of the scrolling hint, restarted at 220 each time the text has passed.
    */
   private int textX = 220;
   private int frameIndex;
   private int[] frameSequence = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1};
   private boolean leaving;
   /**
    * 50 means fully slid away. render lowers it by 10 per frame to 0 while staying, and update
    * raises it back while leaving.
    */
   private int slideY = 50;
   private Image[] soundIcons;

   public SoundSettingScreen() {
      try {
         this.soundIcons = new Image[3];
         this.soundIcons[0] = Image.createImage("/sound0.png");
         this.soundIcons[1] = Image.createImage("/sound1.png");
         this.soundIcons[2] = Image.createImage("/sound2.png");
      } catch (Exception e) {
      }

      GameManager.instance.gameData.screenOpened = true;
   }

   public final void handleKey(int key) {
      if (this.leaving) {
         return;
      }
      switch (key) {
         // Sound off also forces the static SoundManager.volume to 0 after the new manager is
         // created.
         case -7:
            GameManager.instance.soundEnabled = false;
            GameManager.instance.sound = SoundManager.create();
            SoundManager.volume = 0;
            this.leaving = true;
            break;
         case -6:
            GameManager.instance.soundEnabled = true;
            GameManager.instance.sound = SoundManager.create();
            this.leaving = true;
            break;
      }

   }

   public final void update() {
      // Leaving from slideY 0 takes five updates of 10; the sixth switches scenes. Each step also
      // adds 10 to the shared fadeTimer.
      if (this.leaving && this.slideY < 50) {
         this.slideY += 10;
         GameManager.instance.gameData.fadeTimer += 10;
         return;
      }
      if (this.leaving) {
         GameManager.instance.switchScene(2);
      }

   }

   public final void render(Graphics graphics) {
      GameManager.instance.gameData.drawBackground(graphics, 1);
      GameManager.instance.gameData.drawHeader(graphics, 2, 1);
      graphics.setClip(30, 0, 180, 320);
      graphics.setColor(16777215);
      if (GameManager.instance.gameData.fadeTimer == 0) {
         graphics.drawString("Nếu bạn tắt âm thanh，Tốc độ trò chơi sẽ tăng lên rất nhiều！", this.textX, 316, 36);
         // The hint moves left 2 pixels per frame until its right end is at x 20 or less, then
         // restarts at 220; it is drawn only while fadeTimer is 0.
         if (this.textX + UiMetrics.font.stringWidth("Nếu bạn tắt âm thanh，Tốc độ trò chơi sẽ tăng lên rất nhiều！") > 20) {
            this.textX -= 2;
         } else {
            this.textX = 220;
         }
      }

      graphics.setClip(0, 0, 240, 320);
      GameManager.instance.gameData.drawLayer(graphics, -1, 2);
      GameManager.instance.gameData.drawLayer(graphics, 6, -1);
      if (!this.leaving && this.slideY > 0) {
         this.slideY -= 10;
      }

      graphics.drawImage(this.soundIcons[0], 120, 145, 33);
      graphics.drawImage(this.soundIcons[1], 120, 160, 3);
      // Wraps at the length of frameSequence, 12.
      ++this.frameIndex;
      if (this.frameIndex >= this.frameSequence.length) {
         this.frameIndex = 0;
      }

   }
}
