/*
 * Runs a per-frame state machine for one enemy that idles, walks, climbs step tiles, attacks the
 * player held in GameManager.instance.gameData, is hurt and knocked down, then dies or hands out a
 * reward. The update method reads the player's sprite position and state on every pass, and
 * updateTiles samples the level tiles around the enemy before moving it. Fields such as
 * walkBudget, chaseBonus, retreatDistance and rageTimer carry movement and timing from one frame
 * to the next. Public fields and methods (takeDamage, turnAround, drawBubble, state, knockback)
 * let other code push the enemy into its hurt, knockback, reward and speech-bubble states.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PlayerController extends J2ME.GameObject {

   /**
    * Damage passed to the player's applyHit; update lowers it to 40 and then to 20 once health
    * drops below the rage threshold.
    */
   private int attackDamage = 58;
   /**
    * Counts down only on attacks made at or below a tenth of maxHealth, and is refilled to 3 when
    * it runs out.
    */
   private int attacksLeft = 3;
   /**
    * Frames of boosted damage left; the hurt state resets it to 400, so each hit grants a new rage
    * window.
    */
   private int rageTimer = 400;
   /**
    * Walk allowance spent 2 per step; walking goes on while walkBudget + chaseBonus stays above
    * zero, and each turn resets it to 150.
    */
   public int walkBudget = 150;
   /**
    * Set to 80 while the player is in sight and kept until the next turn, which resets it to 0.
    */
   private int chaseBonus = 0;
   /**
    * Pixels still to back away in state 8; 30 pixels at 2 per frame gives 15 frames.
    */
   private int retreatDistance = 30;
   public int knockback;
   public int knockbackSpeed;
   public int auxValue;
   public int auxTimer;
   public int auxCounter;
   public int auxIndex;
   public int actionVariant = -1;
   public boolean wasHit;
   public boolean auxFlag;
   public boolean enraged;
   public int dropTimer;
   private int hurtVariant = -1;
   /**
    * 0 means no diagonal move; 1 moves up-right, 2 down-right, 3 down-left and 4 up-left, 2 pixels
    * on each axis per frame.
    */
   private int jumpDirection;
   public boolean active = true;
   private int playerX;
   private int playerY;
   /**
    * Pixels left in the current diagonal move; 64 at 2 per frame gives 32 frames.
    */
   private int jumpRemaining;
   /**
    * Pixels walked across a type 7 or 8 step tile before the down-right move starts at 20.
    */
   private int stepCounter;
   private byte tileLeft;
   private byte tileRight;
   private byte tileUpperLeft;
   private byte tileUpperRight;
   private byte stepTileLeft;
   private byte stepTileRight;
   private String[] messages;
   private int messageIndex;
   private int bubbleHalfWidth;
   private int bubbleTimer;
   public int auxState;
   public int[] bobOffsets;


   public PlayerController() {
      new Random();
      this.jumpRemaining = 64;
      this.messages = new String[]{"", ""};
      this.messageIndex = -1;
      // 18 offsets rising from 0 to 3 and back, each value repeated for two entries.
      this.bobOffsets = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0};
      this.health = 900;
      this.maxHealth = 900;
      this.timer = 0;
   }

   public final void update(int cameraX) {
      if(!this.active) {
         return;
      }

      // below 30% health the attack gets stronger for a while, then weaker
      if(this.health < this.maxHealth / 10 * 3) {
         // With maxHealth 900 the threshold is 900 / 10 * 3 = 270; the division comes first, so
         // the threshold is rounded down to a multiple of 3.
         if(this.rageTimer > 0) {
            --this.rageTimer;
            this.attackDamage = 40;
         } else {
            this.attackDamage = 20;
         }
      }

      this.sprite.nextFrame();
      this.indicator.nextFrame();
      // diagonal movement over step tiles
      if(this.jumpDirection > 0) {
         // While a diagonal move runs, the state switch is skipped entirely, so no attack or turn
         // can happen mid-step.
         if(this.jumpDirection == 1) {
            this.posX += 2;
            this.posY -= 2;
            this.jumpRemaining -= 2;
         } else if(this.jumpDirection == 2) {
            this.posX += 2;
            this.posY += 2;
            this.jumpRemaining -= 2;
         } else if(this.jumpDirection == 3) {
            this.posX -= 2;
            this.posY += 2;
            this.jumpRemaining -= 2;
         } else if(this.jumpDirection == 4) {
            this.posX -= 2;
            this.posY -= 2;
            this.jumpRemaining -= 2;
         }

         // Resetting stepCounter here lets the next type 7 or 8 tile count its 20 pixels from zero
         // again.
         if(this.jumpRemaining == 0) {
            this.jumpDirection = 0;
            this.jumpRemaining = 64;
            this.stepCounter = 0;
            return;
         }
      } else {
         // Nothing in update sets states 3, 4, 9 or 10; it only handles them once other code sets
         // them.
         switch(this.state) {
         case 0:
            // Holds the idle animation for 30 frames before looking for the player.
            if(this.timer < 30) {
               ++this.timer;
               this.playAnimation(0);
               return;
            }

            this.playerX = GameManager.instance.gameData.player.sprite.getX();
            this.playerY = GameManager.instance.gameData.player.sprite.getY();
            // Turns to face the player when both stand on the same row, the player is within 80
            // pixels behind, and the player is not in state 13; side 2 walks left and side 3 walks
            // right.
            if(GameManager.instance.gameData.player.state != 13 && this.sprite.getY() == this.playerY && this.sprite.getX() > this.playerX - 80 && this.sprite.getX() < this.playerX && this.side == 2) {
               this.turnAround();
               this.playAnimation(0);
            }

            if(GameManager.instance.gameData.player.state != 13 && this.sprite.getY() == this.playerY && this.sprite.getX() < this.playerX + 80 && this.sprite.getX() > this.playerX && this.side == 3) {
               this.turnAround();
               this.playAnimation(0);
            }

            // Attack range is 40 pixels in front on the same row; otherwise the enemy starts
            // walking.
            if(GameManager.instance.gameData.player.state != 13 && this.sprite.getY() == this.playerY && (this.sprite.getX() > this.playerX - 40 && this.sprite.getX() < this.playerX && this.side == 3 || this.sprite.getX() < this.playerX + 40 && this.sprite.getX() > this.playerX && this.side == 2)) {
               this.state = 2;
            } else {
               this.state = 1;
               this.playAnimation(1);
            }

            this.timer = 0;
            return;
         case 1:
            this.updateTiles();
            this.playerX = GameManager.instance.gameData.player.sprite.getX();
            this.playerY = GameManager.instance.gameData.player.sprite.getY();
            if(GameManager.instance.gameData.player.state != 13 && this.sprite.getY() == this.playerY && (this.sprite.getX() > this.playerX - 40 && this.sprite.getX() < this.playerX && this.side == 3 || this.sprite.getX() < this.playerX + 40 && this.sprite.getX() > this.playerX && this.side == 2)) {
               this.state = 2;
               return;
            }

            // A player up to 120 pixels behind makes the enemy turn and refill its walk budget.
            if(GameManager.instance.gameData.player.state != 13 && this.sprite.getY() == this.playerY && this.sprite.getX() > this.playerX - 120 && this.sprite.getX() < this.playerX && this.side == 2) {
               this.turnAround();
               this.playAnimation(1);
               this.walkBudget = 150;
               return;
            }

            if(GameManager.instance.gameData.player.state != 13 && this.sprite.getY() == this.playerY && this.sprite.getX() < this.playerX + 120 && this.sprite.getX() > this.playerX && this.side == 3) {
               this.turnAround();
               this.playAnimation(1);
               this.walkBudget = 150;
               return;
            }

            // Player within 120 pixels in front: the same walking rules apply, with the 80-pixel
            // bonus added to the budget.
            if(GameManager.instance.gameData.player.state != 13 && this.sprite.getY() == this.playerY && (this.sprite.getX() > this.playerX - 120 && this.sprite.getX() < this.playerX && this.side == 3 || this.sprite.getX() < this.playerX + 120 && this.sprite.getX() > this.playerX && this.side == 2)) {
               // player in sight: walk further before turning
               this.chaseBonus = 80;
               if(this.side == 3) {
                  // Tile types 3 and 5 start an up-right move; 7 and 8 first take 20 pixels of
                  // plain steps, then start a down-right move.
                  if(this.stepTileRight != 3 && this.stepTileRight != 5) {
                     if(this.stepTileRight != 7 && this.stepTileRight != 8 || this.stepCounter != 20) {
                        if(this.stepTileRight != 7 && this.stepTileRight != 8 || this.stepCounter >= 20) {
                           // Example: from walkBudget 150 with chaseBonus 80, the check holds
                           // until the budget reaches -80, or 115 steps of 2 pixels.
                           if(this.walkBudget + this.chaseBonus > 0 && this.tileUpperRight < 1 && this.tileRight > 0) {
                              this.posX += 2;
                              this.walkBudget -= 2;
                           } else {
                              this.turnAround();
                              this.walkBudget = 150;
                              this.chaseBonus = 0;
                              this.playAnimation(1);
                           }
                        } else {
                           this.stepCounter += 2;
                           this.posX += 2;
                        }
                     } else {
                        this.jumpDirection = 2;
                     }
                  } else {
                     this.jumpDirection = 1;
                  }
               }

               if(this.side == 2) {
                  // On the left side, types 4 and 5 start a down-left move and 6 and 8 an up-left
                  // move.
                  if(this.stepTileLeft != 4 && this.stepTileLeft != 5) {
                     if(this.stepTileLeft != 6 && this.stepTileLeft != 8) {
                        if(this.walkBudget + this.chaseBonus > 0 && this.tileUpperLeft < 1 && this.tileLeft > 0) {
                           this.posX -= 2;
                           this.walkBudget -= 2;
                           return;
                        }

                        this.turnAround();
                        this.walkBudget = 150;
                        this.chaseBonus = 0;
                        this.playAnimation(1);
                        return;
                     }

                     this.jumpDirection = 4;
                     return;
                  }

                  this.jumpDirection = 3;
                  return;
               }
               break;
            }

            // Patrol without the player in sight; chaseBonus keeps any earlier 80 until the next
            // turn clears it.
            if(this.side == 3) {
               if(this.stepTileRight != 3 && this.stepTileRight != 5) {
                  if(this.stepTileRight != 7 && this.stepTileRight != 8 || this.stepCounter != 20) {
                     if(this.stepTileRight != 7 && this.stepTileRight != 8 || this.stepCounter >= 20) {
                        if(this.walkBudget + this.chaseBonus > 0 && this.tileUpperRight < 1 && this.tileRight > 0) {
                           this.posX += 2;
                           this.walkBudget -= 2;
                        } else {
                           this.turnAround();
                           this.walkBudget = 150;
                           this.chaseBonus = 0;
                           this.playAnimation(1);
                        }
                     } else {
                        this.stepCounter += 2;
                        this.posX += 2;
                     }
                  } else {
                     this.jumpDirection = 2;
                  }
               } else {
                  this.jumpDirection = 1;
               }
            }

            if(this.side == 2) {
               if(this.stepTileLeft != 4 && this.stepTileLeft != 5) {
                  if(this.stepTileLeft != 6 && this.stepTileLeft != 8) {
                     // Walks only while the tile 24 pixels up on that side is empty (below 1) and
                     // the floor tile on that side is solid (above 0); otherwise it turns.
                     if(this.walkBudget + this.chaseBonus > 0 && this.tileUpperLeft < 1 && this.tileLeft > 0) {
                        this.posX -= 2;
                        this.walkBudget -= 2;
                        return;
                     }

                     this.turnAround();
                     this.walkBudget = 150;
                     this.chaseBonus = 0;
                     this.playAnimation(1);
                     return;
                  }

                  this.jumpDirection = 4;
                  return;
               }

               this.jumpDirection = 3;
               return;
            }
            break;
         case 2:
            this.playAnimation(2);
            this.playerX = GameManager.instance.gameData.player.sprite.getX();
            this.playerY = GameManager.instance.gameData.player.sprite.getY();
            // the hit lands on frame 3 of the attack animation
            if(this.sprite.getY() == this.playerY && (this.sprite.getX() > this.playerX - 40 && this.sprite.getX() < this.playerX && this.side == 3 || this.sprite.getX() < this.playerX + 40 && this.sprite.getX() > this.playerX && this.side == 2) && this.sprite.getFrame() == 3) {
               // A player facing the same way as the enemy is turned to face it before taking the
               // hit.
               if(this.side == 3 && GameManager.instance.gameData.player.side == 3 || this.side == 2 && GameManager.instance.gameData.player.side == 2) {
                  GameManager.instance.gameData.player.flipSide();
               }

               GameManager.instance.gameData.player.applyHit(this.attackDamage);
            }

            // At the end of the attack animation, an enemy above a tenth of maxHealth (90 of 900)
            // always backs off; below that it attacks up to 3 times in a row before backing off.
            if(this.sprite.getFrame() >= this.sprite.getFrameCount() - 1) {
               if(this.health > this.maxHealth / 10) {
                  this.state = 8;
                  this.playAnimation(1);
                  return;
               }

               --this.attacksLeft;
               if(this.attacksLeft <= 0) {
                  this.state = 8;
                  this.playAnimation(1);
                  this.attacksLeft = 3;
                  return;
               }
            }
            break;
         case 3:
            // The hurt variant is drawn once per hurt sequence and kept until the animation ends,
            // giving sequence 3 or 4.
            if(this.hurtVariant == -1) {
               this.hurtVariant = GameManager.instance.gameData.random(2);
            }

            GameManager.instance.gameData.markShown = true;
            this.wasHit = true;
            this.rageTimer = 400;
            this.timer = 0;
            this.playAnimation(this.hurtVariant + 3);
            // Health 0 or below after the hurt animation leads to the knocked-down state instead
            // of idle.
            if(this.sprite.getFrame() >= this.sprite.getFrameCount() - 1) {
               if(this.health > 0) {
                  this.state = 0;
               } else {
                  this.state = 5;
               }

               this.hurtVariant = -1;
               return;
            }
            break;
         case 4:
            this.updateTiles();
            // Sequence 5 is not yet set on the first pass, so the hit flags are raised only when
            // knockback starts.
            if(this.sprite.getSequence() != 5) {
               GameManager.instance.gameData.markShown = true;
               this.wasHit = true;
            }

            this.timer = 0;
            this.playAnimation(5);
            // Each frame knockback shrinks by knockbackSpeed and the enemy slides that far away
            // from the side it faces, unless a tile 24 pixels up blocks either side.
            if(this.knockback > 0) {
               this.knockback -= this.knockbackSpeed;
               if(this.tileUpperLeft < 1 && this.tileUpperRight < 1) {
                  if(this.side == 2) {
                     // The push stops once the sprite is at x 208 or beyond and cameraX has
                     // reached mapWidth - 272.
                     if(this.sprite.getX() < 208 || cameraX < PlayScreen.mapWidth - 240 - 32) {
                        this.posX += this.knockbackSpeed;
                     }
                  } else if(this.side == 3 && (this.sprite.getX() > 32 || cameraX > 32)) {
                     this.posX -= this.knockbackSpeed;
                  }
               }
            } else if(this.side == 3 && this.tileLeft == 0 && cameraX > 32) {
               this.posX -= 8;
               this.posY += 8;
               if(this.tileLeft > 0) {
                  this.state = 5;
               }
            } else if(this.side == 2 && this.tileRight == 0 && cameraX < PlayScreen.mapWidth - 240 - 32) {
               this.posX += 8;
               this.posY += 8;
               if(this.tileRight > 0) {
                  this.state = 5;
               }
            } else {
               this.knockback = 0;
               this.knockbackSpeed = 0;
               this.state = 5;
            }

            // Clears any pending state 7 variant so a fresh one is drawn later.
            this.actionVariant = -1;
            return;
         case 5:
            this.updateTiles();
            // Slides 3 pixels per frame away from its facing while it stands on solid floor with
            // nothing 24 pixels above; the slide stops once sequence 7 plays.
            if(this.sprite.getSequence() != 7 && this.tileLeft > 0 && this.tileRight > 0 && this.tileUpperLeft < 1 && this.tileUpperRight < 1) {
               if(this.side == 2) {
                  this.posX += 3;
               } else {
                  this.posX -= 3;
               }
            }

            if(this.sprite.getSequence() != 5 && this.sprite.getSequence() != 6 && this.sprite.getSequence() != 7) {
               this.playAnimation(5);
               return;
            }

            // Trace: stateTimer counts 0, 1, 2 in sequence 5, switches to 6 and resets, counts to
            // 2 again, switches to 7, then counts to 30 before deciding.
            if(this.sprite.getSequence() == 5 && this.stateTimer == 2) {
               this.playAnimation(6);
               this.stateTimer = 0;
               return;
            }

            if(this.sprite.getSequence() == 6 && this.stateTimer == 2) {
               this.playAnimation(7);
               this.stateTimer = 0;
               return;
            }

            if(this.stateTimer < 30) {
               ++this.stateTimer;
               return;
            }

            this.stateTimer = 0;
            if(this.health > 0) {
               // Half the time a living enemy enters state 7 with a variant from random(3);
               // otherwise it returns to idle.
               if(GameManager.instance.gameData.random(100) < 50) {
                  this.state = 7;
                  this.actionVariant = GameManager.instance.gameData.random(3);
               } else {
                  this.state = 0;
               }

               if(this.health < this.maxHealth / 10 * 3) {
                  this.enraged = true;
                  return;
               }
               break;
            }

            // No health left: the dying state begins and the player's deathCount goes up once.
            this.state = 6;
            ++GameManager.instance.gameData.player.deathCount;
            return;
         case 6:
            this.playAnimation(7);
            // animTimer 0 marks the first dying frame: one effect and a screen shake are started,
            // then the counter moves to 1 so they are not repeated.
            if(this.animTimer == 0) {
               GameManager.instance.gameData.spawnEffect(1, this.posX, this.posY, 10);
               GameManager.instance.gameData.shakeActive = true;
               this.animTimer = 1;
            }

            // The 250-frame countdown advances only while no scene is busy and storyStep is above
            // 10; deathState 1 is set after it.
            if(this.animTimer < 250) {
               if(!GameManager.instance.gameData.sceneBusy && GameManager.instance.gameData.storyStep > 10) {
                  ++this.animTimer;
                  return;
               }
               break;
            }

            this.deathState = 1;
            return;
         case 7:
            // cutsceneStarted guards the scene switch so it is requested only once per game data.
            if(!GameManager.instance.gameData.cutsceneStarted) {
               GameManager.instance.gameData.cutsceneStarted = true;
               GameManager.instance.gameData.sceneBusy = true;
               GameManager.instance.gameData.nextScene = 7;
               GameManager.instance.levelScene.state = 2;
            }

            // Plays sequence 9 for 140 frames, then chooses attack or walk with the same 40-pixel
            // test as idle.
            if(this.timer < 140) {
               ++this.timer;
               this.playAnimation(9);
               return;
            }

            this.playerX = GameManager.instance.gameData.player.sprite.getX();
            this.playerY = GameManager.instance.gameData.player.sprite.getY();
            if(GameManager.instance.gameData.player.state != 13 && this.sprite.getY() == this.playerY && (this.sprite.getX() > this.playerX - 40 && this.sprite.getX() < this.playerX && this.side == 3 || this.sprite.getX() < this.playerX + 40 && this.sprite.getX() > this.playerX && this.side == 2)) {
               this.state = 2;
            } else {
               this.state = 1;
               this.playAnimation(1);
            }

            this.timer = 0;
            this.actionVariant = -1;
            return;
         case 8:
            this.updateTiles();
            this.playerX = GameManager.instance.gameData.player.sprite.getX();
            this.playerY = GameManager.instance.gameData.player.sprite.getY();
            // step back after an attack
            if(this.retreatDistance > 0 && this.tileUpperLeft < 1 && this.tileUpperRight < 1 && this.tileLeft > 0 && this.tileRight > 0) {
               if(this.side == 2) {
                  this.posX += 2;
               } else if(this.side == 3) {
                  this.posX -= 2;
               }

               // Backing off adds the steps back to walkBudget, 30 pixels in all for a full
               // retreat.
               this.walkBudget += 2;
               this.retreatDistance -= 2;
               return;
            }

            this.state = 0;
            this.retreatDistance = 30;
            this.playAnimation(0);
            return;
         case 9:
            // Waits 15 frames before ending the encounter.
            if(this.dropTimer < 15) {
               ++this.dropTimer;
               return;
            }

            // Ends the fight in one frame: the enemy is marked dead, the active boss ids are
            // cleared, the player is set to state 5, and the reward display is turned on.
            this.state = 6;
            this.deathState = 1;
            GameManager.instance.gameData.activeBossId = -1;
            GameManager.instance.gameData.activeBossSlot = -1;
            GameManager.instance.gameData.player.state = 5;
            GameManager.instance.gameData.clearMarks();
            GameManager.instance.gameData.showReward = true;
            int roll;
            // Roll below 40 gives 200 score; 40 to 79 adds item 11 when canAddItem allows it; 80
            // and above give nothing extra.
            if((roll = GameManager.instance.gameData.random(100)) < 40) {
               GameManager.instance.gameData.itemMessage = "";
               GameManager.instance.gameData.player.score += 200;
               return;
            }

            if(roll < 80) {
               if(GameManager.instance.gameData.canAddItem(11, 0, 0)) {
                  GameManager.instance.gameData.addItem(11);
                  GameManager.instance.gameData.itemMessage = "";
                  return;
               }

               GameManager.instance.gameData.itemMessage = "";
               return;
            }

            GameManager.instance.gameData.itemMessage = "";
            break;
         }
      }
   }

   /**
    * No lower bound: health can go negative, and the hurt and knocked-down states treat anything
    * at or below 0 as dead.
    */
   public final void takeDamage(int amount) {
      this.health -= amount;
   }

   /**
    * Applies the new facing transform to every sequence, so mirroring stays correct whichever
    * animation plays next; the loop leaves the last sequence selected, which is why callers follow
    * it with playAnimation.
    */
   public final void turnAround() {
      if(this.side == 2) {
         this.side = 3;

         for(int index = 0; index < this.sprite.getSequenceCount(); ++index) {
            this.sprite.setSequence(index);
            this.sprite.setTransform(0);
         }

         return;
      }

      this.side = 2;

      for(int index = 0; index < this.sprite.getSequenceCount(); ++index) {
         this.sprite.setSequence(index);
         this.sprite.setTransform(2);
      }
   }

   /**
    * Calls setSequence only for a different sequence, so calling this on every frame does not
    * touch the sequence already playing.
    */
   public final void playAnimation(int animation) {
      if(animation != this.sprite.getSequence()) {
         this.sprite.setSequence(animation);
      }
   }

   /**
    * Reads floor tiles 32 pixels to each side at foot level and wall tiles 32 pixels out and 24
    * pixels up; without a level scene the previous readings stay.
    */
   private void updateTiles() {
      if(GameManager.instance.levelScene != null) {
         this.tileLeft = GameManager.instance.levelScene.tileAt(this.posX - 32, this.posY);
         this.tileRight = GameManager.instance.levelScene.tileAt(this.posX + 32, this.posY);
         this.stepTileLeft = GameManager.instance.levelScene.tileAt(this.posX, this.posY);
         this.stepTileRight = GameManager.instance.levelScene.tileAt(this.posX, this.posY);
         this.tileUpperLeft = GameManager.instance.levelScene.tileAt(this.posX - 32, this.posY - 24);
         this.tileUpperRight = GameManager.instance.levelScene.tileAt(this.posX + 32, this.posY - 24);
      }
   }

   /**
    * Draws and animates the speech bubble only in state 10 with a chosen message; the grow, hold
    * and shrink steps advance once per draw call.
    */
   public final void drawBubble(Graphics graphics, int x, int y) {
      if(this.state == 10 && this.messageIndex > -1) {
         graphics.setColor(16777215);
         // A white box 2 pixels larger on each side, then a black box 1 pixel larger, leaves a
         // 1-pixel white border; anchor 17 is HCENTER | TOP, so the text is centred on x.
         graphics.fillRect(x - this.bubbleHalfWidth - 2, y - 2, (this.bubbleHalfWidth << 1) + 4, UiMetrics.fontHeight + 4);
         graphics.setColor(0);
         graphics.fillRect(x - this.bubbleHalfWidth - 1, y - 1, (this.bubbleHalfWidth << 1) + 2, UiMetrics.fontHeight + 2);
         graphics.setColor(16777215);
         // The text appears only once the bubble has grown to half the text's width.
         if(this.bubbleHalfWidth >= UiMetrics.font.stringWidth(this.messages[this.messageIndex]) / 2) {
            graphics.drawString(this.messages[this.messageIndex], x, y, 17);
         }

         // the bubble grows, stays for a while, then shrinks away
         if(this.bubbleTimer == 0) {
            if(this.bubbleHalfWidth < UiMetrics.font.stringWidth(this.messages[this.messageIndex]) / 2) {
               this.bubbleHalfWidth += 4;
               return;
            }

            this.bubbleTimer = 1;
            return;
         }

         // Holds the full-size bubble for 99 further draw calls.
         if(this.bubbleTimer < 100) {
            ++this.bubbleTimer;
            return;
         }

         // Shrinks 4 pixels per call; at zero or below it clears the message and timer and returns
         // the enemy to idle.
         if(this.bubbleHalfWidth > 0) {
            this.bubbleHalfWidth -= 4;
            if(this.bubbleHalfWidth <= 0) {
               this.messageIndex = -1;
               this.bubbleHalfWidth = 0;
               this.bubbleTimer = 0;
               this.state = 0;
            }
         }
      }
   }
}
