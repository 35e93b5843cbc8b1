/*
 * Runs one enemy in the vehicle scene. It enters from the right, lines up vertically with the
 * player, fires a missile leftward, and backs off to the right after each hit. update() steps a
 * state machine held in mode: 0 idle, 1 move, 2 attack, 3 hit, 4 dying, 5 back off. It reads the
 * player's position from GameManager.instance.vehicleScene. render() draws the body but also moves
 * the missile, tests it against the player and plays the explosions, so update and render share
 * the missile flags and coordinates. bodySprite, swingSprite and projectileSprite must be assigned
 * before either method runs. Mode 3 is never set in this class, so hits must be reported by
 * setting it from outside.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class EnemyAi {
    public AnimatedSprite bodySprite;
    public AnimatedSprite swingSprite;
    public AnimatedSprite projectileSprite;
    /**
     * Scene coordinates of the body; render adds the caller's offsets only when drawing the body
     * and the death explosion.
     */
    public int posX;
    public int posY;
    /**
     * Hits the enemy can absorb. Each new hit reaction in mode 3 spends one, and a hit that
     * arrives at 0 starts the death explosion, so starting from 20 the 21st hit is fatal.
     */
    public int ammo;
    public int mode;
    /**
     * In mode 1 while still entering (posX above 240), 0, 1 and 2 pick the lanes at posY 256, 288
     * and 320. After entry, 0 steps down and 1 steps up toward the player. In mode 3, 2 and 3 are
     * the up and down dodges. -1 means no step is pending.
     */
    public int subState;
    /**
     * True while the explosion sprite plays, either at the missile's impact point or, in mode 4,
     * over the body.
     */
    private boolean projectileActive;
    /**
     * True while the missile is in flight. An attack only launches when this and projectileActive
     * are both false, so at most one missile exists at a time.
     */
    private boolean swinging;
    private boolean effectActive;
    /**
     * The player's position as copied by the last update(); render() tests missile hits against
     * these copies.
     */
    private int targetY;
    private int targetX;
    public int timer;
    private int[] swayTable;
    private boolean active;
    /**
     * Set to 1 by render() when the death explosion reaches its last frame; any non-zero value
     * stops all drawing.
     */
    public int finished;
    /**
     * Missile position, set at launch from posX and posY and then moved only by render().
     */
    private int swingX;
    private int swingY;

    public EnemyAi() {
        this.subState = -1;
        this.active = true;
        new Random();
        this.swayTable = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0};
        this.ammo = 20;
        this.timer = 0;
    }

    public final void update() {
        if (!this.active) {
            return;
        }

        // The explosion frame is advanced here but checked for its last frame in render(), so both
        // methods must keep being called together.
        this.bodySprite.nextFrame();
        if (this.projectileActive) {
            this.projectileSprite.nextFrame();
        }

        switch (this.mode) {
            case 0: // idle
                this.targetY = GameManager.instance.vehicleScene.playerY;
                this.targetX = GameManager.instance.vehicleScene.playerX;

                // Before storyStep 90 the idle sequence is 4. Leaving idle needs sequence 0, so
                // the enemy stays put until the story reaches that step.
                if (GameManager.instance.gameData.storyStep < 90) {
                    this.setAnimation(4);
                } else if (this.bodySprite.getSequence() == 6 || this.bodySprite.getSequence() == 5) {
                    // Sequences 5 and 6, left over from a hit or an attack, first play sequence 7
                    // to its last frame before the plain idle sequence 0 takes over.
                    this.setAnimation(7);
                } else if (this.bodySprite.getSequence() == 7 && this.bodySprite.getFrame() >= this.bodySprite.getFrameCount() - 1) {
                    this.setAnimation(0);
                } else if (this.bodySprite.getSequence() != 7) {
                    this.setAnimation(0);
                }

                // Waits while timer counts 0 and 1, so at least two idle updates pass on sequence
                // 0 before the enemy moves again.
                if (this.bodySprite.getSequence() == 0 && this.timer < 2) {
                    ++this.timer;
                    return;
                }
                // The enemy only advances while the player still has health; the random(3) result
                // becomes the entry lane in subState.
                if (this.bodySprite.getSequence() == 0 && GameManager.instance.gameData.player.health > 0) {
                    this.mode = 1;
                    this.subState = GameManager.instance.gameData.random(3);
                    this.timer = 0;
                    return;
                }
                return;

            case 1: // move to position
                this.targetY = GameManager.instance.vehicleScene.playerY;
                this.targetX = GameManager.instance.vehicleScene.playerX;

                // Entry phase: the enemy slides left 4 px per update until posX is at most 240,
                // while drifting 4 px per update toward its chosen lane.
                if (this.posX > 240) {
                    this.posX -= 4;

                    if (this.subState == 0) {
                        if (this.posY > 256) {
                            this.posY -= 4;
                            if (this.posY <= 256) {
                                this.subState = -1;
                            }
                        } else {
                            this.subState = -1;
                        }
                    } else if (this.subState == 1) {
                        // For lane 1 both the downward and upward checks run in the same update,
                        // so 288 is approached from either side.
                        if (this.posY > 288) {
                            this.posY -= 4;
                            if (this.posY <= 288) {
                                this.subState = -1;
                            }
                        } else if (this.posY == 288) {
                            this.subState = -1;
                        }
                        if (this.posY < 288) {
                            this.posY += 4;
                            if (this.posY >= 288) {
                                this.subState = -1;
                            }
                        } else if (this.posY == 288) {
                            this.subState = -1;
                        }
                    } else if (this.subState == 2) {
                        if (this.posY < 320) {
                            this.posY += 4;
                            if (this.posY >= 320) {
                                this.subState = -1;
                            }
                        } else {
                            this.subState = -1;
                        }
                    }
                } else {
                    // Once the enemy is in place, the vehicle scene's movement is unlocked again;
                    // mode 5 locks it while the enemy retreats.
                    GameManager.instance.vehicleScene.movementLocked = false;

                    // Attack when posY is within 10 px of the player and posX is more than 60 px
                    // right of the player's left limit, and no missile or explosion is running.
                    // Otherwise choose a step toward the player's row.
                    if (this.posY <= this.targetY + 10 && this.posY >= this.targetY - 10
                            && this.posX > this.targetX - 60
                            && !this.swinging && !this.projectileActive) {
                        this.mode = 2;
                    } else if (this.posY < this.targetY) {
                        this.subState = 0;
                    } else if (this.posY > this.targetY) {
                        this.subState = 1;
                    }
                }

                // Steps 4 px per update toward targetY. Reaching or passing it returns to idle,
                // which re-enters mode 1 and re-checks alignment. Example: posY 280 and targetY
                // 292 take 284, 288, 292, then idle.
                if (this.posX <= 240 && this.mode == 1) {
                    if (this.subState == 0) {
                        this.setAnimation(1);
                        this.posY += 4;
                        if (this.posY >= this.targetY) {
                            this.mode = 0;
                            this.subState = -1;
                        }
                    } else if (this.subState == 1) {
                        this.setAnimation(2);
                        this.posY -= 4;
                        if (this.posY <= this.targetY) {
                            this.mode = 0;
                            this.subState = -1;
                        }
                    }
                }
                return;

            case 2: // missile attack
                this.targetY = GameManager.instance.vehicleScene.playerY;
                this.targetX = GameManager.instance.vehicleScene.playerX;

                // Sequence 6 is the attack's closing animation; once it starts it is not replaced
                // by sequence 3.
                if (this.bodySprite.getSequence() != 6) {
                    this.setAnimation(3);
                }

                // The missile is released on frame 3 of the attack animation, 80 px left of and 70
                // px above the body, so swingY + 70 equals posY at launch.
                if (!this.swinging && !this.projectileActive && this.bodySprite.getFrame() == 3) {
                    this.swinging = true;
                    this.swingX = this.posX - 80;
                    this.swingY = this.posY - 70;
                }

                if (this.bodySprite.getSequence() == 3 && this.bodySprite.getFrame() == this.bodySprite.getFrameCount() - 1) {
                    this.setAnimation(6);
                    return;
                }
                // After sequence 3 ends, sequence 6 plays once; its last frame returns to idle,
                // and idle then plays sequence 7 before going back to 0.
                if (this.bodySprite.getSequence() == 6 && this.bodySprite.getFrame() == this.bodySprite.getFrameCount() - 1) {
                    this.setAnimation(6);
                    this.mode = 0;
                    return;
                }
                return;

            case 3: // hit: step aside, or die once ammo is used up
                this.setAnimation(5);
                if (this.ammo > 0) {
                    // subState -1 marks the first update of a new hit. The hit mark is shown and
                    // one ammo is spent once per hit, not once per update.
                    if (this.subState == -1) {
                        GameManager.instance.gameData.markShown = true;
                        this.effectActive = true;
                        // Dodges away from the middle lane. Example: posY 300 moves up to 296,
                        // 292, 288 and stops there, because 288 is a multiple of 32. Starting
                        // exactly on 288 moves up past it to 256.
                        if (this.posY >= 288) {
                            this.subState = 2;
                        } else if (this.posY < 288) {
                            this.subState = 3;
                        }
                        --this.ammo;
                    }

                    if (this.subState == 2) {
                        this.posY -= 4;
                        if (this.posY % 32 == 0) {
                            this.mode = 5;
                            this.subState = -1;
                        }
                    } else if (this.subState == 3) {
                        this.posY += 4;
                        if (this.posY % 32 == 0) {
                            this.mode = 5;
                            this.subState = -1;
                        }
                    }
                } else {
                    // Out of ammo: mode 4 has no case in update(), so the enemy freezes while
                    // render() plays the explosion over the body and then sets finished.
                    GameManager.instance.gameData.player.deathCount++;
                    this.mode = 4;
                    this.projectileActive = true;
                    this.projectileSprite.resetAnim(0);
                }
                return;

            case 5: // back off, then return to idle
                // Turns a leftover hit or attack sequence into 7, then into 0 once 7 reaches its
                // last frame.
                if (this.bodySprite.getSequence() != 6 && this.bodySprite.getSequence() != 5) {
                    if (this.bodySprite.getSequence() == 7 && this.bodySprite.getFrame() >= this.bodySprite.getFrameCount() - 1) {
                        this.setAnimation(0);
                    }
                } else {
                    this.setAnimation(7);
                }

                GameManager.instance.vehicleScene.movementLocked = true;
                // Moves right 4 px per update to x 368, then idles. The next mode 1 runs the entry
                // slide back to 240.
                if (this.posX < 368) {
                    this.posX += 4;
                } else {
                    this.mode = 0;
                }
                return;

            default:
                return;
        }
    }

    public final void render(Graphics g, int offsetX, int offsetY) {
        if (this.finished == 0) {
            this.bodySprite.setX(this.posX + offsetX);
            this.bodySprite.setY(this.posY + offsetY);
            this.bodySprite.draw(g);

            // render the missile
            if (this.swinging) {
                this.swingSprite.setSequence(0);
                this.swingSprite.setX(this.swingX);
                this.swingSprite.setY(this.swingY);
                this.swingSprite.draw(g);
                this.swingSprite.nextFrame();

                if (this.swingX > -10) {
                    this.swingX -= 10;

                    // Hit when the missile's launch row (swingY + 70) is within 10 px of the
                    // player's y and the missile has passed the player's x plus 20. The explosion
                    // then starts at the missile's position.
                    if (this.swingY + 70 >= this.targetY - 10 && this.swingY + 70 <= this.targetY + 10
                            && this.swingX < this.targetX + 20) {
                        GameManager.instance.vehicleScene.hit = true;
                        this.swinging = false;
                        this.projectileActive = true;
                        this.projectileSprite.resetAnim(0);

                        // A hit at story step 110 advances the story to 111.
                        if (GameManager.instance.gameData.storyStep == 110) {
                            GameManager.instance.gameData.storyStep = 111;
                        }
                    }
                } else {
                    // A missile that passes x -10 without hitting is dropped, and any explosion
                    // flag is cleared with it.
                    this.swinging = false;
                    this.projectileActive = false;
                }
            }

            // render effect
            if (this.effectActive) {
                // The hit mark is drawn up and left of the body, and keeps drawing until
                // gameData.markShown becomes false.
                GameManager.instance.gameData.drawHitMark(g, this.bodySprite.getX() - 30, this.bodySprite.getY() - 33, 0);
                if (!GameManager.instance.gameData.markShown) {
                    this.effectActive = false;
                }
            }

            // render the explosion
            if (this.mode != 4 && this.projectileActive) {
                this.projectileSprite.setX(this.swingX);
                this.projectileSprite.setY(this.swingY);
                this.projectileSprite.draw(g);
                if (this.projectileSprite.getFrame() == this.projectileSprite.getFrameCount() - 1) {
                    this.projectileActive = false;
                    return;
                }
            } else if (this.mode == 4 && this.projectileActive) {
                // Death explosion drawn 20 px above the body with the scene offsets; its last
                // frame sets finished, which hides the enemy for good.
                this.projectileSprite.setX(this.posX + offsetX);
                this.projectileSprite.setY(this.posY - 20 + offsetY);
                this.projectileSprite.draw(g);
                if (this.projectileSprite.getFrame() == this.projectileSprite.getFrameCount() - 1) {
                    this.projectileActive = false;
                    this.finished = 1;
                }
            }
        }
    }

    /**
     * Only calls setSequence when the index changes, so update() can request the same animation
     * every tick without re-selecting it.
     */
    private void setAnimation(int seqIndex) {
        if (seqIndex != this.bodySprite.getSequence()) {
            this.bodySprite.setSequence(seqIndex);
        }
    }
}
