package unnamed;

import javax.microedition.lcdui.Graphics;

import J2ME.GameObject;

/**
 * The hero. The walking level moves it with update() and handleKey(); its health, bag and weapons
 * carry over to the vehicle stage and back.
 */
public final class PlayerState extends GameObject {
    public boolean invincible;
    public int shots;
    public int bombs;
    // The bag: rows of 4 cells, gridSize cells in all; -1 is an empty cell.
    public int[][] slotGrid;
    public int gridSize;
    public boolean hasWeapon0, hasWeapon1, hasWeapon2, hasWeapon3, hasWeapon4, hasWeapon5, hasWeapon6;
    // Ammunition of the four guns; column 3 of the table row levelIndex[2] is a full load.
    public int ammoA, ammoB, ammoC, ammoD;
    public int[][] levelTableA, levelTableB, levelTableC, levelTableD;
    public int[] levelIndexA, levelIndexB, levelIndexC, levelIndexD;
    // Left and top of the screen in the map.
    public int worldX, worldY;
    public int velocityX;
    public byte centerTile, headTile, leftTile, rightTile, leftFeet, rightFeet, leftHead, rightHead;
    public boolean locked; // can't be knocked down
    public int comboCount; // blows landed in the running chain
    public int comboStep; // ticks of the current move
    public int deathCount; // enemies beaten
    public int score; // money
    public int energy; // 100 is a full bar, spent with key 0
    public int hitDamage; // damage of the blow landing this frame, else 0
    public boolean hitKnock; // that blow knocks back
    private int lift;
    private int slope;
    private int slopeSteps;
    private int powerTicks;
    /**
     * The jump arc sums to zero: 13 ticks rise 42 pixels and fall 42, so a finished jump lands at
     * the starting height. Any change to these values must keep the sum at zero.
     */
    private int[] jumpArc = {-12, -10, -8, -6, -4, -2, 0, 2, 4, 6, 8, 10, 12};

    public PlayerState() {
        sprite = new AnimatedSprite("/spx/zhujiao.sprite", "/spx/zhujiao.png");
        indicator = new AnimatedSprite("/spx/baozha.sprite", "/spx/baozha.png");
        // reset calls flipSide, which reads sprite, so sprite must be assigned first.
        reset();
    }

