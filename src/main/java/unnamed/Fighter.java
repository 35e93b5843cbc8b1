/*
 * Enemy fighter driven by update once per frame through a state machine: 0 idle, 1 patrol, 2
 * melee, 3 hurt, 4 knockback, 5 down, 6 dying, 7 intro and 12 throw. Nothing in this class sets
 * states 3, 7 or 10. It reads the player through GameManager.instance.gameData.player and the
 * terrain through levelScene.tileAt, and hits land via player.applyHit. Diagonal hops preempt the
 * state machine until they finish. drawThrow must run every frame to move and resolve the
 * projectile launched in state 12, and drawBubble animates the dialogue box in state 10.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.GameObject;

/**
 * 敌人角色
 */
public final class Fighter extends GameObject {
    /**
     * Drops by 2 per hop frame from 64, so a hop lasts 32 frames and moves 64 px along each axis.
     */
    private int jumpTicks;  //斜向移动剩余步数
    /**
     * 1 is up-right, 2 down-right, 3 down-left and 4 up-left.
     */
    private int jumpPhase;  //斜向移动方向，0 表示未移动
    /**
     * Counts down from 400 only while health is below 30% of maxHealth; state 3 sets it back to
     * 400.
     */
    private int rageTimer; //低血量时递减的计时
    public int lastAction = -1;
    public boolean hitFlash; //受击标记
    private boolean waitingForTarget; //已停顿等待
    private boolean active; //是否参与更新
    /**
     * 0 allows a ranged attack. After a throw is chosen it becomes 1 and rises by one each patrol
     * frame, returning to 0 once it passes 100, which gives about a 100-frame cooldown.
     */
    private int reattackTicks; //远距离发起攻击后的冷却计数
    private int hurtTicks;
    private int targetX, targetY; //目标坐标
    /**
     * Filled by updateContacts: ground tiles 32 px left, 32 px right and at the feet, and head
     * tiles 32 px to each side and 24 px higher.
     */
    private byte groundLeft, groundRight, headLeft, headRight, groundCenter, groundCenterAlt; //周围地形值
    /**
     * In state 4 each frame subtracts pushStep, so 50 with a step of 5 slides for 10 frames.
     */
    public int holdTimer; //击退剩余距离
    public int pushStep;   //击退步长
    private Image leftImage, rightImage;
    public int spawnX, spawnY;
    public int knockback;
    public int cooldown;
    public int score;
    private int[] bounceOffsets = {0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0};
    private int attackStyle;
    private int throwX, throwY; //飞行物坐标
    private int throwSide;
    private boolean throwing; //飞行物是否存在
    /**
     * Each 8 px patrol step subtracts 8. Starting at 201, the first leg takes 26 steps (the 26th
     * runs from 1 to -7); after each turn it is reset to 200, so later legs take 25 steps.
     */
    public int ammo = 201; //巡逻剩余距离

    private String[] messages = new String[]{
            "",
            ""
    };
    /**
     * messageIndex -1 means no bubble. messageOffset is half the box width. messageTimer stays 0
     * while the box grows and counts up to 100 while the box is held.
     */
    private int messageTimer, messageIndex = -1, messageOffset;

    /**
     * 构造函数
     */
    public Fighter() {
        jumpTicks = 64;

        rageTimer = 400;
        active = true;
        new Random();
        // With 1200 health, the low-health threshold in update is 1200/10*3 = 360.
        health = 1200;
        maxHealth = 1200;
        timer = 0;
        try {
            leftImage = Image.createImage("");
            rightImage = Image.createImage("");
        }
        catch (Exception e) {
        }
    }

