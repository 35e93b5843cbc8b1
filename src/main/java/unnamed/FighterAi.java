/*
 * Runs a melee boss that walks a tile map, attacks the player and reacts to hits, using fields
 * inherited from GameObject (state, sprite, side, posX and posY, health, the timers). update()
 * first finishes any diagonal slide set in moveDir and otherwise runs the case for the current
 * state. It reads the player from GameManager.instance.gameData.player and the ground from
 * levelScene through sampleTiles(). Side 3 walks right and attacks a player on its right; side 2
 * is the mirror. States 3, 7, 8, 9, 10 and 11 are never assigned here and must be entered from
 * outside. paint() also advances state 10's message box, so that state depends on paint calls.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import J2ME.GameObject;

public final class FighterAi extends GameObject {
    /**
     * Direction of the current diagonal slide: 1 up-right, 2 down-right, 3 down-left, 4 up-left, 0
     * none.
     */
    private int moveDir;
    /**
     * Distance left in the diagonal slide. Each update moves 2 px on both axes and subtracts 2, so
     * 64 takes 32 updates; the check for exactly 0 relies on 64 being even.
     */
    private int moveFrames;
    /**
     * Tile codes filled in by sampleTiles(): left and right are 32 px to either side at foot
     * level, head values are 24 px higher, and center and foot are under the fighter.
     */
    private byte tileLeft;
    private byte tileRight;
    private byte headLeft;
    private byte headRight;
    private byte tileCenter;
    private byte tileFoot;
    private int targetX;
    private int targetY;
    /**
     * 0 allows the long-range combo check in state 1. Starting it sets 1, and each later walking
     * update counts up until it passes 100 and resets to 0, so a long-range combo starts at most
     * once every 100 walking updates.
     */
    private int cooldown;
    private boolean engaged;
    /**
     * Chosen by random(3) before an attack: 0 plays sequence 2 only, 1 plays sequence 3 only, and
     * 2 chains 2, 3 and 4.
     */
    private int attackType;
    /**
     * Counts how many times combo sequence 5 has finished; the fifth finish moves on to sequence
     * 6.
     */
    private int comboHits;
    public int guardHits;
    public int recoverTimer;
    public int recoverStep;
    public int pendingHits;
    public int comboTicks;
    public int hitCount;
    private int messageIndex;
    private int messageSlide;
    private int messageHold;
    private String[] messages;
    /**
     * Damage passed to the player's applyHit(): 58 normally, and below 30% health 40 during the
     * rush window, then 20.
     */
    private int attackPower;
    public boolean alive;
    public int introTimer;
    public int rewardTicks;
    private int blockTimer;
    /**
     * Update count for the stronger low-health attack. It counts down only while health is below
     * 30% and is refilled to 400 by every hit reaction in state 3.
     */
    private int rushTimer;
    public int lastAction;
    private int[] swayTable;
    /**
     * Walking budget in state 1: each 3 px step costs 3, so 201 allows 67 steps before the fighter
     * turns around. Stepping back in state 8 earns 3 per step.
     */
    public int energy;
    public boolean effectActive;

    public FighterAi() {
        this.attackPower = 58;
        this.rushTimer = 400;
        this.energy = 201;
        this.blockTimer = 30;
        this.lastAction = -1;
        this.alive = true;
        new Random();
        this.moveFrames = 64;
        String[] s = new String[2];
        s[0] = "";
        s[1] = "";
        this.messages = s;
        this.messageIndex = -1;
        this.swayTable = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0};
        this.maxHealth = 1200;
        this.health = 1200;
        this.timer = 0;
    }

    public final void update() {
        if (!this.alive) {
            return;
        }

        // Speed of the diagonal slide, in px per axis per update; it must divide moveFrames' reset
        // value of 64.
        int attackSpeed = 2;

        // With maxHealth 1200, the integer threshold is 1200 / 10 * 3 = 360.
        if (this.health < this.maxHealth / 10 * 3) {
            int rush = this.rushTimer;
            if (rush > 0) {
                this.rushTimer = rush - 1;
                this.attackPower = 40;
            } else {
                this.attackPower = 20;
            }
        }

        this.sprite.nextFrame();

        // diagonal slide in moveDir until moveFrames runs out
        if (this.moveDir > 0 && this.health > 0) {
            if (this.moveDir == 1) {
                this.posX += attackSpeed;
                this.posY -= attackSpeed;
                this.moveFrames -= attackSpeed;
            } else if (this.moveDir == 2) {
                this.posX += attackSpeed;
                this.posY += attackSpeed;
                this.moveFrames -= attackSpeed;
            } else if (this.moveDir == 3) {
                this.posX -= attackSpeed;
                this.posY += attackSpeed;
                this.moveFrames -= attackSpeed;
            } else if (this.moveDir == 4) {
                this.posX -= attackSpeed;
                this.posY -= attackSpeed;
                this.moveFrames -= attackSpeed;
            }

            if (this.moveFrames == 0) {
                this.moveDir = 0;
                this.moveFrames = 64;
            }
        } else {
            // A fighter whose health ran out mid-slide drops the slide and skips this update; the
            // state machine resumes on the next one.
            if (this.moveDir > 0 && this.health <= 0) {
                this.moveDir = 0;
                this.moveFrames = 64;
                return;
            }

            switch (this.state) {
                case 0: // idle — pick next action
                    // Every return to idle waits 30 updates on sequence 0 before acting, because
                    // only the attack and walk exits reset timer.
                    if (this.timer < 30) {
                        ++this.timer;
                        this.setAnimation(0);
                        return;
                    }
                    // On the first decision after the wait, half the time the fighter starts a
                    // combo, but only while its sprite x lies between 15 and 225. Either way
                    // engaged is set, so the next update uses the range checks instead.
                    if (!this.engaged) {
                        if (GameManager.instance.gameData.random(100) < 50
                                && this.sprite.getX() > 15 && this.sprite.getX() < 225) {
                            this.state = 12;
                        }
                        this.engaged = true;
                        return;
                    }

                    this.targetX = GameManager.instance.gameData.player.sprite.getX();
                    this.targetY = GameManager.instance.gameData.player.sprite.getY();

                    // In range means the same row (equal sprite y), the player not in state 13,
                    // and the player within 40 px on the side the fighter faces.
                    if (GameManager.instance.gameData.player.state != 13
                            && this.sprite.getY() == this.targetY) {
                        if (this.sprite.getX() > this.targetX - 40 && this.sprite.getX() < this.targetX && this.side == 3
                                || this.sprite.getX() < this.targetX + 40 && this.sprite.getX() > this.targetX && this.side == 2) {
                            this.state = 2;
                            this.attackType = GameManager.instance.gameData.random(3);
                            this.engaged = false;
                            this.timer = 0;
                            return;
                        }
                    }
                    this.state = 1;
                    this.setAnimation(1);
                    this.timer = 0;
                    return;

                case 1: // walking adjustment toward attack range
                    this.sampleTiles();
                    this.targetX = GameManager.instance.gameData.player.sprite.getX();
                    this.targetY = GameManager.instance.gameData.player.sprite.getY();

                    // The long-range check uses 160 px. Two times in three it starts the combo and
                    // the cooldown; otherwise it falls into a normal attack that keeps the
                    // previous attackType.
                    if (this.cooldown == 0 && GameManager.instance.gameData.player.state != 13
                            && this.sprite.getY() == this.targetY) {
                        if (this.sprite.getX() > this.targetX - 160 && this.sprite.getX() < this.targetX && this.side == 3
                                || this.sprite.getX() < this.targetX + 160 && this.sprite.getX() > this.targetX && this.side == 2) {
                            this.state = 2;
                            if (GameManager.instance.gameData.random(3) < 2) {
                                this.state = 12;
                                this.engaged = true;
                                this.cooldown = 1;
                                return;
                            }
                            break;
                        }
                    }

                    if (GameManager.instance.gameData.player.state != 13
                            && this.sprite.getY() == this.targetY) {
                        if (this.sprite.getX() > this.targetX - 40 && this.sprite.getX() < this.targetX && this.side == 3
                                || this.sprite.getX() < this.targetX + 40 && this.sprite.getX() > this.targetX && this.side == 2) {
                            this.state = 2;
                            this.attackType = GameManager.instance.gameData.random(3);
                            return;
                        }
                    }

                    if (this.cooldown > 0) {
                        ++this.cooldown;
                        if (this.cooldown > 100) {
                            this.cooldown = 0;
                        }
                    }

                    // Facing right, foot tile codes 3 or 5 start an up-right slide and 7 or 8 a
                    // down-right one. Otherwise it walks 3 px if energy remains, nothing blocks at
                    // head height and there is ground ahead, and turns around when it cannot.
                    if (this.side == 3) {
                        if (this.tileFoot == 3 || this.tileFoot == 5) {
                            this.moveDir = 1;
                        } else if (this.tileFoot == 7 || this.tileFoot == 8) {
                            this.moveDir = 2;
                        } else if (this.energy > 0 && this.headRight < 1 && this.tileRight > 0) {
                            this.posX += 3;
                            this.energy -= 3;
                        } else {
                            this.flipSide();
                            this.energy = 201;
                            this.setAnimation(1);
                        }
                    }

                    // This check runs after the side-3 block, so a fighter that just turned to
                    // side 2 also makes its first left move in the same update. It reads
                    // tileCenter, where the right-facing branch reads tileFoot.
                    if (this.side == 2) {
                        if (this.tileCenter == 4 || this.tileCenter == 5) {
                            this.moveDir = 3;
                        } else if (this.tileCenter == 6 || this.tileCenter == 8) {
                            this.moveDir = 4;
                        } else if (this.energy > 0 && this.headLeft < 1 && this.tileLeft > 0) {
                            this.posX -= 3;
                            this.energy -= 3;
                        } else {
                            this.flipSide();
                            this.energy = 201;
                            this.setAnimation(1);
                        }
                    }
                    break;

                case 2: // attack animation
                    // Picks the opening sequence from attackType only when no attack sequence is
                    // running, so the chained sequences 3 and 4 are not reset.
                    if (this.sprite.getSequence() != 2 && this.sprite.getSequence() != 3 && this.sprite.getSequence() != 4) {
                        if (this.attackType == 1) {
                            this.setAnimation(3);
                        } else {
                            this.setAnimation(2);
                        }
                    }

                    this.targetX = GameManager.instance.gameData.player.sprite.getX();
                    this.targetY = GameManager.instance.gameData.player.sprite.getY();

                    // Damage lands only on one frame of each sequence (frame 2 of sequence 2,
                    // frame 5 of sequence 3, frame 6 of sequence 4), and only while the player is
                    // within 40 px in front on the same row.
                    if (this.sprite.getY() == this.targetY
                            && (this.sprite.getX() > this.targetX - 40 && this.sprite.getX() < this.targetX && this.side == 3
                            || this.sprite.getX() < this.targetX + 40 && this.sprite.getX() > this.targetX && this.side == 2)
                            && (this.sprite.getSequence() == 2 && this.sprite.getFrame() == 2
                            || this.sprite.getSequence() == 3 && this.sprite.getFrame() == 5
                            || this.sprite.getSequence() == 4 && this.sprite.getFrame() == 6)) {
                        // A player facing the same way as the fighter has its back to it, so it is
                        // turned to face the attack before the hit is applied.
                        if (this.side == 3 && GameManager.instance.gameData.player.side == 3
                                || this.side == 2 && GameManager.instance.gameData.player.side == 2) {
                            GameManager.instance.gameData.player.flipSide();
                        }
                        GameManager.instance.gameData.player.applyHit(this.attackPower);

                        // Only the last blow of the three-step chain puts the player into state 14
                        // and clears its combo counters, and only while the player is not locked.
                        if (this.sprite.getSequence() == 4 && !GameManager.instance.gameData.player.locked) {
                            GameManager.instance.gameData.player.state = 14;
                            GameManager.instance.gameData.player.comboCount = 0;
                            GameManager.instance.gameData.player.comboStep = 0;
                        }
                    }

                    // At each sequence's last frame, attackType 2 moves on to the next sequence in
                    // the chain; any other type, or the end of sequence 4, returns to idle.
                    if (this.sprite.getFrame() == this.sprite.getFrameCount() - 1) {
                        if (this.sprite.getSequence() == 2) {
                            if (this.attackType == 2) {
                                this.setAnimation(3);
                                return;
                            }
                            this.state = 0;
                            this.setAnimation(0);
                            return;
                        }
                        if (this.sprite.getSequence() == 3) {
                            if (this.attackType == 2) {
                                this.setAnimation(4);
                                return;
                            }
                            this.state = 0;
                            this.setAnimation(0);
                            return;
                        }
                        if (this.sprite.getSequence() == 4) {
                            this.state = 0;
                            this.setAnimation(0);
                            return;
                        }
                    }
                    break;

                case 3: // hit
                    // Runs every update of the hit animation, so the hit mark, the rush refill and
                    // the engaged reset repeat until sequence 9 ends.
                    this.pendingHits = 0;
                    GameManager.instance.gameData.markShown = true;
                    this.effectActive = true;
                    this.engaged = false;
                    this.rushTimer = 400;
                    this.timer = 0;
                    this.setAnimation(9);
                    if (this.sprite.getFrame() >= this.sprite.getFrameCount() - 1) {
                        if (this.health > 0) {
                            this.state = 0;
                            return;
                        }
                        // At 0 health or below, the knockback starts with introTimer 50 and
                        // recoverStep 5: ten updates of 5 px slides.
                        this.state = 4;
                        this.introTimer = 50;
                        this.recoverStep = 5;
                        return;
                    }
                    break;

                case 4: // knocked back
                    this.sampleTiles();
                    // The hit mark is raised only on the first knockback update, before sequence
                    // 10 is selected.
                    if (this.sprite.getSequence() != 10) {
                        GameManager.instance.gameData.markShown = true;
                        this.effectActive = true;
                    }
                    this.timer = 0;
                    this.setAnimation(10);
                    if (this.introTimer > 0) {
                        this.introTimer -= this.recoverStep;
                        // The fighter is pushed backward, away from its facing side, and only
                        // across open head space onto tile code 1. The map-edge tests keep it 32
                        // px inside the level or its sprite inside screen x 32 to 208.
                        if (this.headRight < 1 && this.headLeft < 1) {
                            if (this.side == 2 && this.tileRight == 1) {
                                if (this.sprite.getX() < 208 || this.posX < PlayScreen.mapWidth - 32) {
                                    this.posX += this.recoverStep;
                                }
                            } else if (this.side == 3 && this.tileLeft == 1
                                    && (this.sprite.getX() > 32 || this.posX > 32)) {
                                this.posX -= this.recoverStep;
                            }
                        }
                    } else if (this.side == 3 && this.tileLeft == 0 && this.posX > 32) {
                        this.posX -= 8;
                        this.posY += 8;
                        if (this.tileLeft > 0) {
                            this.state = 5;
                        }
                    } else if (this.side == 2 && this.tileRight == 0 && this.posX < PlayScreen.mapWidth - 32) {
                        this.posX += 8;
                        this.posY += 8;
                        if (this.tileRight > 0) {
                            this.state = 5;
                        }
                    } else {
                        this.introTimer = 0;
                        this.recoverStep = 0;
                        this.state = 5;
                    }
                    this.lastAction = -1;
                    return;

                case 5: // land and get up
                    this.sampleTiles();
                    // Sequence 11 is the fall and sequence 12 the ground pose; the first update
                    // only selects 11.
                    if (this.sprite.getSequence() != 11 && this.sprite.getSequence() != 12) {
                        this.setAnimation(11);
                        return;
                    }
                    if (this.sprite.getSequence() == 11) {
                        if (this.sprite.getFrame() == this.sprite.getFrameCount() - 1) {
                            this.setAnimation(12);
                            // A fatal fall sets UiMetrics.frameMillis to 40 at the moment the
                            // ground pose starts.
                            if (this.health <= 0) {
                                UiMetrics.frameMillis = 40;
                                return;
                            }
                        }
                        break;
                    }
                    if (this.sprite.getSequence() == 12) {
                        // Holds the ground pose while stateTimer counts to 15. On the next update
                        // it stands back up, or, with no health left, moves to the defeated state
                        // and bumps the player's deathCount.
                        if (this.stateTimer < 15) {
                            ++this.stateTimer;
                            return;
                        }
                        this.stateTimer = 0;
                        if (this.health > 0) {
                            this.state = 0;
                            return;
                        }
                        this.state = 6;
                        GameManager.instance.gameData.player.deathCount++;
                        return;
                    }
                    break;

                case 6: // defeated
                    this.setAnimation(12);
                    // animTimer 0 marks the first defeated update: the effect and screen shake
                    // fire once, and setting 1 prevents a repeat. animTimer must be 0 on entry for
                    // this to happen.
                    if (this.animTimer == 0) {
                        GameManager.instance.gameData.spawnEffect(1, this.posX, this.posY, 50);
                        GameManager.instance.gameData.shakeActive = true;
                        this.animTimer = 1;
                    }
                    // Counts up to 250 updates, but stops counting while sceneBusy is set or at
                    // story step 6.
                    if (this.animTimer >= 250 || GameManager.instance.gameData.sceneBusy
                            || GameManager.instance.gameData.storyStep == 6) {
                        break;
                    }
                    ++this.animTimer;
                    return;

                case 7: // opening scene, then engage
                    // cutsceneStarted guards the scene switch so it happens only once, even though
                    // this state runs for 140 more updates.
                    if (!GameManager.instance.gameData.cutsceneStarted) {
                        GameManager.instance.gameData.cutsceneStarted = true;
                        GameManager.instance.gameData.sceneBusy = true;
                        GameManager.instance.gameData.nextScene = 7;
                        TerrainMap levelMap = GameManager.instance.levelScene;
                        levelMap.state = 2;
                    }
                    // Lies in sequence 11 for 140 updates, then attacks if the player is already
                    // in range or otherwise starts walking.
                    if (this.timer < 140) {
                        ++this.timer;
                        this.setAnimation(11);
                        return;
                    }
                    this.targetX = GameManager.instance.gameData.player.sprite.getX();
                    this.targetY = GameManager.instance.gameData.player.sprite.getY();

                    if (GameManager.instance.gameData.player.state != 13
                            && this.sprite.getY() == this.targetY) {
                        if (this.sprite.getX() > this.targetX - 40 && this.sprite.getX() < this.targetX && this.side == 3
                                || this.sprite.getX() < this.targetX + 40 && this.sprite.getX() > this.targetX && this.side == 2) {
                            this.state = 2;
                        } else {
                            this.state = 1;
                            this.setAnimation(1);
                        }
                    } else {
                        this.state = 1;
                        this.setAnimation(1);
                    }
                    this.timer = 0;
                    this.lastAction = -1;
                    return;

                case 8: // step back
                    this.sampleTiles();
                    this.targetX = GameManager.instance.gameData.player.sprite.getX();
                    this.targetY = GameManager.instance.gameData.player.sprite.getY();

                    // Backs away 3 px per update, with side 2 moving right and side 3 moving left,
                    // while head space is clear and there is ground on both sides. blockTimer 30
                    // allows 10 steps and is refilled for the next step-back.
                    if (this.blockTimer > 0 && this.headRight < 1 && this.headLeft < 1
                            && this.tileLeft > 0 && this.tileRight > 0) {
                        if (this.side == 2) {
                            this.posX += 3;
                        } else if (this.side == 3) {
                            this.posX -= 3;
                        }
                        this.energy += 3;
                        this.blockTimer -= 3;
                        return;
                    }

                    this.state = 0;
                    this.blockTimer = 30;
                    this.setAnimation(0);
                    return;

                case 9: // reward
                    // Waits 60 updates, then hands over to the defeated state with deathState 1
                    // and shows the reward.
                    if (this.rewardTicks < 60) {
                        ++this.rewardTicks;
                        return;
                    }
                    this.state = 6;
                    this.deathState = 1;
                    GameManager.instance.gameData.showReward = true;
                    // Scores from one random(100) roll: below 60 gives 200, 60 to 89 gives 500,
                    // and anything higher gives no score.
                    int roll = GameManager.instance.gameData.random(100);
                    if (roll < 60) {
                        GameManager.instance.gameData.itemMessage = "";
                        GameManager.instance.gameData.player.score += 200;
                        return;
                    }
                    if (roll < 90) {
                        GameManager.instance.gameData.itemMessage = "";
                        GameManager.instance.gameData.player.score += 500;
                        return;
                    }
                    GameManager.instance.gameData.itemMessage = "";
                    return;

                case 11: // lunge
                    this.sampleTiles();
                    // pendingHits 1 and the hit mark are set on every lunge update. Moving 4 px
                    // forward uses the same head, ground and map-edge tests as the knockback.
                    this.pendingHits = 1;
                    this.setAnimation(8);
                    GameManager.instance.gameData.markShown = true;
                    this.effectActive = true;
                    if (this.side == 2 && this.headRight < 1 && this.tileRight > 0) {
                        if (this.sprite.getX() < 208 || this.posX < PlayScreen.mapWidth - 32) {
                            this.posX += 4;
                        }
                    } else if (this.side == 3 && this.headLeft < 1 && this.tileLeft > 0
                            && (this.sprite.getX() > 32 || this.posX > 32)) {
                        this.posX -= 4;
                    }
                    if (this.sprite.getFrame() >= this.sprite.getFrameCount() - 1) {
                        // When the lunge animation ends, two times in three the fighter goes idle;
                        // otherwise it attacks with the attackType left from before.
                        if (GameManager.instance.gameData.random(3) < 2) {
                            this.state = 0;
                            return;
                        }
                        this.state = 2;
                        return;
                    }
                    break;

                case 12: // combo attack chain
                    this.sampleTiles();
                    if (this.sprite.getSequence() != 5 && this.sprite.getSequence() != 6 && this.sprite.getSequence() != 7) {
                        this.setAnimation(5);
                    }

                    this.targetX = GameManager.instance.gameData.player.sprite.getX();
                    this.targetY = GameManager.instance.gameData.player.sprite.getY();

                    // During the combo's sequences 6 and 7 the reach is 60 px. The player's state
                    // 14 test keeps one charge from hitting it again until the player leaves that
                    // state.
                    if (this.sprite.getY() == this.targetY
                            && (this.sprite.getX() > this.targetX - 60 && this.sprite.getX() < this.targetX && this.side == 3
                            || this.sprite.getX() < this.targetX + 60 && this.sprite.getX() > this.targetX && this.side == 2)
                            && (this.sprite.getSequence() == 7 || this.sprite.getSequence() == 6)
                            && GameManager.instance.gameData.player.state != 14) {
                        if (this.side == 3 && GameManager.instance.gameData.player.side == 3
                                || this.side == 2 && GameManager.instance.gameData.player.side == 2) {
                            GameManager.instance.gameData.player.flipSide();
                        }
                        GameManager.instance.gameData.player.applyHit(this.attackPower);
                        GameManager.instance.gameData.player.state = 14;
                        GameManager.instance.gameData.player.comboCount = 0;
                        GameManager.instance.gameData.player.comboStep = 0;
                    }

                    // Sequence 5 is counted by comboHits. Its first four finishes only increment
                    // the count, its fifth switches to 6 and clears the count, and 6 then switches
                    // to 7.
                    if (this.sprite.getFrame() == this.sprite.getFrameCount() - 1) {
                        if (this.sprite.getSequence() == 5 && this.comboHits < 4) {
                            ++this.comboHits;
                        } else if (this.sprite.getSequence() == 5) {
                            this.setAnimation(6);
                            this.comboHits = 0;
                        } else if (this.sprite.getSequence() == 6) {
                            this.setAnimation(7);
                        }
                    }

                    if (this.sprite.getSequence() != 6 && this.sprite.getSequence() != 7) {
                        break;
                    }

                    // In sequences 6 and 7 the fighter charges 6 px per update toward its facing
                    // side. It only stops on a blocking head tile, missing ground, or a sprite x
                    // outside 15 to 225, so sequence 7 can run past its last frame.
                    if (this.side == 2) {
                        this.posX -= 6;
                        if (this.headLeft != 1 && this.tileLeft != 0 && this.sprite.getX() >= 15) {
                            break;
                        }
                        this.state = 0;
                        this.engaged = false;
                        this.setAnimation(0);
                        return;
                    }
                    if (this.side == 3) {
                        this.posX += 6;
                        if (this.headRight != 1 && this.tileRight != 0 && this.sprite.getX() <= 225) {
                            break;
                        }
                        this.state = 0;
                        this.engaged = false;
                        this.setAnimation(0);
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Only lowers health; the hit reaction, knockdown and death all follow from the state machine
     * reading health later.
     */
    public final void damage(int amount) {
        this.health -= amount;
    }

    /**
     * Applies the mirror transform to every sequence in turn because setTransform acts on the
     * current one. This loop leaves the last sequence selected, so callers re-select an animation
     * afterwards, as state 1 does.
     */
    public final void flipSide() {
        int i;
        if (this.side == 2) {
            this.side = 3;
            for (i = 0; i < this.sprite.getSequenceCount(); ++i) {
                this.sprite.setSequence(i);
                this.sprite.setTransform(0);
            }
        } else {
            this.side = 2;
            for (i = 0; i < this.sprite.getSequenceCount(); ++i) {
                this.sprite.setSequence(i);
                this.sprite.setTransform(2);
            }
        }
    }

    public final void setAnimation(int seqIndex) {
        if (seqIndex != this.sprite.getSequence()) {
            this.sprite.setSequence(seqIndex);
        }
    }

    private void sampleTiles() {
        // Without a level scene the tile fields keep their last values.
        if (GameManager.instance.levelScene != null) {
            this.tileLeft = GameManager.instance.levelScene.tileAt(this.posX - 32, this.posY);
            this.tileRight = GameManager.instance.levelScene.tileAt(this.posX + 32, this.posY);
            this.tileCenter = GameManager.instance.levelScene.tileAt(this.posX, this.posY);
            this.tileFoot = GameManager.instance.levelScene.tileAt(this.posX, this.posY);
            this.headLeft = GameManager.instance.levelScene.tileAt(this.posX - 32, this.posY - 24);
            this.headRight = GameManager.instance.levelScene.tileAt(this.posX + 32, this.posY - 24);
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        // The box grows 4 px per paint from zero half-width until it reaches half the text width.
        // The text appears once it is that wide, holds for 99 more paints, then shrinks and
        // returns the fighter to state 0.
        if (this.state == 10 && this.messageIndex > -1) {
            g.setColor(16777215);
            // White border 2 px outside and a black fill 1 px outside the text area, both centred
            // on offsetX, with width twice messageSlide.
            g.fillRect(offsetX - this.messageSlide - 2, offsetY - 2, (this.messageSlide << 1) + 4, UiMetrics.fontHeight + 4);
            g.setColor(0);
            g.fillRect(offsetX - this.messageSlide - 1, offsetY - 1, (this.messageSlide << 1) + 2, UiMetrics.fontHeight + 2);
            g.setColor(16777215);
            if (this.messageSlide >= UiMetrics.font.stringWidth(this.messages[this.messageIndex]) / 2) {
                // Anchor 17 is HCENTER | TOP, so offsetX is the centre of the text.
                g.drawString(this.messages[this.messageIndex], offsetX, offsetY, 17);
            }
            if (this.messageHold == 0) {
                if (this.messageSlide < UiMetrics.font.stringWidth(this.messages[this.messageIndex]) / 2) {
                    this.messageSlide += 4;
                } else {
                    this.messageHold = 1;
                }
            } else if (this.messageHold < 100) {
                ++this.messageHold;
            } else if (this.messageSlide > 0) {
                this.messageSlide -= 4;
                if (this.messageSlide <= 0) {
                    this.messageIndex = -1;
                    this.messageSlide = 0;
                    this.messageHold = 0;
                    this.state = 0;
                }
            }
        }
    }
}