    /**
     * A new game.
     */
    public final void reset() {
        health = 1600;
        maxHealth = 1600;
        state = 0;
        deathState = 0;
        // A new game starts facing right.
        if (side != 3) {
            flipSide();
        }
        invincible = false;
        locked = false;
        shots = 0;
        bombs = 0;
        gridSize = 8;
        slotGrid = new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}};
        hasWeapon0 = hasWeapon1 = hasWeapon2 = hasWeapon3 = hasWeapon4 = hasWeapon5 = hasWeapon6 = false;
        ammoA = ammoB = ammoC = ammoD = 0;
        // With levelIndex all zero, row 0 is used, so a full load is 30.
        levelTableA = new int[][]{{0, 0, 0, 30}};
        levelTableB = new int[][]{{0, 0, 0, 30}};
        levelTableC = new int[][]{{0, 0, 0, 30}};
        levelTableD = new int[][]{{0, 0, 0, 30}};
        levelIndexA = new int[3];
        levelIndexB = new int[3];
        levelIndexC = new int[3];
        levelIndexD = new int[3];
        worldX = 0;
        worldY = 0;
        velocityX = 0;
        comboCount = 0;
        comboStep = 0;
        deathCount = 0;
        score = 0;
        energy = 0;
        lift = 0;
        slope = 0;
        slopeSteps = 0;
        powerTicks = 0;
    }

    /**
     * Back on its feet with full health.
     */
    public final void respawn() {
        health = maxHealth;
        state = 0;
        deathState = 0;
    }

    /**
     * A chapter starts: full health and ammunition.
     */
    public final void refill() {
        health = maxHealth;
        shots = 8;
        bombs = 3;
    }

    /**
     * 4/6 walk, 2 jumps, 5 attacks, 0 spends a full energy bar; 1000 is a key released.
     */
    public final void handleKey(int key) {
        // A release stops walking in every state.
        if (key == 1000) {
            velocityX = 0;
            return;
        }
        // From the attack state on, every key is ignored except a release, including key 0.
        if (state > 2) {
            return;
        }
        switch (key) {
            case 52:
            case -3:
                if (side == 3) {
                    flipSide();
                }
                velocityX = -4;
                break;
            case 54:
            case -4:
                if (side == 2) {
                    flipSide();
                }
                velocityX = 4;
                break;
            case 50:
            case -1:
                // Jump and attack wait until a slope crossing is finished.
                if (state != 2 && slope == 0) {
                    state = 2;
                    comboStep = 0;
                }
                break;
            case 53:
            case -5:
                if (state != 2 && slope == 0) {
                    state = 3;
                    comboStep = 0;
                    // Sequences 3, 4 and 5 cycle with the chain; every third blow uses sequence 5,
                    // which knocks back.
                    sprite.setSequence(3 + comboCount % 3);
                }
                break;
            case 48:
                if (energy >= 100) {
                    energy = 0;
                    powerTicks = 200;
                    invincible = true;
                    locked = true;
                    indicator.resetAnim(0);
                }
                break;
        }
    }

    /**
     * Once a frame in the walking level.
     */
    public final void update() {
        sprite.nextFrame();
        hitDamage = 0;
        hitKnock = false;
        if (powerTicks > 0) {
            indicator.nextFrame();
            powerTicks--;
            if (powerTicks == 0) {
                invincible = false;
                locked = false;
            }
        }
        // back on the ground when a jump is cut short
        if (state != 2 && lift != 0) {
            // Lift holds minus the height gained so far. After three jump ticks posY is 30 higher
            // and lift is 30, so adding it grounds the hero when a hit ends the jump early.
            posY += lift;
            lift = 0;
        }
        // Terrain is sampled at ground level even in mid-jump, so walls and ground ahead are
        // judged as if standing.
        sampleTerrain(posY + lift);
        switch (state) {
            case 0: // stand
            case 1: // walk
                // ComboStep restarts at 0 when an attack ends, so more than 12 ticks without a new
                // attack break the chain.
                if (comboStep > 12) {
                    comboCount = 0;
                }
                if (slope > 0) {
                    // along a slope, 32 pixels diagonally
                    posX += slope < 3 ? 4 : -4;
                    // Slopes 1 and 4 climb, 2 and 3 descend; 1 and 2 go right, 3 and 4 go left.
                    // Eight steps of 4 reach exactly 32.
                    posY += slope == 1 || slope == 4 ? -4 : 4;
                    slopeSteps += 4;
                    if (slopeSteps == 32) {
                        slope = 0;
                        slopeSteps = 0;
                    }
                    // Skipping the velocity check lets a crossing finish even after the key is
                    // released.
                    break;
                }
                if (velocityX == 0) {
                    state = 0;
                    sprite.setSequence(0);
                    break;
                }
                state = 1;
                sprite.setSequence(1);
                // Side 3 faces right and walks at +4; side 2 faces left.
                if (side == 3) {
                    if (centerTile == 3 || centerTile == 5) {
                        slope = 1;
                    }
                    else if (centerTile == 7 || centerTile == 8) {
                        slope = 2;
                    }
                    else {
                        walk();
                    }
                }
                else {
                    if (centerTile == 4 || centerTile == 5) {
                        slope = 3;
                    }
                    else if (centerTile == 6 || centerTile == 8) {
                        slope = 4;
                    }
                    else {
                        walk();
                    }
                }
                break;
            case 2: // jump
                sprite.setSequence(2);
                // ComboStep indexes jumpArc, so it must be 0 when state becomes 2. handleKey
                // resets it and refuses a second jump while one runs, which would also break the
                // zero sum.
                posY += jumpArc[comboStep];
                lift -= jumpArc[comboStep];
                walk();
                if (comboStep == jumpArc.length - 1) {
                    state = 0;
                }
                break;
            case 3: // attack: the blow lands on frame 2
                if (sprite.getFrame() == 2) {
                    // While energy lasts, damage doubles from 60 to 120 and every blow knocks
                    // back.
                    hitDamage = powerTicks > 0 ? 120 : 60;
                    hitKnock = powerTicks > 0 || sprite.getSequence() == 5;
                }
                if (sprite.getFrame() == sprite.getFrameCount() - 1) {
                    state = 0;
                    comboStep = 0;
                    sprite.setSequence(0);
                }
                break;
            case 4: // hurt
                sprite.setSequence(6);
                if (sprite.getFrame() == sprite.getFrameCount() - 1) {
                    state = 0;
                }
                break;
            case 5: // after a finisher
                sprite.setSequence(10);
                if (sprite.getFrame() == sprite.getFrameCount() - 1) {
                    state = 0;
                    // The finisher set locked, so it stays set while energy lasts.
                    locked = powerTicks > 0;
                }
                break;
            case 6: // finisher
                locked = true;
                sprite.setSequence(9);
                break;
            case 13: // down
                sprite.setSequence(8);
                // A survivor gets up after more than 30 ticks down. At zero health, deathState
                // becomes 1 after more than 50 ticks, which hides the hero in paint.
                if (health > 0 && comboStep > 30) {
                    state = 0;
                }
                else if (health <= 0 && comboStep > 50) {
                    deathState = 1;
                }
                break;
            case 14: // knocked down: slides back, then lies down
                sprite.setSequence(7);
                if (side == 3 && leftHead < 1 && leftFeet > 0 && posX > 16) {
                    posX -= 2;
                }
                else if (side == 2 && rightHead < 1 && rightFeet > 0 && posX < PlayScreen.mapWidth - 16) {
                    posX += 2;
                }
                if (sprite.getFrame() == sprite.getFrameCount() - 1) {
                    state = 13;
                    comboStep = 0;
                }
                break;
        }
        comboStep++;
        // the screen follows the hero
        worldX = Math.max(0, Math.min(posX - 120, PlayScreen.mapWidth - 240));
        offset(worldX, worldY);
    }

    /**
     * The body, and over it the effect while the energy lasts.
     */
    public final void paint(Graphics g) {
        if (deathState == 0) {
            sprite.draw(g);
            if (powerTicks > 0) {
                indicator.setPosition(sprite.getX(), sprite.getY());
                indicator.draw(g);
            }
        }
    }

    /**
     * A blow has landed: the chain goes on and the energy bar fills.
     */
    public final void landHit() {
        comboCount++;
        if (energy < 100) {
            // Energy starts at 0 and grows by 10, so it stops at exactly 100: ten blows fill the
            // bar.
            energy += 10;
        }
    }

    /**
     * Hit by an enemy.
     */
    public final void applyHit(int damage) {
        // A blocked hit leaves the chain intact.
        if (invincible) {
            return;
        }
        health -= damage;
        comboCount = 0;
        if (health <= 0) {
            health = 0;
            state = 14;
            comboStep = 0;
        }
        else if (state < 5) {
            state = 4;
        }
    }

    /**
     * Turns round, mirroring every action.
     */
    public final void flipSide() {
        int action = sprite.getSequence();
        if (side == 2) {
            side = 3;
            // The transform is set on each sequence in turn, then the sequence shown before is
            // restored.
            for (int i = 0; i < sprite.getSequenceCount(); i++) {
                sprite.setSequence(i);
                sprite.setTransform(0);
            }
        }
        else {
            side = 2;
            for (int i = 0; i < sprite.getSequenceCount(); i++) {
                sprite.setSequence(i);
                sprite.setTransform(2);
            }
        }
        sprite.setSequence(action);
    }

    // a step forward, unless a wall or no ground is ahead
    private void walk() {
        // A step needs a nonzero tile at foot level 32 pixels ahead, a zero tile 24 above it, and
        // 16 pixels of margin from the map edge.
        if (velocityX > 0 && rightHead < 1 && rightFeet > 0 && posX < PlayScreen.mapWidth - 16
                || velocityX < 0 && leftHead < 1 && leftFeet > 0 && posX > 16) {
            posX += velocityX;
        }
    }

    // the terrain around the feet
    private void sampleTerrain(int groundY) {
        leftFeet = GameManager.instance.levelScene.tileAt(posX - 32, groundY);
        rightFeet = GameManager.instance.levelScene.tileAt(posX + 32, groundY);
        centerTile = GameManager.instance.levelScene.tileAt(posX, groundY);
        leftHead = GameManager.instance.levelScene.tileAt(posX - 32, groundY - 24);
        rightHead = GameManager.instance.levelScene.tileAt(posX + 32, groundY - 24);
    }
}