    /**
     * 每帧更新行为状态
     */
    public final void update() {
        if (!active) {
            return;
        }
        // The threshold uses integer division before multiplying, so maxHealth is rounded down to
        // a multiple of 10 first.
        if (health < maxHealth / 10 * 3 && rageTimer > 0) {
            rageTimer--;
        }
        sprite.nextFrame();

        //斜向移动
        if (jumpPhase > 0 && health > 0) {
            if (jumpPhase == 1) {
                posX += 2;
                posY -= 2;
                jumpTicks -= 2;
            }
            else if (jumpPhase == 2) {
                posX += 2;
                posY += 2;
                jumpTicks -= 2;
            }
            else if (jumpPhase == 3) {
                posX -= 2;
                posY += 2;
                jumpTicks -= 2;
            }
            else if (jumpPhase == 4) {
                posX -= 2;
                posY -= 2;
                jumpTicks -= 2;
            }
            // At zero, the hop ends and the counter is reset to 64 for the next one.
            if (jumpTicks == 0) {
                jumpPhase = 0;
                jumpTicks = 64;
                return;
            }
        }
        else {
            // If health runs out during a hop, the hop is cancelled on the next update.
            if (jumpPhase > 0 && health <= 0) {
                //死亡
                jumpPhase = 0;
                jumpTicks = 64;
                return;
            }
            switch (state) {
                case 0: //待机
                    // Idle shows sequence 0 for 10 frames before deciding what to do.
                    if (timer < 10) {
                        timer++;
                        setAction(0);
                        return;
                    }
                    targetX = GameManager.instance.gameData.player.sprite.getX();
                    targetY = GameManager.instance.gameData.player.sprite.getY();
                    // Melee range requires the same sprite Y, the player not in state 13, and the
                    // player less than 40 px in front: to the right when side is 3, to the left
                    // when side is 2.
                    if (GameManager.instance.gameData.player.state != 13 && sprite.getY() == targetY &&
                            (sprite.getX() > targetX - 40 && sprite.getX() < targetX && side == 3 ||
                                    sprite.getX() < targetX + 40 && sprite.getX() > targetX && side == 2)) {
                        //目标在近处，进入攻击
                        state = 2;
                        attackStyle = GameManager.instance.gameData.random(3);
                        waitingForTarget = false;
                    }
                    else {
                        // On the first miss there is a 50% chance of a throw when x lies between
                        // 15 and 225. The return skips the timer reset, so if the fighter is still
                        // idle on the next frame it goes straight to patrol.
                        if (!waitingForTarget) {
                            //随机进入投掷攻击
                            if (GameManager.instance.gameData.random(100) < 50 && sprite.getX() > 15 && sprite.getX() < 225) {
                                state = 12;
                            }
                            waitingForTarget = true;
                            return;
                        }
                        state = 1;
                        //开始巡逻
                        setAction(1);
                    }
                    timer = 0;
                    break;

                case 1: //巡逻
                    updateContacts();
                    targetX = GameManager.instance.gameData.player.sprite.getX();
                    targetY = GameManager.instance.gameData.player.sprite.getY();
                    // The ranged check uses a 160 px reach and only runs while reattackTicks is 0.
                    // When random(3) is below 2 the fighter throws and starts the cooldown;
                    // otherwise it goes to melee with the attackStyle it had before.
                    if (reattackTicks == 0 && GameManager.instance.gameData.player.state != 13 &&
                            sprite.getY() == targetY &&
                            (sprite.getX() > targetX - 160 && sprite.getX() < targetX && side == 3 ||
                                    sprite.getX() < targetX + 160 && sprite.getX() > targetX && side == 2)) {
                        state = 2; //进攻
                        if (GameManager.instance.gameData.random(3) < 2) {
                            //改为投掷攻击
                            state = 12;
                            waitingForTarget = true;
                            reattackTicks = 1;
                            break;
                        }
                        break;
                    }
                    else if (GameManager.instance.gameData.player.state != 13 &&
                            sprite.getY() == targetY &&
                            (sprite.getX() > targetX - 40 && sprite.getX() < targetX && side == 3 ||
                                    sprite.getX() < targetX + 40 && sprite.getX() > targetX && side == 2)) {
                        //开始攻击
                        state = 2;
                        attackStyle = GameManager.instance.gameData.random(3);
                        break;
                    }
                    if (reattackTicks > 0) {
                        reattackTicks++;
                        if (reattackTicks > 100) {
                            reattackTicks = 0;
                        }
                    }
                    // Moving right, it hops up on centre tile 3 or 5 and down on 7 or 8. Otherwise
                    // it steps 8 px while patrol distance remains, the head tile ahead is empty
                    // and there is ground ahead; failing all of these, it turns round and resets
                    // the distance.
                    if (side == 3) { //向右巡逻
                        if (groundCenterAlt == 3 || groundCenterAlt == 5) {
                            jumpPhase = 1;
                        }
                        else if (groundCenterAlt == 7 || groundCenterAlt == 8) {
                            jumpPhase = 2;
                        }
                        else if (ammo > 0 && headRight < 1 && groundRight > 0) {
                            posX += 8;
                            ammo -= 8;
                        }
                        else {
                            //无法前进时转身
                            switchSide();
                            ammo = 200;
                            setAction(1);
                        }
                    }
                    // This is a separate if, so a turn from right to left in the block above lets
                    // the left patrol run in the same frame, still using the tiles read at the
                    // start of the frame.
                    if (side == 2) { //向左巡逻
                        if (groundCenter == 4 || groundCenter == 5) {
                            jumpPhase = 3;
                        }
                        else if (groundCenter == 6 || groundCenter == 8) {
                            jumpPhase = 4;
                        }
                        else if (ammo > 0 && headLeft < 1 && groundLeft > 0) {
                            posX -= 8;
                            ammo -= 8;
                        }
                        else {
                            //无法前进时转身
                            switchSide();
                            ammo = 200;
                            setAction(1);
                        }
                    }
                    break;
                case 2: //近身攻击
                    // attackStyle 1 selects sequence 3 and any other value selects sequence 4. The
                    // sequence is chosen only if neither is already playing.
                    if (sprite.getSequence() != 3 && sprite.getSequence() != 4) {
                        if (attackStyle == 1) {
                            setAction(3);
                        }
                        else {
                            setAction(4);
                        }
                    }
                    targetX = GameManager.instance.gameData.player.sprite.getX();
                    targetY = GameManager.instance.gameData.player.sprite.getY();
                    // Damage is dealt only on frame 4 of sequence 3 or 4, and only if the player
                    // is still in melee range at that moment.
                    if (sprite.getY() == targetY && (sprite.getX() > targetX - 40 && sprite.getX() < targetX && side == 3 ||
                            sprite.getX() < targetX + 40 && sprite.getX() > targetX && side == 2) &&
                            (sprite.getSequence() == 3 && sprite.getFrame() == 4 || sprite.getSequence() == 4 && sprite.getFrame() == 4)) {
                        // A player facing the same way as the fighter has their back to it and is
                        // turned round first.
                        if (side == 3 && GameManager.instance.gameData.player.side == 3 || side == 2 && GameManager.instance.gameData.player.side == 2) {
                            GameManager.instance.gameData.player.flipSide();
                        }
                        if (sprite.getSequence() == 3) {
                            // Sequence 3 deals 260 and sets the player to state 14 with the combo
                            // cleared unless the player is locked; sequence 4 deals only 140.
                            GameManager.instance.gameData.player.applyHit(260);
                            if (!GameManager.instance.gameData.player.locked) {
                                GameManager.instance.gameData.player.state = 14;
                                GameManager.instance.gameData.player.comboStep = 0;
                                GameManager.instance.gameData.player.comboCount = 0;
                            }
                        }
                        if (sprite.getSequence() == 4) {
                            GameManager.instance.gameData.player.applyHit(140);
                        }
                    }
                    // The attack ends on the last frame of its sequence, and the fighter returns
                    // to idle.
                    if (sprite.getFrame() == sprite.getFrameCount() - 1) {
                        state = 0;
                        setAction(0);
                    }
                    break;
                case 3: //受击
                    // The flags are set again on every frame of state 3 until the hurt sequence 2
                    // reaches its last frame.
                    hurtTicks = 0;
                    GameManager.instance.gameData.markShown = true;
                    hitFlash = true;
                    waitingForTarget = false;
                    rageTimer = 400;
                    timer = 0;
                    setAction(2);
                    if (sprite.getFrame() >= sprite.getFrameCount() - 1) {
                        // A surviving fighter returns to idle. At zero or below it enters
                        // knockback with 50 distance in steps of 5.
                        if (health > 0) {
                            state = 0;
                            break;
                        }
                        //生命耗尽，进入击退
                        state = 4;
                        holdTimer = 50;
                        pushStep = 5;
                    }
                    break;
                case 4: //击退
                    updateContacts();
                    // The hit flags are set only before sequence 6 is selected, which means on the
                    // first knockback frame.
                    if (sprite.getSequence() != 6) {
                        GameManager.instance.gameData.markShown = true;
                        hitFlash = true;
                    }
                    timer = 0;
                    setAction(6);
                    // The slide moves away from the facing direction, so a fighter facing left
                    // with side 2 is pushed right. It happens only while both head tiles are empty
                    // and the ground tile behind equals 1, and it stays 32 px from the map edges.
                    if (holdTimer > 0) {
                        holdTimer -= pushStep;
                        if (headLeft < 1 && headRight < 1) {
                            if (side == 2 && groundRight == 1) {
                                if (sprite.getX() < 208 || posX < PlayScreen.mapWidth - 32) {
                                    posX += pushStep;
                                }
                            }
                            else if (side == 3 && groundLeft == 1 && (sprite.getX() > 32 || posX > 32)) {
                                posX -= pushStep;
                            }
                        }
                    }
                    else
                    //脚下悬空时斜向下落
                    {
                        // After the slide, while there is no ground behind and the edge is more
                        // than 32 px away, the fighter drops back diagonally 8 px on each axis per
                        // frame; otherwise it stops and goes down.
                        if (side == 3 && groundLeft == 0 && posX > 32) {
                            posX -= 8;
                            posY += 8;
                            if (groundLeft > 0) {
                                state = 5;
                            }
                        }
                        else
                        {
                            if (side == 2 && groundRight == 0 && posX < PlayScreen.mapWidth - 32) {
                                posX += 8;
                                posY += 8;
                                if (groundRight > 0) {
                                    state = 5;
                                }
                            }
                            else {
                                holdTimer = 0;
                                pushStep = 0;
                                state = 5;
                            }
                        }
                    }
                    lastAction = -1;
                    break;
                case 5: //倒地
                    updateContacts();
                    // Going down plays sequence 7 once, then holds sequence 8.
                    if (sprite.getSequence() != 7 && sprite.getSequence() != 8) {
                        setAction(7);
                        break;
                    }
                    if (sprite.getSequence() == 7) {
                        if (sprite.getFrame() == sprite.getFrameCount() - 1) {
                            setAction(8);
                            if (health <= 0) {
                                // When the fighter lands dead, the frame target is set to 40 ms,
                                // and GameView's loop uses this value for its sleep time.
                                UiMetrics.frameMillis = 40;
                                break;
                            }
                        }
                    }
                    else if (sprite.getSequence() == 8) {
                        // stateTimer counts 0 to 15, so sequence 8 is held for 16 frames before
                        // the fighter gets up or starts dying.
                        if (stateTimer < 15) {
                            stateTimer++;
                        }
                        else {
                            stateTimer = 0;
                            if (health > 0) {
                                state = 0;
                                break;
                            }
                            state = 6;
                            // The player's deathCount is incremented once, on the step into state
                            // 6.
                            GameManager.instance.gameData.player.deathCount++;
                            break;
                        }
                    }
                    break;
                case 6: //死亡
                    setAction(8);
                    // On the first dying frame the fighter spawns effect 1 at its position with
                    // 200 and starts the screen shake. After that animTimer counts up to 250, but
                    // only while the scene is not busy and storyStep is not 6.
                    if (animTimer == 0) {
                        GameManager.instance.gameData.spawnEffect(1, posX, posY, 200);
                        GameManager.instance.gameData.shakeActive = true;
                        animTimer = 1;
                    }
                    if (animTimer >= 250 || GameManager.instance.gameData.sceneBusy ||
                            GameManager.instance.gameData.storyStep == 6) {
                        break;
                    }
                    animTimer++;
                    break;
                case 7:
                    // On first entry the fighter marks the cutscene started and busy, queues next
                    // scene 7 and sets the level's state to 2. It then shows sequence 11 for 140
                    // frames and afterwards applies the same melee-or-patrol choice as idle.
                    if (!GameManager.instance.gameData.cutsceneStarted) {
                        GameManager.instance.gameData.cutsceneStarted = true;
                        GameManager.instance.gameData.sceneBusy = true;
                        GameManager.instance.gameData.nextScene = 7;
                        TerrainMap terrainMap = GameManager.instance.levelScene;
                        terrainMap.state = 2;
                    }
                    if (timer < 140) {
                        timer++;
                        setAction(11);
                        break;
                    }
                    targetX = GameManager.instance.gameData.player.sprite.getX();
                    targetY = GameManager.instance.gameData.player.sprite.getY();
                    if (GameManager.instance.gameData.player.state != 13 &&
                            sprite.getY() == targetY &&
                            (sprite.getX() > targetX - 40 && sprite.getX() < targetX && side == 3 ||
                                    sprite.getX() < targetX + 40 && sprite.getX() > targetX && side == 2)) {
                        state = 2;
                    }
                    else {
                        state = 1;
                        setAction(1);
                    }
                    timer = 0;
                    lastAction = -1;
                    break;
                case 8:
                default:
                    break;
                case 12: //投掷攻击
                    updateContacts();
                    if (sprite.getSequence() != 5) {
                        setAction(5);
                    }
                    targetX = GameManager.instance.gameData.player.sprite.getX();
                    targetY = GameManager.instance.gameData.player.sprite.getY();
                    // On frame 2 the projectile starts at the sprite position, 40 px higher;
                    // throwSide 0 flies left (side 2) and 1 flies right.
                    if (sprite.getFrame() == 2) {
                        //在第 2 帧放出飞行物
                        int side = this.side;
                        int throwX = sprite.getX();
                        int throwY = sprite.getY();
                        int throwSide = side;
                        if (throwSide == 2) {
                            this.throwSide = 0;
                        }
                        else {
                            this.throwSide = 1;
                        }
                        throwing = true;
                        this.throwX = throwX;
                        this.throwY = throwY - 40;
                    }
                    // The throw ends on the last frame of sequence 5, and the fighter returns to
                    // idle.
                    if (sprite.getFrame() == sprite.getFrameCount() - 1) {
                        state = 0;
                        setAction(0);
                    }
                    break;
            }
        }
    }

