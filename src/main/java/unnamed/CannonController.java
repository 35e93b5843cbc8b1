/*
 * An enemy with 900 health, run by a per-frame `update` state machine keyed on the inherited
 * `state` field. Diagonal terrain moves preempt the state machine. Walking reads nearby tiles
 * through `sampleTerrain`, and melee hits damage the player directly. State 11 calls `shoot` to
 * place three bullets, and `paintBullets` then moves them and tests hits against the hero position
 * that `update` last stored. State 10 is handled only by `paintMessage`, which grows a text box,
 * holds it, shrinks it, and then returns the enemy to state 0.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.GameObject;

/**
 * 敌人，初始生命值 900。
 * 状态：0 等待后判断玩家位置、1 移动、2 近身攻击、3 播放动画 5/6、4 后移、5 倒地动画、
 * 6 死亡、7 特殊动作、8 反向移动、9 随机奖励、10 显示文字、11 发射子弹。
 */
public final class CannonController extends GameObject {
    /**
     * Walking allowance in pixels: each 4-pixel step in state 1 takes 4, so with `reach` at 0 the
     * enemy takes 50 steps before it turns. Every turn resets it to 200.
     */
    private int moveBudget = 200;
    /**
     * Back-off distance for state 8: 4 per frame, so 20 frames, then it is reset to 80.
     */
    private int surroundTimer = 80;
    /**
     * Extra walking allowance of 80, set when the enemy faces the player within 120 pixels. Only a
     * turn clears it, so ordinary patrol keeps the bonus until then.
     */
    private int reach = 0;
    /**
     * Used only at or below a tenth of max health: each finished melee attack takes one. At 0 the
     * enemy switches to state 8 and the count goes back to 3.
     */
    private int shotsLeft = 3;
    /**
     * Frames of 40 damage after health drops below 30%; when it runs out, damage falls to 20.
     * State 3 refills it to 400.
     */
    private int boostTimer = 400;
    /**
     * Damage passed to the player's `applyHit` by both melee and bullets.
     */
    private int damage = 58;
    /**
     * State 4 subtracts `knockbackStep` from this each frame until it is no longer positive.
     */
    public int knockbackDistance;
    public int knockbackStep;
    public int auxValue;
    public int extraValue;
    public int spareValue;
    public int storedValue;
    /**
     * Set to 0..2 when state 5 chooses state 7, and reset to -1 by states 4 and 7.
     */
    public int offeredItem = -1;
    public boolean hitFlash;
    public boolean enraged;
    public int waitTicks;
    /**
     * -1 means state 3 has not yet picked animation 5 or 6; it goes back to -1 when that animation
     * ends.
     */
    private int summonVariant = -1;
    /**
     * 1 to 4 selects a diagonal direction: 1 up-right, 2 down-right, 3 down-left, 4 up-left. While
     * it is non-zero, `update` skips the state machine.
     */
    private int cellId;
    private int chargingFlag;
    private int attackType;
    public boolean active = true;
    private int heroX;
    private int heroY;
    /**
     * Pixels left in the current diagonal move: 64 at 2 per frame gives 32 frames.
     */
    private int diagonalSteps;
    /**
     * Horizontal creep on tiles 7 and 8, in steps of 2; at 20 a down-right diagonal starts.
     */
    private int climbProgress;
    /**
     * Tile codes filled in by `sampleTerrain`; a value of 0 in the floor fields is treated as no
     * floor.
     */
    private byte leftFloor;
    private byte rightFloor;
    private byte leftHeadTile;
    private byte rightHeadTile;
    private byte bodyTile;
    private byte footTile;
    private String[] messages;
    private int messageIndex;
    private int messageHalfWidth;
    private int messageTimer;
    private int[] bounceOffsets;
    private Image bulletImage;
    private int bulletDirection;
    private int[] bulletX;
    private int[] bulletY;
    private boolean bulletsActive;

