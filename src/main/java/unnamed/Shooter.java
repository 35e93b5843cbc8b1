/*
 * Runs one enemy that watches the player, patrols, closes in for melee, lobs an arcing shot,
 * reacts to hits and knockback, and drops loot once it is opened. Each tick, update runs a state
 * machine keyed on state (0 to 10). Shared game state comes from GameManager.instance.gameData:
 * the player, the story step and random(). paint draws the body, health bar and markers, and it
 * also moves the lobbed shot and checks whether that shot hits, so the shot only travels on frames
 * that are painted. sampleTerrain refreshes the tile probes that the movement branches read, and
 * switchSide mirrors every sprite sequence.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import J2ME.GameObject;

public final class Shooter extends GameObject
{

    /**
     * Sets up the fixed tables. shotArc holds the shot's vertical step for each paint: negative
     * values rise and positive values fall. fireFrames maps each paint tick of the fire animation
     * to an image index.
     */
    public Shooter()
    {
        new Random();
        // Each hop mode subtracts 2 per tick, so a hop lasts 64 / 2 = 32 ticks and moves 64 px
        // along each axis.
        jumpTicks = 64;
        shotArc = new int[] {
            -8, -5, -3, 0, 0, 0, 0, 0, 3, 5, 
            8
        };
        fireFrames = new int[] {
            0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 
            3, 3, 2, 2, 1, 1, 0, 0
        };
        health = 600;
        maxHealth = 600;
        timer = 0;
    }

    /**
     * The argument is only read by the knockback and fall branches, which compare it against the
     * map edges (32 and PlayScreen.mapWidth - 240 - 32).
     */
    public final void update(int i)
    {
        // A disabled enemy returns before any animation advances, so it stays frozen on its
        // current frame.
        if(!enabled)
            return;
        // The threshold is 30% of max health: (600 / 10) * 3 = 180. Below it, each tick spends one
        // point of life at melee power 40. Once life runs out, power drops to 20. State 3 refills
        // life to 400, so each hit restarts the stronger window.
        if(health < (maxHealth / 10) * 3)
            if(life > 0)
            {
                life--;
                power = 40;
            } else
            {
                power = 20;
            }
        // Animations advance every tick, even during a hop, because the hop returns before the
        // state machine runs.
        sprite.nextFrame();
        indicator.nextFrame();
        if(primaryActive)
            shotPrimary.nextFrame();
        if(secondaryActive)
            shotSecondary.nextFrame();
        // diagonal hop over a step or a gap
        if(jumpMode > 0)
        {
            // Mode 1 moves up-right, 2 down-right, 3 down-left and 4 up-left, each by 2 px per
            // axis per tick.
            if(jumpMode == 1)
            {
                posX += 2;
                posY -= 2;
                jumpTicks -= 2;
            } else
            if(jumpMode == 2)
            {
                posX += 2;
                posY += 2;
                jumpTicks -= 2;
            } else
            if(jumpMode == 3)
            {
                posX -= 2;
                posY += 2;
                jumpTicks -= 2;
            } else
            if(jumpMode == 4)
            {
                posX -= 2;
                posY -= 2;
                jumpTicks -= 2;
            }
            // The counter starts at 64, an even number, and falls by 2 each tick, so it lands
            // exactly on 0. Clearing jumpCounter lets the next step-down walk-in start over.
            if(jumpTicks == 0)
            {
                jumpMode = 0;
                jumpTicks = 64;
                jumpCounter = 0;
            }
            return;
        }
        switch(state)
        {
        // Idle. For the first 30 ticks it may turn toward the player and fire a shot if they share
        // a row within 80 px. After that it picks melee (within 40 px and facing the player) or
        // patrol. Player state 13 blocks every reaction to the player.
        case 0:
            heroX = GameManager.instance.gameData.player.sprite.getX();
            heroY = GameManager.instance.gameData.player.sprite.getY();
            setSequence(0);
            // A passive enemy stays in idle forever: it keeps sequence 0 and never fires or walks.
            if(passive)
                break;
            if(timer < 30)
            {
                timer++;
                if(!shotFired)
                {
                    if(GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && sprite.getX() > heroX - 80 && sprite.getX() < heroX && side == 2)
                        switchSide();
                    if(GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && sprite.getX() < heroX + 80 && sprite.getX() > heroX && side == 3)
                        switchSide();
                    if(GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && (sprite.getX() > heroX - 80 && sprite.getX() < heroX && side == 3 || sprite.getX() < heroX + 80 && sprite.getX() > heroX && side == 2))
                    {
                        // shotFired stays true until the impact animation ends in paint, so idle
                        // cannot queue a second shot while one is in flight.
                        state = 10;
                        shotFired = true;
                        return;
                    }
                }
                break;
            }
            // The 30-tick window is over, so the same facing test now uses the 40 px melee range.
            if(GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && sprite.getX() > heroX - 40 && sprite.getX() < heroX && side == 2)
                switchSide();
            if(GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && sprite.getX() < heroX + 40 && sprite.getX() > heroX && side == 3)
                switchSide();
            if(GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && (sprite.getX() > heroX - 40 && sprite.getX() < heroX && side == 3 || sprite.getX() < heroX + 40 && sprite.getX() > heroX && side == 2))
                state = 2;
            else
            {
                state = 1;
                setSequence(1);
            }
            // Resetting timer makes the next idle visit wait another 30 ticks before it can walk
            // or swing.
            timer = 0;
            return;

        // Patrol. In order, it chooses melee within 40 px, turning around if the player is within
        // 120 px behind, chasing if the player is within 120 px in front, and otherwise walking
        // until fuel, a wall or a ledge makes it turn.
        case 1:
            sampleTerrain();
            setSequence(1);
            heroX = GameManager.instance.gameData.player.sprite.getX();
            heroY = GameManager.instance.gameData.player.sprite.getY();
            if(GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && (sprite.getX() > heroX - 40 && sprite.getX() < heroX && side == 3 || sprite.getX() < heroX + 40 && sprite.getX() > heroX && side == 2))
            {
                state = 2;
                return;
            }
            if(GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && sprite.getX() > heroX - 120 && sprite.getX() < heroX && side == 2)
            {
                switchSide();
                setSequence(1);
                moveFuel = 150;
                return;
            }
            if(GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && sprite.getX() < heroX + 120 && sprite.getX() > heroX && side == 3)
            {
                switchSide();
                setSequence(1);
                moveFuel = 150;
                return;
            }
            if(GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && (sprite.getX() > heroX - 120 && sprite.getX() < heroX && side == 3 || sprite.getX() < heroX + 120 && sprite.getX() > heroX && side == 2))
            {
                // The bonus lets the fuel test pass until moveFuel reaches -80, which is 40 more 2
                // px steps while chasing. Every turn resets it to 0.
                chaseBonus = 80;
                // Facing right: tile 3 or 5 under the body starts an up-right hop. Tiles 7 or 8
                // first walk 20 px (jumpCounter climbs by 2 over 10 ticks), and then a down-right
                // hop starts.
                if(side == 3)
                    if(bodyTile == 3 || bodyTile == 5)
                        jumpMode = 1;
                    else
                    if((bodyTile == 7 || bodyTile == 8) && jumpCounter == 20)
                        jumpMode = 2;
                    else
                    if((bodyTile == 7 || bodyTile == 8) && jumpCounter < 20)
                    {
                        jumpCounter += 2;
                        posX += 2;
                    } else
                    if(moveFuel + chaseBonus > 0 && rightHeadBlock < 1 && rightGround > 0)
                    {
                        posX += 2;
                        moveFuel -= 2;
                    } else
                    {
                        switchSide();
                        moveFuel = 150;
                        chaseBonus = 0;
                        setSequence(1);
                    }
                // This block is checked after the right-facing block, so a turn from side 3 to
                // side 2 in the same tick can already step left or hop in this tick. Going left
                // reads bodyBlock: 4 or 5 hops down-left, and 6 or 8 hops up-left.
                if(side == 2)
                    if(bodyBlock == 4 || bodyBlock == 5)
                        jumpMode = 3;
                    else
                    if(bodyBlock == 6 || bodyBlock == 8)
                        jumpMode = 4;
                    else
                    if(moveFuel + chaseBonus > 0 && leftHeadBlock < 1 && leftGround > 0)
                    {
                        posX -= 2;
                        moveFuel -= 2;
                    } else
                    {
                        switchSide();
                        moveFuel = 150;
                        chaseBonus = 0;
                        setSequence(1);
                    }
                break;
            }
            // Same walk, hop and turn rules as the chase branch, but without the bonus, since the
            // player is not in range.
            if(side == 3)
                if(bodyTile == 3 || bodyTile == 5)
                    jumpMode = 1;
                else
                if((bodyTile == 7 || bodyTile == 8) && jumpCounter == 20)
                    jumpMode = 2;
                else
                if((bodyTile == 7 || bodyTile == 8) && jumpCounter < 20)
                {
                    jumpCounter += 2;
                    posX += 2;
                } else
                if(moveFuel > 0 && rightHeadBlock < 1 && rightGround > 0)
                {
                    posX += 2;
                    moveFuel -= 2;
                } else
                {
                    switchSide();
                    moveFuel = 150;
                    chaseBonus = 0;
                    setSequence(1);
                }
            if(side == 2)
                if(bodyBlock == 4 || bodyBlock == 5)
                    jumpMode = 3;
                else
                if(bodyBlock == 6 || bodyBlock == 8)
                    jumpMode = 4;
                else
                if(moveFuel > 0 && leftHeadBlock < 1 && leftGround > 0)
                {
                    posX -= 2;
                    moveFuel -= 2;
                } else
                {
                    switchSide();
                    moveFuel = 150;
                    chaseBonus = 0;
                    setSequence(1);
                }
            break;

        // Melee. Damage lands on any tick where the swing shows frame 3 and the player is within
        // 40 px in front on the same row. The player state 13 exception used elsewhere is not
        // checked here.
        case 2:
            setSequence(2);
            heroX = GameManager.instance.gameData.player.sprite.getX();
            heroY = GameManager.instance.gameData.player.sprite.getY();
            if(sprite.getY() == heroY && (sprite.getX() > heroX - 40 && sprite.getX() < heroX && side == 3 || sprite.getX() < heroX + 40 && sprite.getX() > heroX && side == 2) && sprite.getFrame() == 3)
            {
                // If the player faces the same way as the enemy, the player is turned to face it
                // before the hit is applied.
                if(side == 3 && GameManager.instance.gameData.player.side == 3 || side == 2 && GameManager.instance.gameData.player.side == 2)
                    GameManager.instance.gameData.player.flipSide();
                GameManager.instance.gameData.player.applyHit(power);
            }
            // Nothing below this runs until the swing reaches its last frame.
            if(sprite.getFrame() < sprite.getFrameCount() - 1)
                break;
            // Above 10% health (60 of 600) it retreats after each swing. At or below that, it
            // swings three times before retreating and then resets the count to 3.
            if(health > maxHealth / 10)
            {
                state = 8;
                setSequence(1);
                break;
            }
            attackRepeats--;
            if(attackRepeats > 0)
                break;
            state = 8;
            setSequence(1);
            attackRepeats = 3;
            break;

        case 3:
            // hurtVariant stays at -1 until a hit picks one, so the sequence chosen (hurtVariant +
            // 3) stays fixed for the whole reaction.
            if(hurtVariant == -1)
                hurtVariant = GameManager.instance.gameData.random(2);
            GameManager.instance.gameData.markShown = true;
            hitFlash = true;
            life = 400;
            timer = 0;
            setSequence(hurtVariant + 3);
            if(sprite.getFrame() < sprite.getFrameCount() - 1)
                break;
            // Once the hurt animation finishes, it returns to idle, or goes to the fallen state
            // (5) if health is gone.
            if(health > 0)
                state = 0;
            else
                state = 5;
            // Clearing the choice lets the next hit roll a new variant.
            hurtVariant = -1;
            break;

        // Knockback. While knockback is above zero, it slides knockbackStep px per tick away from
        // the side it faces. Side 2 faces left, so it moves right. Example: knockback 24 with step
        // 4 takes 6 ticks and moves 24 px.
        case 4:
            sampleTerrain();
            if(sprite.getSequence() != 5)
            {
                GameManager.instance.gameData.markShown = true;
                hitFlash = true;
            }
            timer = 0;
            setSequence(5);
            if(knockback > 0)
            {
                knockback -= knockbackStep;
                // A block at head height on either side cancels the slide, but knockback is still
                // used up.
                if(leftHeadBlock >= 1 || rightHeadBlock >= 1);
                else
                if(side == 2)
                {
                    // Horizontal movement is allowed only while the sprite's x or the argument is
                    // inside the map-edge bounds.
                    if(sprite.getX() < 208 || i < PlayScreen.mapWidth - 240 - 32)
                        posX += knockbackStep;
                } else
                if(side == 3)
                    if(sprite.getX() > 32 || i > 32)
                        posX -= knockbackStep;
            } else
            if(side == 3 && leftGround == 0 && i > 32)
            {
                posX -= 8;
                posY += 8;
                if(leftGround > 0)
                    state = 5;
            } else
            if(side == 2 && rightGround == 0 && i < PlayScreen.mapWidth - 240 - 32)
            {
                posX += 8;
                posY += 8;
                if(rightGround > 0)
                    state = 5;
            } else
            {
                // Otherwise it settles into the fallen state with the knockback values cleared.
                knockback = 0;
                knockbackStep = 0;
                state = 5;
            }
            offeredItem = -1;
            return;

        // Fallen. It plays sequences 5, 6 and 7 in order. Tracing stateTimer shows 3 ticks on 5, 3
        // ticks on 6, then 30 more ticks on 7 before it decides what to do next.
        case 5:
            sampleTerrain();
            // While it is not yet on sequence 7 and the path is clear on both sides, it slides 3
            // px per tick away from the side it faces.
            if(sprite.getSequence() != 7 && leftGround > 0 && rightGround > 0 && leftHeadBlock < 1 && rightHeadBlock < 1)
                if(side == 2)
                    posX += 3;
                else
                    posX -= 3;
            if(sprite.getSequence() == 5 || sprite.getSequence() == 6 || sprite.getSequence() == 7)
            {
                if(sprite.getSequence() == 5 && stateTimer == 2)
                {
                    setSequence(6);
                    stateTimer = 0;
                    break;
                }
                if(sprite.getSequence() == 6 && stateTimer == 2)
                {
                    setSequence(7);
                    stateTimer = 0;
                    break;
                }
                if(stateTimer < 30)
                {
                    stateTimer++;
                    break;
                }
                stateTimer = 0;
                if(health > 0)
                {
                    // A living enemy has a 50 in 100 chance of moving to the offer state with a
                    // random item; otherwise it returns to idle.
                    if(GameManager.instance.gameData.random(100) < 50)
                    {
                        state = 7;
                        offeredItem = GameManager.instance.gameData.random(3);
                    } else
                    {
                        state = 0;
                    }
                    // enraged only turns the indicator drawn by paint on; nothing here turns it
                    // back off.
                    if(health < (maxHealth / 10) * 3)
                    {
                        enraged = true;
                        break;
                    }
                } else
                {
                    // A dead enemy moves on to the dying state and counts one more kill on the
                    // player's deathCount.
                    state = 6;
                    GameManager.instance.gameData.player.deathCount++;
                    break;
                }
            } else
            {
                setSequence(5);
            }
            break;

        case 6:
            setSequence(7);
            // The effect spawns only once; animTimer then counts to 250 before deathState marks
            // it finished, which stops the body from being drawn.
            if(animTimer == 0)
            {
                // The effect spawns at the body's current position and also starts a screen shake.
                GameManager.instance.gameData.spawnEffect(1, posX, posY, 23);
                GameManager.instance.gameData.shakeActive = true;
                animTimer = 1;
            }
            if(animTimer < 250)
            {
                animTimer++;
            } else
            {
                deathState = 1;
                break;
            }
            break;

        case 7:
            // Starts the story scene (7) only once in a game; after 140 ticks it goes back
            // to melee or patrol.
            if(!GameManager.instance.gameData.cutsceneStarted)
            {
                GameManager.instance.gameData.cutsceneStarted = true;
                GameManager.instance.gameData.sceneBusy = true;
                GameManager.instance.gameData.nextScene = 7;
                GameManager.instance.levelScene.state = 2;
            }
            // For 140 ticks it holds sequence 9 while paint draws the offered item's key frame and
            // icon.
            if(timer < 140)
            {
                timer++;
                setSequence(9);
                break;
            }
            // After the wait, it uses the same 40 px melee test as idle to choose melee or patrol.
            heroX = GameManager.instance.gameData.player.sprite.getX();
            heroY = GameManager.instance.gameData.player.sprite.getY();
            if(GameManager.instance.gameData.player.state != 13 && sprite.getY() == heroY && (sprite.getX() > heroX - 40 && sprite.getX() < heroX && side == 3 || sprite.getX() < heroX + 40 && sprite.getX() > heroX && side == 2))
            {
                state = 2;
            } else
            {
                state = 1;
                setSequence(1);
            }
            timer = 0;
            // Clearing offeredItem stops paint from treating an item as still on offer.
            offeredItem = -1;
            break;

        // Retreat. It backs away 2 px per tick for up to 30 px (15 ticks), adding back 2 fuel per
        // step. A wall or a missing floor on either side ends the retreat early.
        case 8:
            sampleTerrain();
            heroX = GameManager.instance.gameData.player.sprite.getX();
            heroY = GameManager.instance.gameData.player.sprite.getY();
            if(retreatSteps > 0 && leftHeadBlock < 1 && rightHeadBlock < 1 && leftGround > 0 && rightGround > 0)
            {
                if(side == 2)
                    posX += 2;
                else
                if(side == 3)
                    posX -= 2;
                moveFuel += 2;
                retreatSteps -= 2;
                break;
            } else
            {
                // retreatSteps is restored only here, so every retreat gets the full 30 px.
                state = 0;
                retreatSteps = 30;
                setSequence(0);
                break;
            }

        // Opening takes 15 ticks, which paint shows as a white bar. After that it is marked
        // finished and the loot is rolled.
        case 9:
            if(openTicks < 15)
            {
                openTicks++;
                break;
            }
            state = 6;
            deathState = 1;
            // Clearing both boss fields and the marks detaches this enemy from the level before
            // the reward shows. The player is set to state 5.
            GameManager.instance.gameData.activeBossId = -1;
            GameManager.instance.gameData.activeBossSlot = -1;
            GameManager.instance.gameData.player.state = 5;
            GameManager.instance.gameData.clearMarks();
            GameManager.instance.gameData.showReward = true;
            // Loot roll out of 100: below 30 coins, below 60 a potion, below 90 ammo (items 7 to
            // 10), otherwise a gem (items 17 to 21). Ammo and gems need story step above 22, otherwise
            // the "nothing" message shows.
            int roll = GameManager.instance.gameData.random(100);
            // The cash result always succeeds and adds 500 to the score.
            if(roll < 30)
            {
                GameManager.instance.gameData.itemMessage = "500 USD";
                GameManager.instance.gameData.player.score += 500;
            } else
            if(roll < 60)
            {
                // The item is added only if canAddItem allows it. If not, the refusal message is
                // shown and nothing is given.
                if(GameManager.instance.gameData.canAddItem(11, 0, 0))
                {
                    GameManager.instance.gameData.addItem(11);
                    GameManager.instance.gameData.itemMessage = "B\u00ecnh m\u00e1u";
                } else
                {
                    GameManager.instance.gameData.itemMessage = "Bal\u00f4 \u0111\u00e3 \u0111\u1ea7y";
                }
            } else
            if(roll < 90 && GameManager.instance.gameData.storyStep > 22)
            {
                int ammoItem = GameManager.instance.gameData.random(4) + 7;
                if(GameManager.instance.gameData.canAddItem(ammoItem, 0, 0))
                {
                    GameManager.instance.gameData.addItem(ammoItem);
                    GameManager.instance.gameData.itemMessage = "B\u0103ng \u0111\u1ea1n";
                } else
                {
                    GameManager.instance.gameData.itemMessage = "Bal\u00f4 \u0111\u00e3 \u0111\u1ea7y";
                }
            } else
            if(GameManager.instance.gameData.storyStep > 22)
            {
                int gemItem = GameManager.instance.gameData.random(5) + 17;
                if(GameManager.instance.gameData.canAddItem(gemItem, 0, 0))
                {
                    GameManager.instance.gameData.addItem(gemItem);
                    if(gemItem == 17)
                        GameManager.instance.gameData.itemMessage = "\u0110\u00e1 H\u1ed3ng Ng\u1ecdc";
                    else
                    if(gemItem == 18)
                        GameManager.instance.gameData.itemMessage = "H\u1eafc Tr\u00e2n Ch\u00e2u";
                    else
                    if(gemItem == 19)
                        GameManager.instance.gameData.itemMessage = "Kim C\u01b0\u01a1ng";
                    else
                    if(gemItem == 20)
                        GameManager.instance.gameData.itemMessage = "Nh\u1eabn v\u00e0ng";
                    else
                    if(gemItem == 21)
                        GameManager.instance.gameData.itemMessage = "Th\u1ecfi v\u00e0ng";
                } else
                {
                    GameManager.instance.gameData.itemMessage = "Bal\u00f4 \u0111\u00e3 \u0111\u1ea7y";
                }
            } else
            {
                GameManager.instance.gameData.itemMessage = "Kh\u00f4ng c\u00f3 g\u00ec";
            }
            break;

        // Throw. At animation frame 6 it launches the shot once, since primaryActive guards it.
        // The shot starts 50 px above the feet with velocity shotArc[0] = -8.
        case 10:
            setSequence(10);
            if(!primaryActive && sprite.getFrame() >= 6)
            {
                secondaryActive = false;
                primaryActive = true;
                shotPhase = 0;
                shotVelocity = shotArc[0];
                shotX = posX;
                shotY = posY - 50;
                // The flight direction is stored separately, so the shot keeps its course if the
                // enemy turns while it is in the air.
                shotSide = side;
            }
            if(sprite.getFrame() == sprite.getFrameCount() - 1)
            {
                // At story step 11 it goes passive after its first lob and never fires or moves again.
                if(GameManager.instance.gameData.storyStep == 11)
                    passive = true;
                // The throw ends on the last frame. shotFired is still set, so idle will not fire
                // again until the impact finishes.
                state = 0;
                setSequence(0);
            }
            break;
        }
    }

    /**
     * Only subtracts, so health can drop below zero. The checks against health > 0 in the hurt and
     * fallen states handle death.
     */
    public final void takeDamage(int i)
    {
        health -= i;
    }

    /**
     * Toggles between side 2 (left) and side 3 (right). Each sequence gets transform 2 for side 2
     * and transform 0 for side 3.
     */
    public final void switchSide()
    {
        if(side == 2)
        {
            side = 3;
            // The transform is set on every sequence so that later sequence changes keep the
            // facing. The loop leaves the sprite on the last sequence, which is why callers call
            // setSequence again afterward.
            for(int i = 0; i < sprite.getSequenceCount(); i++)
            {
                sprite.setSequence(i);
                sprite.setTransform(0);
            }

        } else
        {
            side = 2;
            for(int j = 0; j < sprite.getSequenceCount(); j++)
            {
                sprite.setSequence(j);
                sprite.setTransform(2);
            }

        }
    }

    /**
     * The body and its bars are drawn at the sprite's own coordinates. i and j are subtracted only
     * from the shot's world position.
     */
    public final void paint(Graphics g, int i, int j)
    {
        if(deathState == 0)
        {
            // The enraged marker is drawn 35 px above the body, except while knocked back, fallen,
            // dying or opening.
            if(enraged && state != 5 && state != 4 && state != 6 && state != 9)
            {
                indicator.setX(sprite.getX());
                indicator.setY(sprite.getY() - 35);
                indicator.draw(g);
            }
            sprite.draw(g);
            if(health > 0)
            {
                // The health bar is 40 px wide, with green width health * 40 / maxHealth. For
                // example, 300 of 600 gives 20 px.
                g.drawImage(GameManager.instance.gameData.healthBarFrame, sprite.getX() - 24 - 4, (sprite.getY() - 60) - 7 - 4, 20);
                // After damage, a red trail is drawn under the green bar. It shrinks by one health
                // point per paint for 30 paints and then snaps to health. Example: shownHealth 600
                // and health 400 give a trail of 40 px, shrinking to 38 px before it snaps.
                if(shownHealth != health)
                {
                    g.setColor(248, 17, 76);
                    g.fillRect(sprite.getX() - 25, (sprite.getY() - 60) - 8, ((shownHealth - hurtTimer) * 40) / maxHealth, 3);
                    hurtTimer++;
                    if(hurtTimer > 30)
                    {
                        shownHealth = health;
                        hurtTimer = 0;
                    }
                }
                g.setColor(156, 255, 0);
                g.fillRect(sprite.getX() - 25, (sprite.getY() - 60) - 8, (health * 40) / maxHealth, 3);
                // Max health is drawn to the right of x + 1, current health right-aligned before x
                // - 8, and digit image 10 between them.
                GameManager.instance.gameData.drawNumber(g, sprite.getX() + 1, (sprite.getY() - 60) - 19, maxHealth);
                GameManager.instance.gameData.drawNumberRight(g, sprite.getX() - 8, (sprite.getY() - 60) - 19, health);
                g.drawImage(GameManager.instance.gameData.digitImages[10], sprite.getX() - 7, (sprite.getY() - 60) - 19, 20);
                if(state == 7)
                {
                    GameManager.instance.gameData.drawKeyFrame(g, sprite.getX(), sprite.getY() - 70);
                    GameManager.instance.gameData.drawKeyIcon(g, sprite.getX(), sprite.getY() - 90, offeredItem);
                }
            }
            if(animating)
            {
                // Frames advance once per paint. The story step moves from 27 to 28 and from 201 to 202
                // happen when the animation finishes.
                g.drawImage(GameManager.instance.gameData.fireImages[fireFrames[fireTick]], sprite.getX(), sprite.getY() - 60, 33);
                // The animation ends when fireTick reaches the last index, so the final table
                // entry is never drawn: 17 images over 17 paints.
                if(fireTick < fireFrames.length - 1)
                    fireTick++;
                if(fireTick == fireFrames.length - 1)
                {
                    animating = false;
                    fireTick = 0;
                    if(GameManager.instance.gameData.storyStep == 27)
                        GameManager.instance.gameData.storyStep = 28;
                    else
                    if(GameManager.instance.gameData.storyStep == 201)
                        GameManager.instance.gameData.storyStep = 202;
                }
            }
            if(hitFlash)
            {
                if(side == 2)
                    GameManager.instance.gameData.drawHitMark(g, sprite.getX(), sprite.getY() - 33, 0);
                else
                if(side == 3)
                    GameManager.instance.gameData.drawHitMark(g, sprite.getX(), sprite.getY() - 33, 0);
                // The hit mark stays until the game clears markShown.
                if(!GameManager.instance.gameData.markShown)
                    hitFlash = false;
            }
            if(state == 9)
            {
                // The opening bar fills as openTicks * 40 / 15. For example, tick 9 gives 24 px.
                g.drawImage(GameManager.instance.gameData.healthBarFrame, sprite.getX() - 24 - 4, (sprite.getY() - 60) - 7 - 4, 20);
                g.setColor(0xffffff);
                g.fillRect(sprite.getX() - 25, (sprite.getY() - 60) - 8, (openTicks * 40) / 15, 3);
            } else
            {
                // Resetting outside the opening state makes every opening start from an empty bar.
                openTicks = 0;
            }
        }
        // Phase 0 is the shot flying. Phase 1 shows the landed sequence for 20 paints and then
        // hands over to the impact sprite.
        if(primaryActive)
        {
            if(shotPhase == 0)
                shotPrimary.setSequence(0);
            else
            if(shotPhase == 1)
            {
                shotPrimary.setSequence(1);
                if(landTicks < 20)
                {
                    landTicks++;
                } else
                {
                    primaryActive = false;
                    secondaryActive = true;
                    landTicks = 0;
                }
            }
            shotPrimary.setX(shotX - i);
            shotPrimary.setY(shotY - j);
            shotPrimary.draw(g);
            // The impact sprite is held at its start while the flying shot is shown, so the impact
            // always plays from the beginning.
            shotSecondary.resetAnim(0);
            if(shotPhase == 0)
            {
                // move the shot vertically along the arc until it reaches the ground
                int k = Math.abs(shotVelocity);
                // Each paint uses the previous velocity and then advances to the next arc entry;
                // the last entry, 8, repeats until landing. Trace: it rises 8, 5 and 3 px (16 in
                // all), holds for five paints, then falls 3, 5, and 8 per paint.
                int direction = shotVelocity;
                if(arcIndex < shotArc.length - 1)
                {
                    arcIndex++;
                    shotVelocity = shotArc[arcIndex];
                }
                do
                {
                    if(k <= 0)
                        break;
                    if(direction < 0 && k > 0)
                        shotY--;
                    else
                    if(direction > 0 && k > 0)
                    {
                        shotY++;
                        // Landing is checked against the enemy's current posY, one pixel at a
                        // time, so the shot stops exactly on that line even in the middle of a
                        // step.
                        if(shotY >= posY)
                        {
                            shotPhase = 1;
                            shotVelocity = 0;
                            j = 0;
                            arcIndex = 0;
                            break;
                        }
                    }
                    if(k > 0)
                        k--;
                } while(true);
                // The shot moves 4 px per paint toward the side stored at launch.
                if(shotSide == 3)
                    shotX += 4;
                else
                if(shotSide == 2)
                    shotX -= 4;
            }
        }
        if(secondaryActive)
        {
            shotSecondary.setX(shotX - i);
            shotSecondary.setY(shotY - j);
            // The impact hurts on frame 3. A player within 40 px horizontally takes 256 damage
            // and, unless locked, is forced into state 14 with their combo cleared. This frame
            // also shakes the terrain and the scene.
            if(shotSecondary.getFrame() == 3)
            {
                heroX = GameManager.instance.gameData.player.sprite.getX();
                heroY = GameManager.instance.gameData.player.sprite.getY();
                if(shotSecondary.getX() > heroX - 40 && shotSecondary.getX() < heroX + 40)
                {
                    GameManager.instance.gameData.player.applyHit(256);
                    if(!GameManager.instance.gameData.player.locked)
                    {
                        GameManager.instance.gameData.player.state = 14;
                        GameManager.instance.gameData.player.comboCount = 0;
                        GameManager.instance.gameData.player.comboStep = 0;
                    }
                }
                TerrainMap.shakeFrames = 6;
                GameManager.instance.levelScene.shakeHeight = 2;
            }
            // On the impact's last frame both shot flags are cleared, and shotFired is cleared
            // too, so idle can fire again.
            if(shotSecondary.getFrame() == shotSecondary.getFrameCount() - 1)
            {
                secondaryActive = false;
                primaryActive = false;
                shotFired = false;
                shotPhase = 0;
            }
            shotSecondary.draw(g);
        }
    }

    /**
     * Skips setSequence when the sequence is unchanged so the running animation is not restarted
     * every tick.
     */
    public final void setSequence(int i)
    {
        if(i == sprite.getSequence())
        {
            return;
        } else
        {
            sprite.setSequence(i);
            return;
        }
    }

    /**
     * Reads six tiles around the feet point: 32 px to each side at foot level, the body point
     * itself, and 32 px to each side 24 px higher. Without a level scene it returns early and the
     * old readings stay.
     */
    private void sampleTerrain()
    {
        if(GameManager.instance.levelScene == null)
            return;
        leftGround = GameManager.instance.levelScene.tileAt(posX - 32, posY);
        rightGround = GameManager.instance.levelScene.tileAt(posX + 32, posY);
        bodyBlock = GameManager.instance.levelScene.tileAt(posX, posY);
        bodyTile = GameManager.instance.levelScene.tileAt(posX, posY);
        leftHeadBlock = GameManager.instance.levelScene.tileAt(posX - 32, posY - 24);
        rightHeadBlock = GameManager.instance.levelScene.tileAt(posX + 32, posY - 24);
    }

    private int shotX;
    private int shotY;
    /**
     * Melee damage passed to applyHit. It stays 61 until the 30% health rule first sets 40 or 20.
     */
    private int power = 61;
    /**
     * Number of swings left in the low-health melee combo.
     */
    private int attackRepeats = 3;
    /**
     * Ticks of power 40 left below 30% health before power drops to 20.
     */
    private int life = 400;
    /**
     * Pixels of patrol walking left before it turns around. It is refilled to 150 on each turn and
     * raised by retreats.
     */
    public int moveFuel = 150;
    private int retreatSteps = 30;
    /**
     * Remaining knockback distance and the per-tick slide, both set outside this class and used by
     * the knockback state.
     */
    public int knockback;
    public int knockbackStep;
    public int justice;
    public int grit;
    public int exercise;
    public int silent;
    /**
     * Item on offer during state 7, or -1 when no item is on offer.
     */
    public int offeredItem = -1;
    private boolean hitFlash;
    private int openTicks;
    /**
     * Shot flight phase: 0 while airborne, 1 after landing.
     */
    private int shotPhase;
    private int landTicks;
    private int shotSide;
    public AnimatedSprite shotPrimary;
    public AnimatedSprite shotSecondary;
    private boolean shotFired;
    public boolean primaryActive;
    public boolean secondaryActive;
    public boolean passive;
    public boolean animating;
    private boolean enraged;
    /**
     * The hurt sequence offset in use, or -1 when none has been chosen yet.
     */
    private int hurtVariant = -1;
    private int chaseBonus = 0;
    public boolean enabled = true;
    private int heroX;
    private int heroY;
    private int jumpTicks;
    /**
     * 0 means not hopping. 1 to 4 select the hop direction used at the top of update.
     */
    private int jumpMode;
    /**
     * Pixels walked toward a tile 7 or 8 before the down-right hop starts at 20.
     */
    private int jumpCounter;
    private int shotArc[];
    /**
     * Position in shotArc. It resets to 0 only when a shot lands.
     */
    private int arcIndex;
    private int shotVelocity;
    /**
     * Tile values from sampleTerrain. Zero ground means no floor, and any head value of 1 or more
     * blocks movement.
     */
    private byte leftGround;
    private byte rightGround;
    private byte leftHeadBlock;
    private byte rightHeadBlock;
    private byte bodyBlock;
    private byte bodyTile;
    private int fireTick;
    private int fireFrames[];
}