    /**
     * 扣除生命值
     */
    public final void damage(int damage) {
        // Only subtracts, so health can go below zero; any state change is left to update.
        health -= damage;
    }

    /**
     * 转身，并重置各动画序列的起始帧
     */
    public final void switchSide() {
        // Side 2 becomes side 3 with transform 0, and side 3 becomes side 2 with transform 2. The
        // transform is applied with each sequence selected in turn, so the sprite ends on its last
        // sequence, and the callers here then reselect with setAction(1).
        if (side == 2) {
            side = 3;
            int i = 0;
            while (true) {
                if (i >= sprite.getSequenceCount())
                    break;
                sprite.setSequence(i);
                sprite.setTransform(0);
                i++;
            }
        }
        else {
            side = 2;
            int i = 0;
            while (true) {
                if (i >= sprite.getSequenceCount())
                    break;
                sprite.setSequence(i);
                sprite.setTransform(2);
                i++;
            }
        }
    }

    /**
     * 切换动画序列
     */
    public final void setAction(int action) {
        // A call repeated every frame with the same action makes no call on the sprite, so the
        // running sequence is left alone.
        if (action != sprite.getSequence()) {
            sprite.setSequence(action);
        }
    }

    //读取周围地形
    private void updateContacts() {
        // Without a level scene the tile values from the last read are kept.
        if (GameManager.instance.levelScene != null) {
            groundLeft = GameManager.instance.levelScene.tileAt(posX - 32, posY);
            groundRight = GameManager.instance.levelScene.tileAt(posX + 32, posY);
            groundCenter = GameManager.instance.levelScene.tileAt(posX, posY);
            groundCenterAlt = GameManager.instance.levelScene.tileAt(posX, posY);
            headLeft = GameManager.instance.levelScene.tileAt(posX - 32, posY - 24);
            headRight = GameManager.instance.levelScene.tileAt(posX + 32, posY - 24);
        }
    }


