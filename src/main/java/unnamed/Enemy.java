/*
 * Runs one enemy as a per-tick state machine in update(). It reads the player's position from the
 * vehicle scene, steps up or down in 4-pixel moves that stop on 32-pixel rows, and fires
 * three-bullet volleys in one of three directions. render() draws the sprite and also moves the
 * bullets and tests them against the player, setting vehicleScene.hit. Phase 3 spends one of
 * shotsLeft per hit, or starts the explosion once none are left. dead becomes 1 only after render
 * sees the explosion's last frame.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy {
   /**
    * True from the moment phase 3 finds no shots left until render reaches the explosion's last
    * frame; update advances the explosion sprite only while it is set.
    */
   private boolean exploding;
   public AnimatedSprite explosionSprite;
   /**
    * 0 while the enemy is drawn; render sets it to 1 after the explosion finishes, and from then
    * on render draws nothing.
    */
   public int dead;
   public AnimatedSprite sprite;
   /**
    * Counts phase-0 ticks up to 10. Phase 1 resets it to 0 on entry, so every later return to
    * phase 0 waits the full 10 ticks again.
    */
   public int timer;
   public int posX;
   public int posY;
   /**
    * -1 means no step is in progress. Phase 1 uses 0 for down and 1 for up; phase 3 uses 2 for up
    * and 3 for down.
    */
   private int moveDirection = -1;
   /**
    * -1 when no attack is pending; 0, 1 and 2 pick both the animation sequence in phase 2 and the
    * bullet direction passed to fireBullets.
    */
   private int attackType = -1;
   /**
    * Nothing in this class sets phase to 3, so the hit reaction starts only when a caller writes
    * this public field.
    */
   public int phase;
   private boolean active = true;
   /**
    * Player position copied at the start of phases 0 to 2; the hit tests in render compare against
    * these copies.
    */
   private int targetX;
   private int targetY;
   private int[] frameSequence;
   private Image bulletImage;
   private Image bulletImageAlt;
   private int bulletDirection;
   /**
    * Positions of the three bullets in a volley, laid out by fireBullets and advanced by render.
    */
   private int[] bulletX;
   private int[] bulletY;
   /**
    * Set when a volley launches and cleared by render on a hit or when a bullet leaves the screen;
    * while set, phase 1 starts no new attack.
    */
   private boolean firing;
   private boolean flashing;
   /**
    * Each phase-3 entry that begins with moveDirection -1 subtracts one, so starting from 4 the
    * fifth such entry finds 0 and explodes.
    */
   public int shotsLeft;

   public Enemy() {
      new Random();
      this.frameSequence = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0};
      this.bulletX = new int[3];
      this.bulletY = new int[3];
      this.shotsLeft = 4;
      this.timer = 0;
   }

   public final void update() {
      if (!this.active) {
         return;
      }

      this.sprite.nextFrame();
      if (this.exploding) {
         this.explosionSprite.nextFrame();
      }

      switch (this.phase) {
         case 0: {
            this.targetY = GameManager.instance.vehicleScene.playerY;
            this.targetX = GameManager.instance.vehicleScene.playerX;
            this.setFrame(0);
            // Waits 10 ticks, then advances only while player.health is above 0.
            if (this.timer < 10) {
               ++this.timer;
               return;
            }

            if (GameManager.instance.gameData.player.health > 0) {
               this.phase = 1;
               this.timer = 0;
            }
         }
         break;
         case 1: {
            this.targetY = GameManager.instance.vehicleScene.playerY;
            this.targetX = GameManager.instance.vehicleScene.playerX;
            this.setFrame(0);
            if (this.moveDirection == -1) {
               // Attacks take priority over moving. Type 1 needs the enemy more than 30 above the
               // player and within 40 across; type 2 the same but below; type 0 needs rows within
               // 10. Choosing an attack leaves moveDirection at -1, so no step is taken this tick.
               if (this.posY < this.targetY - 30 && this.posX > this.targetX - 40 && this.posX < this.targetX + 40 && !this.firing) {
                  this.phase = 2;
                  this.attackType = 1;
               } else if (this.posY > this.targetY + 30 && this.posX > this.targetX - 40 && this.posX < this.targetX + 40 && !this.firing) {
                  this.phase = 2;
                  this.attackType = 2;
               } else if (this.posY <= this.targetY + 10 && this.posY >= this.targetY - 10 && this.posX > this.targetX - 60 && !this.firing) {
                  this.phase = 2;
                  this.attackType = 0;
               } else if (this.posY < this.targetY) {
                  this.moveDirection = 0;
               } else if (this.posY > this.targetY) {
                  this.moveDirection = 1;
               }
            }

            // A step runs until posY lands on a multiple of 32, e.g. 64 moving down takes 68, 72 …
            // 96, eight ticks, and then returns to phase 0.
            if (this.moveDirection == 0) {
               this.posY += 4;
               if (this.posY % 32 == 0) {
                  this.phase = 0;
                  this.moveDirection = -1;
               }
            } else if (this.moveDirection == 1) {
               this.posY -= 4;
               if (this.posY % 32 == 0) {
                  this.phase = 0;
                  this.moveDirection = -1;
               }
            }
         }
         break;
         case 2: {
            this.targetY = GameManager.instance.vehicleScene.playerY;
            this.targetX = GameManager.instance.vehicleScene.playerX;
            if (this.attackType == 0) {
               // The volley launches on frame 6 of the attack animation; the firing flag stops a
               // second launch until render clears it.
               if (!this.firing && this.sprite.getFrame() == 6) {
                  this.firing = true;
                  this.fireBullets(0, this.posX, this.posY);
               }

               this.setFrame(1);
            } else if (this.attackType == 1) {
               if (!this.firing && this.sprite.getFrame() == 6) {
                  this.firing = true;
                  this.fireBullets(1, this.posX, this.posY);
               }

               this.setFrame(2);
            } else if (this.attackType == 2) {
               if (!this.firing && this.sprite.getFrame() == 6) {
                  this.firing = true;
                  this.fireBullets(2, this.posX, this.posY);
               }

               this.setFrame(3);
            }

            // At the last frame the attack ends and phase 0 waits again, even if the bullets are
            // still flying.
            if (this.sprite.getFrame() == this.sprite.getFrameCount() - 1) {
               this.attackType = -1;
               this.phase = 0;
            }
         }
         break;
         case 3: {
            // shotsLeft is checked before the decrement below, so the explosion begins on the
            // entry after the count reaches 0.
            if (this.shotsLeft <= 0) {
               ++GameManager.instance.gameData.player.deathCount;
               this.phase = 4;
               this.exploding = true;
               this.explosionSprite.resetAnim(0);
            } else {
               if (this.moveDirection == -1) {
                  GameManager.instance.gameData.markShown = true;
                  this.flashing = true;
                  // The enemy moves away from the bottom rows: at 288 it steps up to 256, and
                  // below 288 it steps down to the next multiple of 32.
                  if (this.posY >= 288) {
                     this.moveDirection = 2;
                  } else if (this.posY < 288) {
                     this.moveDirection = 3;
                  }

                  --this.shotsLeft;
               }

               if (this.moveDirection == 2) {
                  this.posY -= 4;
                  if (this.posY % 32 == 0) {
                     // Phase 2 then fires only if an attack type is still pending; otherwise it
                     // just waits for the animation's last frame.
                     this.phase = 2;
                     this.moveDirection = -1;
                  }
               } else if (this.moveDirection == 3) {
                  this.posY += 4;
                  if (this.posY % 32 == 0) {
                     this.phase = 2;
                     this.moveDirection = -1;
                  }
               }
            }
         }
      }

   }

   public final void render(Graphics g, int offsetX, int offsetY) {
      if (this.dead == 0) {
         this.sprite.setX(this.posX + offsetX);
         // The sprite is drawn 16 pixels above posY, and the explosion below is drawn 20 pixels
         // above it.
         this.sprite.setY(this.posY - 16 + offsetY);
         this.sprite.draw(g);
         if (this.firing) {
            // Bullet images load on the first volley; a load failure is swallowed and leaves the
            // image null.
            if (this.bulletImage == null) {
               try {
                  this.bulletImage = Image.createImage("/app/jiqiangzidan.png");
                  this.bulletImageAlt = Image.createImage("/app/jiqiangzidan1.png");
               } catch (Exception e) {
               }
            }

            // A volley ends when it hits the player or leaves the screen.
            if (this.bulletDirection == 0) {
               for(int i = 0; i < this.bulletX.length; ++i) {
                  // Anchor 20 is TOP|LEFT, so the bullet positions are top-left corners. Bullets
                  // advance 10 pixels per render call, not per update.
                  g.drawImage(this.bulletImage, this.bulletX[i], this.bulletY[i], 20);
                  if (this.bulletX[i] > -10) {
                     this.bulletX[i] -= 10;
                     // The horizontal hit test uses the enemy's own row, not the bullet's y: it
                     // hits when the rows are within 10 and a bullet has passed left of targetX +
                     // 20.
                     if (this.posY >= this.targetY - 10 && this.posY <= this.targetY + 10 && this.bulletX[i] < this.targetX + 20) {
                        GameManager.instance.vehicleScene.hit = true;
                        this.firing = false;
                     }
                  } else {
                     this.firing = false;
                  }
               }
            } else if (this.bulletDirection == 1) {
               for(int i = 0; i < this.bulletX.length; ++i) {
                  g.drawImage(this.bulletImageAlt, this.bulletX[i], this.bulletY[i], 20);
                  // Falling bullets stop at y 330; a hit needs a bullet below targetY - 10 with
                  // the enemy within 30 pixels across.
                  if (this.bulletY[i] < 330) {
                     this.bulletY[i] += 10;
                     if (this.bulletY[i] > this.targetY - 10 && this.posX > this.targetX - 30 && this.posX < this.targetX + 30) {
                        GameManager.instance.vehicleScene.hit = true;
                        this.firing = false;
                     }
                  } else {
                     this.firing = false;
                  }
               }
            } else if (this.bulletDirection == 2) {
               for(int i = 0; i < this.bulletX.length; ++i) {
                  g.drawImage(this.bulletImageAlt, this.bulletX[i], this.bulletY[i], 20);
                  // Rising bullets stop at y -10; a hit needs a bullet above targetY + 10 with the
                  // enemy within 30 pixels across.
                  if (this.bulletY[i] > -10) {
                     this.bulletY[i] -= 10;
                     if (this.bulletY[i] < this.targetY + 10 && this.posX > this.targetX - 30 && this.posX < this.targetX + 30) {
                        GameManager.instance.vehicleScene.hit = true;
                        this.firing = false;
                     }
                  } else {
                     this.firing = false;
                  }
               }
            }
         }

         if (this.flashing) {
            // The hit mark stays over the sprite until gameData.markShown is cleared by other
            // code.
            GameManager.instance.gameData.drawHitMark(g, this.sprite.getX(), this.sprite.getY() - 33, 0);
            if (!GameManager.instance.gameData.markShown) {
               this.flashing = false;
            }
         }

         if (this.phase == 4 && this.exploding) {
            this.explosionSprite.setX(this.posX + offsetX);
            this.explosionSprite.setY(this.posY - 20 + offsetY);
            this.explosionSprite.draw(g);
            // Reaching the last explosion frame ends the enemy: dead = 1 stops all further
            // drawing.
            if (this.explosionSprite.getFrame() == this.explosionSprite.getFrameCount() - 1) {
               this.exploding = false;
               this.dead = 1;
            }
         }

      }
   }

   private void setFrame(int frame) {
      // update calls this every tick in phases 0 to 2; the check keeps an already current sequence
      // from being set again.
      if (frame != this.sprite.getSequence()) {
         this.sprite.setSequence(frame);
      }

   }

   /**
    * Places the three bullets relative to the enemy and records the direction that render uses to
    * move them.
    */
   private void fireBullets(int type, int startX, int startY) {
      this.bulletDirection = type;

      int i;
      if (type == 0) {
         for(i = 0; i < this.bulletX.length; ++i) {
            // Type 0 spaces the bullets 10 apart in a row: startX 200 gives x 130, 140 and 150,
            // all at startY - 67. Type 1 stacks them upward from startY; type 2 stacks them from
            // startY - 80 downward.
            this.bulletX[i] = startX - 70 + i * 10;
            this.bulletY[i] = startY - 67;
         }
      } else if (type == 1) {
         for(i = 0; i < this.bulletX.length; ++i) {
            this.bulletX[i] = startX - 18;
            this.bulletY[i] = startY - i * 10;
         }
      } else if (type == 2) {
         for(i = 0; i < this.bulletX.length; ++i) {
            this.bulletX[i] = startX - 10;
            this.bulletY[i] = startY - 80 + i * 10;
         }
      }

   }
}
