/*
 * Drives one enemy that waits, moves between fixed lanes, lobs an arcing shot at the player and
 * dies after repeated hits. update runs the mode state machine once per tick and advances the body
 * animation, releasing the shot on a set animation frame. render draws the body, moves the shot
 * along its arc, plays the landing burst and tests it against the player position. The two methods
 * share the shot and flag fields, so a shot released in update only flies while render keeps being
 * called.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ArcherEnemy {
  /**
   * Stays 0 while the enemy is drawn; render sets it to 1 once the death burst reaches its last
   * frame, after which the body is no longer drawn.
   */
  public int deathStage;
  /**
   * State machine value: 0 wait, 1 reposition, 2 attack, 3 hit reaction, 4 dying. update has no
   * case for 4, so only render advances that state.
   */
  public int mode;
  private int shotX;
  private int shotY;
  private boolean effectShown;
  /**
   * 0 while the shot flies along its arc, 1 for the three rendered frames of its landing sequence.
   */
  private int shotPhase;
  private int phaseTicks;
  private int moveDir;
  public AnimatedSprite shotSprite;
  public AnimatedSprite impactSprite;
  /**
   * Set when an attack is chosen and cleared when the landing burst finishes. While it is set,
   * mode 0 skips its wait and never picks another attack, so only one shot is in play at a time.
   */
  private boolean retreating;
  private boolean shooting;
  private boolean impacting;
  /**
   * Counts remaining hits rather than shots: each entry into mode 3 takes one, and mode 3 with
   * none left starts the death.
   */
  public int shotsLeft;
  /**
   * Used as a wait counter, not a velocity: mode 0 idles until it reaches 20 ticks, then resets it
   * to 0 when it chooses the next mode.
   */
  public int speed;
  public AnimatedSprite bodySprite;
  public int posX;
  public int posY;
  /**
   * -1 means no move has been chosen; 0 is left, 1 right, 2 up and 3 down.
   */
  private int subState;
  private boolean active;
  private int targetX;
  private int targetY;
  /**
   * Per-frame vertical steps of the shot: it rises 3+5+7+5+4+2 = 26 pixels over six frames, then
   * falls 1 and 3, then 5 pixels per frame, because the index stops at the last entry.
   */
  private int[] arcOffsets;
  private int arcIndex;
  private int arcStep;
  private int shotTargetX;
  private int shotTargetY;
  private int[] bounceOffsets;

  public ArcherEnemy() {
    this.subState = -1;
    this.active = true;
    new Random();
    this.arcOffsets = new int[]{-3, -5, -7, -5, -4, -2, 1, 3, 5};
    this.bounceOffsets = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0};
    this.shotsLeft = 4;
    this.speed = 0;
  }

  public final void update() {
    if(!this.active) {
      return;
    }

    this.bodySprite.nextFrame();
    if(this.shooting) {
      this.shotSprite.nextFrame();
    }

    switch(this.mode) {
    case 0:
      this.targetY = GameManager.instance.vehicleScene.playerY;
      this.setBodyAnim(0);
      // The 20-tick wait is skipped while a shot is still out, and the attack branch then fails,
      // so the enemy repositions each time it reaches mode 0.
      if(this.speed < 20 && !this.retreating) {
        ++this.speed;
        return;
      }

      // With the player at zero health it stays in mode 0 without resetting speed, so this check
      // repeats every tick.
      if(GameManager.instance.gameData.player.health > 0) {
        // Either attack (once until the shot finishes) or move to a new spot
        if(GameManager.instance.gameData.random(30) < 20 && !this.retreating) {
          this.mode = 2;
          this.retreating = true;
        } else {
          this.mode = 1;
        }

        this.speed = 0;
        return;
      }
      break;
    case 1:
      this.setBodyAnim(0);
      if(this.subState == -1) {
        label95: {
          this.targetY = GameManager.instance.vehicleScene.playerY;
          // A horizontal move is chosen when the player is more than 20 pixels above or below.
          // From x 64 or less it heads right to 176, otherwise left to 64, so it shuttles between
          // those two columns.
          if(this.posY < this.targetY - 20 || this.posY > this.targetY + 20) {
            if(this.posX > 64) {
              this.subState = 0;
              break label95;
            }

            this.subState = 1;
            break label95;
          }

          // Otherwise it steps vertically: up when at or below y 288, down when above it.
          if(this.posY >= 288) {
            this.subState = 2;
          } else if(this.posY < 288) {
            this.subState = 3;
          }
        }
      }

      if(this.subState == 0) {
        this.posX -= 6;
        if(this.posX < 64) {
          this.posX = 64;
          this.mode = 0;
          this.subState = -1;
        }
      } else if(this.subState == 1) {
        this.posX += 6;
        if(this.posX > 176) {
          this.posX = 176;
          this.mode = 0;
          this.subState = -1;
        }
      } else if(this.subState == 2) {
        this.posY -= 4;
        // Stops on the next multiple of 32; for example, from 288 it takes eight 4-pixel steps to
        // reach 256.
        if(this.posY % 32 == 0) {
          this.mode = 0;
          this.subState = -1;
        }
      } else if(this.subState == 3) {
        this.posY += 4;
        if(this.posY % 32 == 0) {
          this.mode = 0;
          this.subState = -1;
        }
      }
      break;
    case 2:
      this.targetX = GameManager.instance.vehicleScene.playerX;
      this.targetY = GameManager.instance.vehicleScene.playerY;
      // Sequence 0 means the throw has not started yet. Facing is chosen from the player's side,
      // and moveDir records which way the shot will drift in render. With the player level in x,
      // nothing is chosen and the check repeats next tick.
      if(this.bodySprite.getSequence() == 0) {
        label109: {
          if(this.targetX > this.posX) {
            this.setBodyAnim(2);
            this.moveDir = 3;
            break label109;
          }

          if(this.targetX < this.posX) {
            this.setBodyAnim(1);
            this.moveDir = 2;
          }
        }
      } else if(this.bodySprite.getSequence() == 1) {
        // Release the shot on the throwing frame of the animation
        if(!this.shooting && this.bodySprite.getFrame() == 8) {
          this.shooting = true;
          this.shotPhase = 0;
          this.arcStep = this.arcOffsets[0];
          // Launch point and target are frozen here, so the shot flies to where the player stood
          // at release.
          this.shotX = this.posX + 10;
          this.shotY = this.posY - 50;
          this.shotTargetX = this.targetX;
          this.shotTargetY = this.targetY;
        }

        // On the last frame of the throw the enemy returns to waiting, while render keeps the shot
        // flying on its own.
        if(this.bodySprite.getFrame() == this.bodySprite.getFrameCount() - 1) {
          this.mode = 0;
        }
      } else if(this.bodySprite.getSequence() == 2) {
        if(!this.shooting && this.bodySprite.getFrame() == 12) {
          this.shooting = true;
          this.shotPhase = 0;
          this.arcStep = this.arcOffsets[0];
          this.shotX = this.posX;
          this.shotY = this.posY - 40;
          this.shotTargetX = this.targetX;
          this.shotTargetY = this.targetY;
        }

        if(this.bodySprite.getFrame() == this.bodySprite.getFrameCount() - 1) {
          this.mode = 0;
        }
      }
      break;
    case 3:
      if(this.shotsLeft > 0) {
        // On entry, the hit mark is raised both in the shared flag and on this enemy, and a
        // vertical dodge is chosen as in mode 1.
        if(this.subState == -1) {
          GameManager.instance.gameData.markShown = true;
          this.effectShown = true;
          if(this.posY >= 288) {
            this.subState = 2;
          } else if(this.posY < 288) {
            this.subState = 3;
          }

          // With shotsLeft at 1 this drops it to 0 and the move still runs this tick. The next
          // tick finds none left and starts dying, so from the initial 4 the fourth hit is fatal.
          --this.shotsLeft;
        }

        if(this.subState == 2) {
          this.posY -= 4;
          if(this.posY % 32 == 0) {
            // After the dodge it attacks again unless its shot is still out.
            if(!this.retreating) {
              this.mode = 2;
            } else {
              this.mode = 0;
            }

            this.subState = -1;
          }
        } else if(this.subState == 3) {
          this.posY += 4;
          if(this.posY % 32 == 0) {
            if(!this.retreating) {
              this.mode = 2;
            } else {
              this.mode = 0;
            }

            this.subState = -1;
          }
        }
      } else {
        // The impact sprite is restarted to play at the enemy itself; render tells this case apart
        // from a shot landing by mode 4.
        ++GameManager.instance.gameData.player.deathCount;
        this.mode = 4;
        this.impacting = true;
        this.impactSprite.resetAnim(0);
      }
    }

  }

  public final void render(Graphics g, int camX, int camY) {
    if(this.deathStage == 0) {
      this.bodySprite.setX(this.posX + camX);
      this.bodySprite.setY(this.posY - 16 + camY);
      this.bodySprite.draw(g);
      if(this.effectShown) {
        GameManager.instance.gameData.drawHitMark(g, this.bodySprite.getX(), this.bodySprite.getY() - 33, 0);
        // The mark stays while the shared markShown flag is set; once that flag reads false, this
        // enemy stops drawing it.
        if(!GameManager.instance.gameData.markShown) {
          this.effectShown = false;
        }
      }

      if(this.mode == 4 && this.impacting) {
        this.impactSprite.setX(this.posX + camX);
        this.impactSprite.setY(this.posY - 20 + camY);
        this.impactSprite.draw(g);
        this.impactSprite.nextFrame();
        if(this.impactSprite.getFrame() == this.impactSprite.getFrameCount() - 1) {
          this.impacting = false;
          this.deathStage = 1;
        }
      }
    }

    if(this.shooting && this.mode != 4) {
      if(this.shotPhase == 0) {
        this.shotSprite.setSequence(0);
      } else if(this.shotPhase == 1) {
        this.shotSprite.setSequence(1);
        // phaseTicks goes 0, 1, 2 over three renders; on the third, shooting ends and the landing
        // burst takes over.
        if(this.phaseTicks < 2) {
          ++this.phaseTicks;
        } else {
          this.shooting = false;
          this.impacting = true;
          this.phaseTicks = 0;
        }
      }

      this.shotSprite.setX(this.shotX);
      this.shotSprite.setY(this.shotY - 16);
      this.shotSprite.draw(g);
      if(this.shotPhase == 0) {
        this.targetX = GameManager.instance.vehicleScene.playerX;
        this.targetY = GameManager.instance.vehicleScene.playerY;
        // Move the shot along its arc, one pixel per step, until it lands at the target height
        int steps = Math.abs(this.arcStep);
        int direction = this.arcStep;
        if(this.arcIndex < this.arcOffsets.length - 1) {
          ++this.arcIndex;
          this.arcStep = this.arcOffsets[this.arcIndex];
        }

        // Each unit step moves y one pixel and x one pixel toward the frozen target, so the shot
        // travels diagonally until x reaches the target and then only vertically. Landing is only
        // checked while descending.
        while(steps > 0) {
          if(direction < 0 && steps > 0) {
            --this.shotY;
          } else if(direction > 0 && steps > 0) {
            ++this.shotY;
            if(this.shotY >= this.shotTargetY) {
              this.shotPhase = 1;
              this.arcStep = 0;
              this.arcIndex = 0;
              break;
            }
          }

          if(this.moveDir == 3) {
            if(this.shotX < this.shotTargetX) {
              ++this.shotX;
            }
          } else if(this.moveDir == 2 && this.shotX > this.shotTargetX) {
            --this.shotX;
          }

          if(steps > 0) {
            --steps;
          }
        }
      }
    }

    if(this.impacting && this.mode != 4) {
      this.impactSprite.setX(this.shotX);
      this.impactSprite.setY(this.shotY - 16);
      // Damage is tested on frame 3 of the burst. A hit needs the shot's y within 4 pixels of the
      // player's and x strictly between 60 pixels left and 80 pixels right of it; for example,
      // with the player at (100, 200), a shot at (150, 203) hits.
      if(this.impactSprite.getFrame() == 3) {
        this.targetX = GameManager.instance.vehicleScene.playerX;
        this.targetY = GameManager.instance.vehicleScene.playerY;
        if(this.shotY > this.targetY - 5 && this.shotY < this.targetY + 5 && this.shotX > this.targetX - 60 && this.shotX < this.targetX + 80) {
          GameManager.instance.vehicleScene.hit = true;
        }
      }

      this.impactSprite.draw(g);
      this.impactSprite.nextFrame();
      // Clearing retreating here is what lets mode 0 choose another attack.
      if(this.impactSprite.getFrame() == this.impactSprite.getFrameCount() - 1) {
        this.impactSprite.resetAnim(0);
        this.impacting = false;
        this.shooting = false;
        this.retreating = false;
        this.shotPhase = 0;
      }
    }

  }

  private void setBodyAnim(int sequence) {
    // Modes 0 and 1 call this every tick, so the sequence is only set when it differs, leaving a
    // running animation alone.
    if(sequence != this.bodySprite.getSequence()) {
      this.bodySprite.setSequence(sequence);
    }

  }
}