    /**
     * 绘制并移动飞行物，命中时伤害目标
     **/
    public final void drawThrow(Graphics g) {
        // Each call draws the projectile and then moves it 10 px. The target is the player
        // position captured in the last update that read it. A left-moving projectile is lost at x
        // -10 or less, and a right-moving one at 250 or more.
        if (throwing) {
            int orthoStepSize = 10;
            if (throwSide == 0) {
                //向左飞行
                g.drawImage(leftImage, throwX, throwY, Graphics.TOP | Graphics.LEFT);
                if (throwX <= -10) {
                    throwing = false;
                    waitingForTarget = false;
                    return;
                }
                throwX -= orthoStepSize;
                // A hit needs the projectile no higher than 70 px above targetY and not below it.
                // Example: with targetX 100, a left-moving projectile hits once it has moved to
                // below 120.
                if (throwY < targetY - 70 || throwY > targetY || throwX >= targetX + 20) {
                    return;
                }
            }
            else if (throwSide == 1) {
                //向右飞行
                g.drawImage(rightImage, throwX, throwY, Graphics.TOP | Graphics.LEFT);
                if (throwX >= 250) {
                    throwing = false;
                    waitingForTarget = false;
                    return;
                }
                throwX += orthoStepSize;
                if (throwY < targetY - 70 || throwY > targetY || throwX <= targetX - 20) {
                    return;
                }
            }
            else {
                return;
            }
            throwing = false;
            waitingForTarget = false;

            // A player facing the direction the projectile travels has their back to it and is
            // turned round.
            if (throwSide == 0 && GameManager.instance.gameData.player.side == 2 || throwSide == 1 && GameManager.instance.gameData.player.side == 3) {
                GameManager.instance.gameData.player.flipSide();
            }
            // A projectile hit deals 89 and, unless the player is locked, knocks them into state
            // 14 with the combo cleared.
            GameManager.instance.gameData.player.applyHit(89);
            if (GameManager.instance.gameData.player.locked) {
                return;
            }
            GameManager.instance.gameData.player.state = 14;
            GameManager.instance.gameData.player.comboStep = 0;
            GameManager.instance.gameData.player.comboCount = 0;
        }
    }