    public CannonController() {
        new Random();
        diagonalSteps = 64;
        messages = new String[]{"", ""};
        messageIndex = -1;
        bounceOffsets = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0};
        bulletX = new int[3];
        bulletY = new int[3];
        health = 900;
        maxHealth = 900;
        timer = 0;
    }

    /**
     * Runs once per frame. Low-health damage comes first, then a pending diagonal move, and only
     * then the state switch.
     */
    public final void update(int dt) {
        if (!active) return;
        // Integer division comes first: with 900 max health the threshold is 900/10*3 = 270.
        if (health < (maxHealth / 10) * 3) {
            if (boostTimer > 0) { boostTimer--; damage = 40; }
            else damage = 20;
        }
        sprite.nextFrame();
        indicator.nextFrame();
        // A diagonal move returns early every frame. When it ends, step count and climb are reset
        // so the next tile check starts fresh.
        if (cellId > 0) {
            // 沿对角线移动，直到步数用完
            if (cellId == 1) { posX += 2; posY -= 2; diagonalSteps -= 2; }
            else if (cellId == 2) { posX += 2; posY += 2; diagonalSteps -= 2; }
            else if (cellId == 3) { posX -= 2; posY += 2; diagonalSteps -= 2; }
            else if (cellId == 4) { posX -= 2; posY -= 2; diagonalSteps -= 2; }
            if (diagonalSteps == 0) { cellId = 0; diagonalSteps = 64; climbProgress = 0; return; }
            return;
        }
        switch (state) {
            case 0: {
                // 等待 30 帧，然后按玩家位置转身、攻击或开始移动
                if (timer < 30) { timer++; setAnimation(0); break; }
                // The hero's position is cached in fields, because `paintBullets` also uses it for
                // hit tests.
                heroX = GameManager.instance.gameData.player.sprite.getX();
                heroY = GameManager.instance.gameData.player.sprite.getY();
                // Side 3 walks right and side 2 walks left. If the player is within 80 pixels
                // behind the enemy on the same row, the enemy turns to face them. A player in
                // state 13 is ignored.
                if (GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && sprite.getX() > heroX - 80 && sprite.getX() < heroX && side == 2) {
                    switchSide(); setAnimation(0); }
                if (GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && sprite.getX() < heroX + 80 && sprite.getX() > heroX && side == 3) {
                    switchSide(); setAnimation(0); }
                // Attack only when the rows match exactly, the player is within 40 pixels, and the
                // enemy faces them. Attack type 0 plays animation 2; any other value plays
                // animation 4.
                if (GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && ((sprite.getX() > heroX - 40 && sprite.getX() < heroX && side == 3) || (sprite.getX() < heroX + 40 && sprite.getX() > heroX && side == 2))) {
                    attackType = GameManager.instance.gameData.random(2);
                    state = 2;
                } else {
                    state = 1; setAnimation(1);
                }
                // Resetting the timer makes the 30-frame wait happen again the next time state 0
                // is entered.
                timer = 0;
                break;
            }
            case 1: {
                // 移动：玩家靠近则攻击或转身；遇到特定地形改为斜向移动，受阻则转身
                sampleTerrain();
                heroX = GameManager.instance.gameData.player.sprite.getX();
                heroY = GameManager.instance.gameData.player.sprite.getY();
                // The attack check comes before the turn checks, so a player in range is attacked
                // rather than turned toward.
                if (GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && ((sprite.getX() > heroX - 40 && sprite.getX() < heroX && side == 3) || (sprite.getX() < heroX + 40 && sprite.getX() > heroX && side == 2))) {
                    attackType = GameManager.instance.gameData.random(2); state = 2; return;
                }
                // A player up to 120 pixels behind causes a turn and a fresh 200 budget.
                if (GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && sprite.getX() > heroX - 120 && sprite.getX() < heroX && side == 2) {
                    switchSide(); setAnimation(1); moveBudget = 200; return;
                }
                if (GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && sprite.getX() < heroX + 120 && sprite.getX() > heroX && side == 3) {
                    switchSide(); setAnimation(1); moveBudget = 200; return;
                }
                // When the player is ahead within 120 pixels, the same movement rules apply but
                // with the extra 80 of `reach`.
                if (GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && ((sprite.getX() > heroX - 120 && sprite.getX() < heroX && side == 3) || (sprite.getX() < heroX + 120 && sprite.getX() > heroX && side == 2))) {
                    // 面向玩家时多出 80 的移动额度
                    reach = 80;
                    if (side == 3) {
                        // Moving right, in priority order: tiles 3 or 5 start an up-right
                        // diagonal; tiles 7 or 8 creep and then go down-right; otherwise walk 4
                        // pixels if the head tile is clear, there is floor, and budget remains;
                        // otherwise turn around.
                        if (footTile == 3 || footTile == 5) { cellId = 1; }
                        else if ((footTile == 7 || footTile == 8) && climbProgress == 20) { cellId = 2; }
                        else if ((footTile == 7 || footTile == 8) && climbProgress < 20) { climbProgress += 2; posX += 2; }
                        else if (moveBudget + reach > 0 && rightHeadTile < 1 && rightFloor > 0) { posX += 4; moveBudget -= 4; }
                        else { switchSide(); moveBudget = 200; reach = 0; setAnimation(1); }
                    }
                    if (side == 2) {
                        // Moving left: body tiles 4 or 5 start a down-left diagonal, and 6 or 8
                        // start an up-left one. Otherwise it walks or turns like the right-hand
                        // branch.
                        if (bodyTile == 4 || bodyTile == 5) { cellId = 3; }
                        else if (bodyTile == 6 || bodyTile == 8) { cellId = 4; }
                        else if (moveBudget + reach > 0 && leftHeadTile < 1 && leftFloor > 0) { posX -= 4; moveBudget -= 4; }
                        else { switchSide(); moveBudget = 200; reach = 0; setAnimation(1); }
                    }
                    return;
                }
                if (side == 3) {
                    if (footTile == 3 || footTile == 5) { cellId = 1; }
                    else if ((footTile == 7 || footTile == 8) && climbProgress == 20) { cellId = 2; }
                    else if ((footTile == 7 || footTile == 8) && climbProgress < 20) { climbProgress += 2; posX += 2; }
                    else if (moveBudget + reach > 0 && rightHeadTile < 1 && rightFloor > 0) { posX += 4; moveBudget -= 4; }
                    else { switchSide(); moveBudget = 200; reach = 0; setAnimation(1); }
                }
                if (side == 2) {
                    if (bodyTile == 4 || bodyTile == 5) { cellId = 3; }
                    else if (bodyTile == 6 || bodyTile == 8) { cellId = 4; }
                    else if (moveBudget + reach > 0 && leftHeadTile < 1 && leftFloor > 0) { posX -= 4; moveBudget -= 4; }
                    else { switchSide(); moveBudget = 200; reach = 0; setAnimation(1); }
                }
                break;
            }
            // Melee attack state, entered from states 0, 1 and 7.
            case 2: {
                // 近身攻击：第 3 帧判定命中，attackType == 1 时让玩家进入状态 14
                if (attackType == 0) setAnimation(2); else setAnimation(4);
                heroX = GameManager.instance.gameData.player.sprite.getX();
                heroY = GameManager.instance.gameData.player.sprite.getY();
                // Damage lands only while the sprite shows frame 3 and the player is still in
                // range on the same row.
                if (sprite.getY() == heroY && ((sprite.getX() > heroX - 40 && sprite.getX() < heroX && side == 3) || (sprite.getX() < heroX + 40 && sprite.getX() > heroX && side == 2)) && sprite.getFrame() == 3) {
                    // If the player faces the same way as the enemy, they are flipped first, so
                    // they end up facing it.
                    if ((side == 3 && GameManager.instance.gameData.player.side == 3) || (side == 2 && GameManager.instance.gameData.player.side == 2)) GameManager.instance.gameData.player.flipSide();
                    GameManager.instance.gameData.player.applyHit(damage);
                    // Attack type 1 also puts an unlocked player into state 14 and clears their
                    // combo counters.
                    if (attackType == 1 && !GameManager.instance.gameData.player.locked) {
                        GameManager.instance.gameData.player.state = 14; GameManager.instance.gameData.player.comboStep = 0; GameManager.instance.gameData.player.comboCount = 0;
                    }
                }
                if (sprite.getFrame() >= sprite.getFrameCount() - 1) {
                    // Above 10% health (90 of 900), the enemy backs off through state 8 after one
                    // attack, or waits in state 0 when `storyStep` is 124.
                    if (health > maxHealth / 10) {
                        if (GameManager.instance.gameData.storyStep == 124) { state = 0; setAnimation(0); }
                        else { state = 8; setAnimation(1); }
                    } else {
                        // At or below 10%, the enemy stays in state 2 for three attacks, then
                        // backs off once and refills the count.
                        shotsLeft--;
                        if (shotsLeft <= 0) { state = 8; setAnimation(1); shotsLeft = 3; }
                    }
                    attackType = 0;
                }
                break;
            }
            case 3: {
                // 随机播放动画 5 或 6，结束后回到状态 0（无生命时进入状态 5）
                if (summonVariant == -1) summonVariant = GameManager.instance.gameData.random(2);
                // Each entry refills the damage boost and sets the player-side hit markers.
                GameManager.instance.gameData.markShown = true; hitFlash = true; boostTimer = 400;
                timer = 0; setAnimation(summonVariant + 5);
                // Zero or lower health leads to the fall sequence in state 5 instead of idling.
                if (sprite.getFrame() >= sprite.getFrameCount() - 1) { if (health > 0) state = 0; else state = 5; summonVariant = -1; }
                break;
            }
            case 4: {
                // 按 knockbackStep 后移 knockbackDistance，之后进入状态 5
                sampleTerrain();
                // Hit markers are set unless sequence 5 is showing.
                if (sprite.getSequence() != 5) { GameManager.instance.gameData.markShown = true; hitFlash = true; }
                timer = 0; setAnimation(7);
                if (knockbackDistance > 0) {
                    knockbackDistance -= knockbackStep;
                    if (leftHeadTile < 1 && rightHeadTile < 1) {
                        // Sliding back only happens when neither head tile is blocked. It also
                        // needs one of the checks on x or on the passed `dt` against the map-width
                        // bounds to hold.
                        if (side == 2) { if (sprite.getX() < 208 || dt < PlayScreen.mapWidth - 240 - 32) posX += knockbackStep; }
                        else if (side == 3) { if (sprite.getX() > 32 || dt > 32) posX -= knockbackStep; }
                    }
                } else {
                    // With no floor behind, the enemy drops 8 pixels diagonally each frame;
                    // otherwise knockback is cleared and it moves to state 5.
                    if (side == 3 && leftFloor == 0 && dt > 32) { posX -= 8; posY += 8; if (leftFloor > 0) state = 5; }
                    else if (side == 2 && rightFloor == 0 && dt < PlayScreen.mapWidth - 240 - 32) { posX += 8; posY += 8; if (rightFloor > 0) state = 5; }
                    else { knockbackDistance = 0; knockbackStep = 0; state = 5; }
                }
                offeredItem = -1;
                break;
            }
            case 5: {
                // 依次播放动画 7、8、9，然后继续行动或死亡
                sampleTerrain();
                // Trace from sequence 7 with `stateTimer` at 0: it counts to 2 over two updates
                // and switches to 8 on the third. Sequence 8 repeats this, and sequence 9 then
                // holds for 30 more updates before the decision below.
                if (sprite.getSequence() != 7 && sprite.getSequence() != 8 && sprite.getSequence() != 9) { setAnimation(7); break; }
                if (sprite.getSequence() == 7 && stateTimer == 2) { setAnimation(8); stateTimer = 0; break; }
                if (sprite.getSequence() == 8 && stateTimer == 2) { setAnimation(9); stateTimer = 0; break; }
                if (stateTimer < 30) { stateTimer++; break; }
                stateTimer = 0;
                if (health > 0) {
                    // Even chance of the special action in state 7 with a random offered item, or
                    // a return to idle.
                    if (GameManager.instance.gameData.random(100) < 50) { state = 7; offeredItem = GameManager.instance.gameData.random(3); }
                    else state = 0;
                    if (health < (maxHealth / 10) * 3) enraged = true;
                } else { state = 6; GameManager.instance.gameData.player.deathCount++; }
                break;
            }
            case 6: {
                // 死亡：生成一次特效，计时结束后标记完成
                setAnimation(9);
                // `animTimer` at 0 marks the first death frame. It spawns effect 1 and starts the
                // shake once, then moves to 1 so this doesn't repeat.
                if (animTimer == 0) { GameManager.instance.gameData.spawnEffect(1, posX, posY, 45); GameManager.instance.gameData.shakeActive = true; animTimer = 1; }
                if (animTimer < 250) {
                    // The timer only advances while the scene isn't busy and `storyStep` is past
                    // 10. At 250, `deathState` is set.
                    if (!GameManager.instance.gameData.sceneBusy && GameManager.instance.gameData.storyStep > 10) animTimer++;
                } else deathState = 1;
                break;
            }
            case 7: {
                // 特殊动作：首次进入时切换场景模式，播放 140 帧后按玩家位置攻击或移动
                if (!GameManager.instance.gameData.cutsceneStarted) { GameManager.instance.gameData.cutsceneStarted = true; GameManager.instance.gameData.sceneBusy = true; GameManager.instance.gameData.nextScene = 7; GameManager.instance.levelScene.state = 2; }
                // Animation 11 plays for 140 updates before the state 0 attack-or-walk choice.
                if (timer < 140) { timer++; setAnimation(11); break; }
                heroX = GameManager.instance.gameData.player.sprite.getX(); heroY = GameManager.instance.gameData.player.sprite.getY();
                if (GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && ((sprite.getX() > heroX - 40 && sprite.getX() < heroX && side == 3) || (sprite.getX() < heroX + 40 && sprite.getX() > heroX && side == 2))) {
                    attackType = GameManager.instance.gameData.random(2); state = 2;
                } else { state = 1; setAnimation(1); }
                timer = 0; offeredItem = -1;
                break;
            }
            case 8: {
                // 转身后移动 80，再转回并进入射击状态 11
                sampleTerrain();
                heroX = GameManager.instance.gameData.player.sprite.getX(); heroY = GameManager.instance.gameData.player.sprite.getY();
                // The back-off needs both head tiles clear and floor on both sides. Any blocked
                // tile, or a used-up `surroundTimer`, ends it early.
                if (surroundTimer > 0 && leftHeadTile < 1 && rightHeadTile < 1 && leftFloor > 0 && rightFloor > 0) {
                    // `chargingFlag` makes the turn happen only on the first frame. It is cleared
                    // when the back-off ends.
                    if (chargingFlag == 0) { switchSide(); sprite.setSequence(1); chargingFlag = 1; }
                    // After turning, the enemy walks forward in its new direction, away from where
                    // it faced before. `moveBudget` is topped up by the same 4.
                    if (side == 2) posX -= 4; else if (side == 3) posX += 4;
                    moveBudget += 4; surroundTimer -= 4;
                } else { switchSide(); chargingFlag = 0; state = 11; surroundTimer = 80; setAnimation(0); }
                break;
            }
            case 9: {
                // 等待 15 帧后结束，并随机生成敌人或加分
                if (waitTicks < 15) { waitTicks++; break; }
                state = 6; deathState = 1;
                GameManager.instance.gameData.activeBossId = -1; GameManager.instance.gameData.activeBossSlot = -1; GameManager.instance.gameData.player.state = 5;
                GameManager.instance.gameData.clearMarks();
                GameManager.instance.gameData.showReward = true;
                int r;
                // Roll 0..99: below 30 gives a random item from 7 to 10, 30 to 59 gives item 11,
                // and 60 to 89 gives 1000 points. Anything higher gives nothing. Each `break`
                // leaves the switch.
                if ((r = GameManager.instance.gameData.random(100)) < 30) { r = GameManager.instance.gameData.random(4) + 7; if (GameManager.instance.gameData.canAddItem(r, 0, 0)) { GameManager.instance.gameData.addItem(r); GameManager.instance.gameData.itemMessage = ""; } else {
                    GameManager.instance.gameData.itemMessage = ""; break; } }
                else if (r < 60) { if (GameManager.instance.gameData.canAddItem(11, 0, 0)) { GameManager.instance.gameData.addItem(11); GameManager.instance.gameData.itemMessage = ""; }
                else {
                    GameManager.instance.gameData.itemMessage = ""; break; } }
                else if (r < 90) { GameManager.instance.gameData.itemMessage = ""; GameManager.instance.gameData.player.score += 1000; break; }
                else { GameManager.instance.gameData.itemMessage = ""; break; }
                break;
            }
            case 11: {
                // 射击：第 4 帧朝当前方向发射子弹
                setAnimation(3);
                // Bullets fire on animation frame 4: side 2 fires direction 0 (leftward) and side
                // 3 fires direction 1.
                if (sprite.getFrame() == 4) { if (side == 2) shoot(0, posX, posY); else shoot(1, posX, posY); }
                if (sprite.getFrame() >= sprite.getFrameCount() - 1) { state = 0; setAnimation(0); }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Health is not clamped and may go below zero; the states only compare it with 0 or with
     * fractions of `maxHealth`.
     */
    public final void takeDamage(int amount) {
        health -= amount;
    }

    /**
     * Sets the mirror transform on every sequence, 2 for side 2 and 0 for side 3. Afterwards the
     * sprite is left on the last sequence, so callers set the animation again.
     */
    public final void switchSide() {
        if (side == 2) {
            side = 3;
            for (int i = 0; i < sprite.getSequenceCount(); i++) { sprite.setSequence(i); sprite.setTransform(0); }
        } else {
            side = 2;
            for (int i = 0; i < sprite.getSequenceCount(); i++) { sprite.setSequence(i); sprite.setTransform(2); }
        }
    }

    /**
     * Skips `setSequence` when the sequence already matches, so calling it every frame keeps the
     * running animation.
     */
    public final void setAnimation(int frame) {
        if (frame != sprite.getSequence()) sprite.setSequence(frame);
    }

    /**
     * Samples tiles 32 pixels to each side at foot level, at the body point, and 24 pixels up on
     * each side. If `levelScene` is null the old values stay.
     */
    private void sampleTerrain() {
        if (GameManager.instance.levelScene != null) {
            leftFloor = GameManager.instance.levelScene.tileAt(posX - 32, posY); rightFloor = GameManager.instance.levelScene.tileAt(posX + 32, posY);
            bodyTile = GameManager.instance.levelScene.tileAt(posX, posY);
            footTile = GameManager.instance.levelScene.tileAt(posX, posY);
            leftHeadTile = GameManager.instance.levelScene.tileAt(posX - 32, posY - 24); rightHeadTile = GameManager.instance.levelScene.tileAt(posX + 32, posY - 24);
        }
    }

    /**
     * Draws the state 10 text box and moves its animation forward one step per paint call.
     */
    public final void paintMessage(Graphics g, int x, int y) {
        if (state == 10 && messageIndex > -1) {
            // A white frame 2 pixels outside a black fill 1 pixel outside the text area.
            g.setColor(0xffffff); g.fillRect(x - messageHalfWidth - 2, y - 2, (messageHalfWidth << 1) + 4, UiMetrics.fontHeight + 4);
            g.setColor(0); g.fillRect(x - messageHalfWidth - 1, y - 1, (messageHalfWidth << 1) + 2, UiMetrics.fontHeight + 2);
            g.setColor(0xffffff);
            // Text is drawn only once the box is fully open; anchor 17 is HCENTER plus TOP.
            if (messageHalfWidth >= UiMetrics.font.stringWidth(messages[messageIndex]) / 2) g.drawString(messages[messageIndex], x, y, 17);
            // The box widens by 4 per paint call. For a 40-pixel string (half-width 20) it takes 5
            // calls from 0, holds for 100 calls, and then narrows by 4.
            if (messageTimer == 0) { if (messageHalfWidth < UiMetrics.font.stringWidth(messages[messageIndex]) / 2) messageHalfWidth += 4; else messageTimer = 1; }
            else if (messageTimer < 100) messageTimer++;
            else if (messageHalfWidth > 0) { messageHalfWidth -= 4; if (messageHalfWidth <= 0) { messageIndex = -1; messageHalfWidth = 0; messageTimer = 0; state = 0; } }
        }
    }

    /**
     * Places three bullets 10 pixels apart, starting 50 ahead and 15 above. For x = 100 in
     * direction 0 they sit at 50, 60 and 70.
     */
    private void shoot(int side, int x, int y) {
        bulletDirection = side;
        if (side == 0) { for (int j = 0; j < bulletX.length; j++) { bulletX[j] = x - 50 + j * 10; bulletY[j] = y - 15; } }
        else if (side == 1) { for (int j = 0; j < bulletX.length; j++) { bulletX[j] = x + 50 - j * 10; bulletY[j] = y - 15; } }
        bulletsActive = true;
    }

    /**
     * Runs once per paint call. Each bullet is drawn at its world position minus the player's
     * world offset, with anchor 20 (TOP plus LEFT), then moved 10 pixels. The image loads on first
     * use, and a failed load leaves it null.
     */
    public final void paintBullets(Graphics g) {
        if (bulletsActive) {
            if (bulletImage == null) try { bulletImage = Image.createImage("/app/jiqiangzidan.png"); } catch (Exception _ex) {}
            if (bulletDirection == 0) {
                for (int j = 0; j < bulletX.length; j++) {
                    g.drawImage(bulletImage, bulletX[j] - GameManager.instance.gameData.player.worldX, bulletY[j] - GameManager.instance.gameData.player.worldY, 20);
                    // Leftward bullets keep moving until their screen x reaches -10. The hit test
                    // uses the hero position cached by `update`.
                    if (bulletX[j] - GameManager.instance.gameData.player.worldX > -10) {
                        bulletX[j] -= 10;
                        if (sprite.getY() < heroY - 10 || sprite.getY() > heroY + 10 || bulletX[j] - GameManager.instance.gameData.player.worldX >= heroX + 10) {
                            continue;
                        }
                        if ((side == 3 && GameManager.instance.gameData.player.side == 3) || (side == 2 && GameManager.instance.gameData.player.side == 2)) GameManager.instance.gameData.player.flipSide();
                        GameManager.instance.gameData.player.applyHit(damage);
                    }
                    bulletsActive = false;
                }
            } else if (bulletDirection == 1) {
                for (int j = 0; j < bulletX.length; j++) {
                    g.drawImage(bulletImage, bulletX[j] - GameManager.instance.gameData.player.worldX, bulletY[j] - GameManager.instance.gameData.player.worldY, 20);
                    // Rightward bullets keep moving while their screen x is below 250.
                    if (bulletX[j] - GameManager.instance.gameData.player.worldX < 250) {
                        bulletX[j] += 10;
                        if (sprite.getY() < heroY - 10 || sprite.getY() > heroY + 10 || bulletX[j] - GameManager.instance.gameData.player.worldX <= heroX - 10) {
                            continue;
                        }
                        if ((side == 3 && GameManager.instance.gameData.player.side == 3) || (side == 2 && GameManager.instance.gameData.player.side == 2)) GameManager.instance.gameData.player.flipSide();
                        GameManager.instance.gameData.player.applyHit(damage);
                    }
                    bulletsActive = false;
                }
            }
        }
    }
}