    public final void drawBubble(Graphics g, int bx, int by) {
        // The box grows by 4 px per side each call, and the text appears only once the half-width
        // reaches half the text width. Example: for a 60 px string it grows to 32 in 8 calls. It
        // is then held for 100 calls, shrinks by 4 per call, and at zero clears the message and
        // returns to state 0.
        if (state == 10 && messageIndex > -1) { //显示对话气泡
            g.setColor(0xffffff);
            g.fillRect((bx - messageOffset) - 2, by - 2, (messageOffset << 1) + 4,
                    UiMetrics.fontHeight + 4);
            g.setColor(0);
            g.fillRect((bx - messageOffset) - 1, by - 1, (messageOffset << 1) + 2,
                    UiMetrics.fontHeight + 2);
            g.setColor(0xffffff);
            if (messageOffset >= UiMetrics.font.stringWidth(messages[messageIndex]) / 2) {
                g.drawString(messages[messageIndex], bx, by, Graphics.TOP | Graphics.HCENTER);
            }
            if (messageTimer == 0) {
                if (messageOffset < UiMetrics.font.stringWidth(messages[messageIndex]) / 2) {
                    messageOffset += 4;
                }
                else {
                    messageTimer = 1;
                }
            }
            else {
                if (messageTimer < 100) {
                    messageTimer++;
                }
                else if (messageOffset > 0) {
                    messageOffset -= 4;
                    if (messageOffset <= 0) {
                        messageIndex = -1;
                        messageOffset = 0;
                        messageTimer = 0;
                        state = 0;
                    }
                }
            }
        }
    }
}
