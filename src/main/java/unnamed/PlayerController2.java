/*
 * Drives one enemy through a per-tick state machine and draws it with its health bar and overlays.
 * update first applies the low-health damage cut and advances both sprites. It then either
 * continues a diagonal slope move (jumpMode) or runs the branch for state, which reads the player
 * from GameManager.instance.gameData and writes back hits, player state and scene flags.
 * sampleTerrain fills the six tile fields that the walking, knockback and retreat states read, so
 * those states call it before testing them. paint also moves state along: it advances and ends the
 * speech bubble of state 10, and it resets frameCounter outside state 9, which the defeat delay in
 * update relies on.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import J2ME.GameObject;

public final class PlayerController2
  extends GameObject
{
  /**
   * Damage passed to the player's applyHit; state 2 sets it per combo stage (58, 65, 88) and the
   * low-health check at the top of update lowers it to 40 or 20.
   */
  private int attackDamage = 58;
  /**
   * Ticks of the 40-damage phase once health is low: one is spent per tick, so 400 ticks at 40
   * before it drops to 20; state 3 refills it.
   */
  private int energy = 400;
  /**
   * Patrol budget in pixels for state 1: each 2-pixel step spends 2, so 150 gives 75 steps before
   * the actor turns; every turn resets it.
   */
  private int countdown = 150;
  /**
   * Retreat distance for state 8 in pixels, spent 2 per tick (15 ticks) and restored to 30 when
   * the retreat ends.
   */
  private int resetCounter = 30;
  /**
   * Remaining knockback for state 4, reduced by step each tick; both values are public and set
   * from outside this class.
   */
  public int pending;
  public int step;
  public int baseX;
  public int baseY;
  public int speed;
  public int score;
  /**
   * Icon choice drawn over the actor in state 7; -1 when none is chosen.
   */
  public int variant = -1;
  private boolean showEffect;
  private boolean showIndicator;
  private int frameCounter;
  /**
   * Added to 4 to pick the hurt sequence in state 3; -1 means a new random pick is due.
   */
  private int pendingState;
  /**
   * Extra patrol allowance of 80 granted while the player is ahead within 120 pixels, so the actor
   * keeps closing in after countdown runs out.
   */
  private int bonus = 0;
  private boolean active = true;
  private int targetX;
  private int targetY;
  /**
   * Diagonal move length: 2 is taken per tick, so 64 gives 32 ticks and 64 pixels on each axis; it
   * must stay even to reach 0 exactly.
   */
  private int jumpTimer = 64;
  private int jumpMode;
  /**
   * Pixels walked right over a tile of type 7 or 8 before the downward diagonal starts at 20.
   */
  private int jumpCounter;
  /**
   * Tiles 32 pixels to each side at foot level; a value above 0 counts as floor ahead.
   */
  private byte leftGround;
  private byte rightGround;
  /**
   * Tiles 32 pixels to each side and 24 pixels up; only values below 1 let the actor move that
   * way.
   */
  private byte leftCeiling;
  private byte rightCeiling;
  private byte centerTypeA;
  private byte centerTypeB;
  private String[] messages = { "", "" };
  private int messageIndex = -1;
  /**
   * Half width of the speech bubble in pixels, grown and shrunk by 4 per frame in paint.
   */
  private int messageOffset;
  /**
   * 0 while the bubble opens, then counts painted frames up to 100 while it stays open.
   */
  private int messageTimer;
  private int[] frameSequence = new int[] { 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0 };
  
  public PlayerController2()
  {
    new Random();
    
    // Health starts full at 1500, so the low-health threshold maxHealth / 10 * 3 works out to 450.
    this.health = 1500;
    this.maxHealth = 1500;
    this.timer = 0;
  }
  
  /**
   * viewX is read only in state 4, to stop knockback near the map ends. A running diagonal move
   * takes the whole tick and skips the state switch.
   */
  public final void update(int viewX)
  {
    if (!this.active) {
      return;
    }
    // Runs before the switch every tick, so while health is under 30 percent it overwrites the
    // combo damage from state 2 on the tick after each change.
    if (this.health < this.maxHealth / 10 * 3)
    {
      if (this.energy > 0)
      {
        this.energy -= 1;
        this.attackDamage = 40;
      }
      else
      {
        this.attackDamage = 20;
      }
    }
    this.sprite.nextFrame();
    this.indicator.nextFrame();
    // jumpMode 1 moves up-right, 2 down-right, 3 down-left and 4 up-left, 2 pixels per axis per
    // tick.
    if (this.jumpMode > 0)
    {
      if (this.jumpMode == 1)
      {
        this.posX += 2;
        this.posY -= 2;
        this.jumpTimer -= 2;
      }
      else if (this.jumpMode == 2)
      {
        this.posX += 2;
        this.posY += 2;
        this.jumpTimer -= 2;
      }
      else if (this.jumpMode == 3)
      {
        this.posX -= 2;
        this.posY += 2;
        this.jumpTimer -= 2;
      }
      else if (this.jumpMode == 4)
      {
        this.posX -= 2;
        this.posY -= 2;
        this.jumpTimer -= 2;
      }
      // When the move ends the timer and the slope walk counter are reset, so the next slope
      // starts fresh.
      if (this.jumpTimer == 0)
      {
        this.jumpMode = 0;
        this.jumpTimer = 64;
        this.jumpCounter = 0;
        return;
      }
    }
    else
    {
      switch (this.state)
      {
      // Idle: waits 60 ticks, then turns if the player is within 80 pixels behind on the same row,
      // attacks if within 40 pixels in front, and otherwise starts walking.
      case 0: 
        if (this.timer < 60)
        {
          this.timer += 1;
          setAnimation(0);
          return;
        }
        this.targetX = GameManager.instance.gameData.player.sprite.getX();
        this.targetY = GameManager.instance.gameData.player.sprite.getY();
        // side 3 faces right and side 2 faces left, matching the way each side walks in state 1;
        // these checks are skipped while the player's state is 13.
        if ((GameManager.instance.gameData.player.state != 13) && (this.sprite.getY() == this.targetY) && (this.sprite.getX() > this.targetX - 80) && (this.sprite.getX() < this.targetX) && (this.side == 2))
        {
          flipDirection();
          setAnimation(0);
        }
        if ((GameManager.instance.gameData.player.state != 13) && (this.sprite.getY() == this.targetY) && (this.sprite.getX() < this.targetX + 80) && (this.sprite.getX() > this.targetX) && (this.side == 3))
        {
          flipDirection();
          setAnimation(0);
        }
        // Because the turn above has already run, a player just behind within 40 pixels is
        // attacked on the same tick.
        if ((GameManager.instance.gameData.player.state != 13) && (this.sprite.getY() == this.targetY) && (((this.sprite.getX() > this.targetX - 40) && (this.sprite.getX() < this.targetX) && (this.side == 3)) || ((this.sprite.getX() < this.targetX + 40) && (this.sprite.getX() > this.targetX) && (this.side == 2))))
        {
          this.state = 2;
        }
        else
        {
          this.state = 1;
          setAnimation(1);
        }
        this.timer = 0;
        break;
      case 1: 
        // walk towards the target, taking slopes on the way
        sampleTerrain();
        
        this.targetX = GameManager.instance.gameData.player.sprite.getX();
        this.targetY = GameManager.instance.gameData.player.sprite.getY();
        // Checks run in priority order: attack within 40, turn if behind within 120, chase if
        // ahead within 120, else plain patrol.
        if ((GameManager.instance.gameData.player.state != 13) && (this.sprite.getY() == this.targetY) && (((this.sprite.getX() > this.targetX - 40) && (this.sprite.getX() < this.targetX) && (this.side == 3)) || ((this.sprite.getX() < this.targetX + 40) && (this.sprite.getX() > this.targetX) && (this.side == 2))))
        {
          this.state = 2;
        }
        else if ((GameManager.instance.gameData.player.state != 13) && (this.sprite.getY() == this.targetY) && (this.sprite.getX() > this.targetX - 120) && (this.sprite.getX() < this.targetX) && (this.side == 2))
        {
          flipDirection();
          setAnimation(1);
          this.countdown = 150;
        }
        else if ((GameManager.instance.gameData.player.state != 13) && (this.sprite.getY() == this.targetY) && (this.sprite.getX() < this.targetX + 120) && (this.sprite.getX() > this.targetX) && (this.side == 3))
        {
          flipDirection();
          setAnimation(1);
          this.countdown = 150;
        }
        else if ((GameManager.instance.gameData.player.state != 13) && (this.sprite.getY() == this.targetY) && (((this.sprite.getX() > this.targetX - 120) && (this.sprite.getX() < this.targetX) && (this.side == 3)) || ((this.sprite.getX() < this.targetX + 120) && (this.sprite.getX() > this.targetX) && (this.side == 2))))
        {
          // The test below is countdown + bonus > 0, so with countdown at 0 the chase still takes
          // 40 more 2-pixel steps on the 80 bonus.
          this.bonus = 80;
          if (this.side == 3)
          {
            // centerTypeA and centerTypeB read the same tile under posX, posY; right-moving
            // branches test B and left-moving ones test A. On 7 or 8 the actor first walks 20
            // pixels right, then starts the downward diagonal.
            if ((this.centerTypeB == 3) || (this.centerTypeB == 5))
            {
              this.jumpMode = 1;
            }
            else if (((this.centerTypeB == 7) || (this.centerTypeB == 8)) && (this.jumpCounter == 20))
            {
              this.jumpMode = 2;
            }
            else if (((this.centerTypeB == 7) || (this.centerTypeB == 8)) && (this.jumpCounter < 20))
            {
              this.jumpCounter += 2;
              this.posX += 2;
            }
            else if ((this.countdown + this.bonus > 0) && (this.rightCeiling < 1) && (this.rightGround > 0))
            {
              this.posX += 2;
              this.countdown -= 2;
            }
            else
            {
              flipDirection();
              this.countdown = 150;
              this.bonus = 0;
              setAnimation(1);
            }
          }
          if (this.side == 2)
          {
            if ((this.centerTypeA == 4) || (this.centerTypeA == 5))
            {
              this.jumpMode = 3;
            }
            else if ((this.centerTypeA == 6) || (this.centerTypeA == 8))
            {
              this.jumpMode = 4;
            }
            else if ((this.countdown + this.bonus > 0) && (this.leftCeiling < 1) && (this.leftGround > 0))
            {
              this.posX -= 2;
              this.countdown -= 2;
            }
            else
            {
              flipDirection();
              this.countdown = 150;
              this.bonus = 0;
              setAnimation(1);
            }
          }
        }
        else
        {
          // Outside chase range the same slope and patrol rules apply, without the bonus.
          if (this.side == 3)
          {
            if ((this.centerTypeB == 3) || (this.centerTypeB == 5))
            {
              this.jumpMode = 1;
            }
            else if (((this.centerTypeB == 7) || (this.centerTypeB == 8)) && (this.jumpCounter == 20))
            {
              this.jumpMode = 2;
            }
            else if (((this.centerTypeB == 7) || (this.centerTypeB == 8)) && (this.jumpCounter < 20))
            {
              this.jumpCounter += 2;
              this.posX += 2;
            }
            else if ((this.countdown > 0) && (this.rightCeiling < 1) && (this.rightGround > 0))
            {
              this.posX += 2;
              this.countdown -= 2;
            }
            else
            {
              flipDirection();
              this.countdown = 150;
              this.bonus = 0;
              setAnimation(1);
            }
          }
          if (this.side == 2) {
            if ((this.centerTypeA == 4) || (this.centerTypeA == 5))
            {
              this.jumpMode = 3;
            }
            else if ((this.centerTypeA == 6) || (this.centerTypeA == 8))
            {
              this.jumpMode = 4;
            }
            else if ((this.countdown > 0) && (this.leftCeiling < 1) && (this.leftGround > 0))
            {
              this.posX -= 2;
              this.countdown -= 2;
            }
            else
            {
              flipDirection();
              this.countdown = 150;
              this.bonus = 0;
              setAnimation(1);
            }
          }
        }
        break;
      case 2: 
        // The combo starts at sequence 2 unless one of its sequences is already playing, so later
        // ticks don't restart it.
        if ((this.sprite.getSequence() != 2) && (this.sprite.getSequence() != 3) && (this.sprite.getSequence() != 6))
        {
          setAnimation(2);
          this.attackDamage = 58;
        }
        this.targetX = GameManager.instance.gameData.player.sprite.getX();
        this.targetY = GameManager.instance.gameData.player.sprite.getY();
        // the target is hit on the striking frame of each attack animation
        if ((this.sprite.getY() == this.targetY) && (((this.sprite.getX() > this.targetX - 40) && (this.sprite.getX() < this.targetX) && (this.side == 3)) || ((this.sprite.getX() < this.targetX + 40) && (this.sprite.getX() > this.targetX) && (this.side == 2))) && (((this.sprite.getSequence() == 2) && (this.sprite.getFrame() == 2)) || ((this.sprite.getSequence() == 3) && (this.sprite.getFrame() == 3)) || ((this.sprite.getSequence() == 6) && (this.sprite.getFrame() == 3))))
        {
          // If both face the same way, the player is turned round before the hit is applied.
          if (((this.side == 3) && (GameManager.instance.gameData.player.side == 3)) || ((this.side == 2) && (GameManager.instance.gameData.player.side == 2))) {
            GameManager.instance.gameData.player.flipSide();
          }
          GameManager.instance.gameData.player.applyHit(this.attackDamage);
          // The final stage also puts the player in state 14 and clears its combo fields unless
          // the player is locked.
          if ((this.sprite.getSequence() == 6) && (!GameManager.instance.gameData.player.locked))
          {
            GameManager.instance.gameData.player.state = 14;
            GameManager.instance.gameData.player.comboStep = 0;
            GameManager.instance.gameData.player.comboCount = 0;
          }
        }
        // On the last frame the combo chains sequence 2 to 3 to 6; after 6 the actor returns to
        // idle.
        if (this.sprite.getFrame() == this.sprite.getFrameCount() - 1) {
          if (this.sprite.getSequence() == 2)
          {
            setAnimation(3);
            this.attackDamage = 65;
          }
          else if (this.sprite.getSequence() == 3)
          {
            setAnimation(6);
            this.attackDamage = 88;
          }
          else if (this.sprite.getSequence() == 6)
          {
            this.attackDamage = 58;
            this.state = 0;
            setAnimation(0);
            // With storyStep 36 the idle wait starts at 2, so it lasts 58 ticks instead of 60.
            if (GameManager.instance.gameData.storyStep == 36) {
              this.timer = 2;
            }
          }
        }
        break;
      case 3: 
        // Plays sequence 4 or 5 once, then goes idle, or to state 11 if health is gone.
        if (this.pendingState == -1) {
          this.pendingState = GameManager.instance.gameData.random(2);
        }
        GameManager.instance.gameData.markShown = true;
        this.showEffect = true;
        this.energy = 400;
        this.timer = 0;
        setAnimation(this.pendingState + 4);
        if (this.sprite.getFrame() >= this.sprite.getFrameCount() - 1)
        {
          if (this.health > 0) {
            this.state = 0;
          } else {
            this.state = 11;
          }
          this.pendingState = -1;
        }
        break;
      // Knockback: while pending is above 0 the actor slides step pixels opposite its facing each
      // tick if neither side has a ceiling tile. Then it drops 8 pixels down and back per tick
      // while there is no floor behind, and once floor is found the last branch moves it to state
      // 5.
      case 4: 
        sampleTerrain();
        if (this.sprite.getSequence() != 7)
        {
          GameManager.instance.gameData.markShown = true;
          this.showEffect = true;
        }
        this.timer = 0;
        setAnimation(7);
        if (this.pending > 0)
        {
          this.pending -= this.step;
          if ((this.leftCeiling < 1) && (this.rightCeiling < 1)) {
            if (this.side == 2)
            {
              // Movement stops when the sprite is at or right of x 208 and viewX is at or beyond
              // mapWidth - 272; the leftward case mirrors this at 32.
              if ((this.sprite.getX() < 208) || (viewX < PlayScreen.mapWidth - 240 - 32)) {
                this.posX += this.step;
              }
            }
            else if ((this.side == 3) && ((this.sprite.getX() > 32) || (viewX > 32)))
            {
              this.posX -= this.step;
            }
          }
        }
        else if ((this.side == 3) && (this.leftGround == 0) && (viewX > 32))
        {
          this.posX -= 8;
          this.posY += 8;
          if (this.leftGround > 0) {
            this.state = 5;
          }
        }
        else if ((this.side == 2) && (this.rightGround == 0) && (viewX < PlayScreen.mapWidth - 240 - 32))
        {
          this.posX += 8;
          this.posY += 8;
          if (this.rightGround > 0) {
            this.state = 5;
          }
        }
        else
        {
          // Clearing pending and step ends the knockback, so a later hit must set them again.
          this.pending = 0;
          this.step = 0;
          this.state = 5;
        }
        this.variant = -1;
        break;
      // Recovery: sequences 7 and 8 each hold for 2 ticks, counted by stateTimer in the last
      // branch, then 9 holds 30 ticks before the next decision.
      case 5: 
        sampleTerrain();
        if ((this.sprite.getSequence() != 7) && (this.sprite.getSequence() != 8) && (this.sprite.getSequence() != 9))
        {
          setAnimation(7);
          if (this.side == 2) {
            this.posX += 2;
          } else {
            this.posX -= 2;
          }
        }
        else if ((this.sprite.getSequence() == 7) && (this.stateTimer == 2))
        {
          setAnimation(8);
          this.stateTimer = 0;
          if (this.side == 2) {
            this.posX += 2;
          } else {
            this.posX -= 2;
          }
        }
        else if ((this.sprite.getSequence() == 8) && (this.stateTimer == 2))
        {
          setAnimation(9);
          this.stateTimer = 0;
        }
        else
        {
          if (this.stateTimer < 30)
          {
            this.stateTimer += 1;
            return;
          }
          this.stateTimer = 0;
          // A surviving actor goes to state 7 with one of three icon variants if random(100) is
          // below 50, else back to idle; the low-health indicator is switched on here.
          if (this.health > 0)
          {
            if (GameManager.instance.gameData.random(100) < 50)
            {
              this.state = 7;
              this.variant = GameManager.instance.gameData.random(3);
            }
            else
            {
              this.state = 0;
            }
            if (this.health < this.maxHealth / 10 * 3) {
              this.showIndicator = true; }
          }
          else
          {
            // A defeated actor adds one to the player's deathCount and moves to state 6.
            GameManager.instance.gameData.player.deathCount += 1;
            this.state = 6;
          }
        }
        break;
      // Final state: after sequence 12 it shows 13, otherwise 9. animTimer 0 triggers a one-time
      // effect and screen shake, then it counts to 250 except while a scene is busy or storyStep
      // is 6.
      case 6: 
        if (this.sprite.getSequence() == 12) {
          setAnimation(13);
        } else if (this.sprite.getSequence() != 13) {
          setAnimation(9);
        }
        if (this.animTimer == 0)
        {
          GameManager.instance.gameData.spawnEffect(1, this.posX, this.posY, 25);
          GameManager.instance.gameData.shakeActive = true;
          this.animTimer = 1;
        }
        if ((this.animTimer < 250) && (!GameManager.instance.gameData.sceneBusy) && (GameManager.instance.gameData.storyStep != 6)) {
          this.animTimer += 1;
        }
        break;
      // The cutsceneStarted flag makes the scene request happen once; the actor then holds
      // sequence 11 for 140 ticks and continues as state 0 does after its wait.
      case 7: 
        if (!GameManager.instance.gameData.cutsceneStarted)
        {
          GameManager.instance.gameData.cutsceneStarted = true;
          GameManager.instance.gameData.sceneBusy = true;
          GameManager.instance.gameData.nextScene = 7;
          GameManager.instance.levelScene.state = 2;
        }
        if (this.timer < 140)
        {
          this.timer += 1;
          setAnimation(11);
          return;
        }
        this.targetX = GameManager.instance.gameData.player.sprite.getX();
        this.targetY = GameManager.instance.gameData.player.sprite.getY();
        if ((GameManager.instance.gameData.player.state != 13) && (this.sprite.getY() == this.targetY) && (((this.sprite.getX() > this.targetX - 40) && (this.sprite.getX() < this.targetX) && (this.side == 3)) || ((this.sprite.getX() < this.targetX + 40) && (this.sprite.getX() > this.targetX) && (this.side == 2))))
        {
          this.state = 2;
        }
        else
        {
          this.state = 1;
          setAnimation(1);
        }
        this.timer = 0;
        this.variant = -1;
        break;
      // Retreat: steps 2 pixels opposite its facing while both sides have floor and no ceiling,
      // adding each step back to countdown; after 30 pixels or a blocked side it goes idle.
      case 8: 
        sampleTerrain();
        this.targetX = GameManager.instance.gameData.player.sprite.getX();
        this.targetY = GameManager.instance.gameData.player.sprite.getY();
        if ((this.resetCounter > 0) && (this.leftCeiling < 1) && (this.rightCeiling < 1) && (this.leftGround > 0) && (this.rightGround > 0))
        {
          if (this.side == 2) {
            this.posX += 2;
          } else if (this.side == 3) {
            this.posX -= 2;
          }
          this.countdown += 2;
          this.resetCounter -= 2;
        }
        else
        {
          this.state = 0;
          this.resetCounter = 30;
          setAnimation(0);
        }
        break;
      // Defeat delay: waits 30 ticks, then stops painting via deathState, clears the active boss
      // fields and marks, sets the player's state to 5 and rolls the reward.
      case 9: 
        if (this.frameCounter < 30)
        {
          this.frameCounter += 1;
          return;
        }
        this.state = 6;
        this.deathState = 1;
        GameManager.instance.gameData.activeBossId = -1;
        GameManager.instance.gameData.activeBossSlot = -1;
        GameManager.instance.gameData.player.state = 5;
        GameManager.instance.gameData.clearMarks();
        GameManager.instance.gameData.showReward = true;
        // For random(100): below 60 adds 200 to the player's score, 60 to 89 adds 500, anything
        // higher adds none.
        int i;
        if ((i = GameManager.instance.gameData.random(100)) < 60)
        {
          GameManager.instance.gameData.itemMessage = "";
          GameManager.instance.gameData.player.score += 200;
        }
        else if (i < 90)
        {
          GameManager.instance.gameData.itemMessage = "";
          GameManager.instance.gameData.player.score += 500;
        }
        else
        {
          GameManager.instance.gameData.itemMessage = "";
        }
        break;
      // Plays sequence 12 to its last frame, then hands over to state 6.
      case 11: 
        setAnimation(12);
        if (this.sprite.getFrame() >= this.sprite.getFrameCount() - 1) {
          this.state = 6;
        }
        break;
      // State 10 has no update logic; paint runs the speech bubble and sets state 0 when it
      // closes.
      case 10: 
      default: 
        break;
      }
    }
  }
  
  /**
   * No clamping: health can go below 0, and the states test health > 0 to decide on defeat.
   */
  public final void damage(int amount)
  {
    this.health -= amount;
  }
  
  /**
   * Switching side also sets each sequence's transform (0 for side 3, 2 for side 2). The loop
   * leaves the sprite on its last sequence, which is why every caller follows it with
   * setAnimation.
   */
  public final void flipDirection()
  {
    if (this.side == 2)
    {
      this.side = 3;
      for (int i = 0; i < this.sprite.getSequenceCount(); i++)
      {
        this.sprite.setSequence(i);
        this.sprite.setTransform(0);
      }
    }
    else
    {
      this.side = 2;
      for (int j = 0; j < this.sprite.getSequenceCount(); j++)
      {
        this.sprite.setSequence(j);
        this.sprite.setTransform(2);
      }
    }
  }
  
  /**
   * Nothing is drawn once deathState is not 0, as state 9 sets it.
   */
  public final void paint(Graphics graphics)
  {
    if (this.deathState == 0)
    {
      if ((this.showIndicator) && (this.state != 5) && (this.state != 4) && (this.state != 6) && (this.state != 9))
      {
        this.indicator.setX(this.sprite.getX());
        this.indicator.setY(this.sprite.getY() - 40);
        this.indicator.draw(graphics);
      }
      this.sprite.draw(graphics);
      if (this.health > 0)
      {
        // Anchor 20 is TOP | LEFT; 17 further down is HCENTER | TOP.
        graphics.drawImage(GameManager.instance.gameData.healthBarFrame, this.sprite
          .getX() - 24 - 4, this.sprite.getY() - 60 - 7 - 4, 20);
        // The red strip shows health just lost: it starts at shownHealth and shrinks by hurtTimer
        // each frame, and after 30 frames shownHealth snaps to health.
        if (this.shownHealth != this.health)
        {
          graphics.setColor(248, 17, 76);
          graphics.fillRect(this.sprite
            .getX() - 25, this.sprite.getY() - 60 - 8, 
            
            (this.shownHealth - this.hurtTimer) * 40 / this.maxHealth, 3);
          this.hurtTimer += 1;
          if (this.hurtTimer > 30)
          {
            this.shownHealth = this.health;
            this.hurtTimer = 0;
          }
        }
        graphics.setColor(156, 255, 0);
        // The green bar is 40 pixels at full health and is drawn over the red one; for example
        // health 1442 of 1500 gives 1442 * 40 / 1500 = 38 pixels.
        graphics.fillRect(this.sprite
          .getX() - 25, this.sprite.getY() - 60 - 8, this.health * 40 / this.maxHealth, 3);
        // Max health is drawn from x + 1 and current health right-aligned to x - 8, with digit
        // image 10 between them at x - 7.
        GameManager.instance.gameData.drawNumber(graphics, this.sprite
          .getX() + 1, this.sprite.getY() - 60 - 19, this.maxHealth);
        GameManager.instance.gameData.drawNumberRight(graphics, this.sprite.getX() - 8, this.sprite.getY() - 60 - 19, this.health);
        graphics.drawImage(GameManager.instance.gameData.digitImages[10], 
          this.sprite.getX() - 7, this.sprite.getY() - 60 - 19, 20);
        if (this.state == 7)
        {
          GameManager.instance.gameData.drawKeyFrame(graphics, this.sprite.getX(), this.sprite.getY() - 70);
          GameManager.instance.gameData.drawKeyIcon(graphics, this.sprite.getX(), this.sprite.getY() - 90, this.variant);
        }
      }
      // speech bubble above the actor: opens, stays for a while, then closes
      int bubbleX = this.sprite.getX();
      int bubbleY = this.sprite.getY() - 100;
      // The bubble opens 4 pixels per side per frame until it reaches half the text width, stays
      // 100 frames, then closes 4 per frame; the text shows only while fully open.
      if ((this.state == 10) && (this.messageIndex > -1))
      {
        // A white box 2 pixels larger with a black box 1 pixel larger inside leaves a 1-pixel
        // white border.
        graphics.setColor(16777215);
        graphics.fillRect(bubbleX - this.messageOffset - 2, bubbleY - 2, (this.messageOffset << 1) + 4, UiMetrics.fontHeight + 4);
        graphics.setColor(0);
        graphics.fillRect(bubbleX - this.messageOffset - 1, bubbleY - 1, (this.messageOffset << 1) + 2, UiMetrics.fontHeight + 2);
        graphics.setColor(16777215);
        if (this.messageOffset >= UiMetrics.font.stringWidth(this.messages[this.messageIndex]) / 2) {
          graphics.drawString(this.messages[this.messageIndex], bubbleX, bubbleY, 17);
        }
        if (this.messageTimer == 0)
        {
          if (this.messageOffset < UiMetrics.font.stringWidth(this.messages[this.messageIndex]) / 2) {
            this.messageOffset += 4;
          } else {
            this.messageTimer = 1;
          }
        }
        else if (this.messageTimer < 100)
        {
          this.messageTimer += 1;
        }
        else if (this.messageOffset > 0)
        {
          // When fully closed the bubble fields are cleared and the actor returns to idle.
          if ((this.messageOffset -= 4) <= 0)
          {
            this.messageIndex = -1;
            this.messageOffset = 0;
            this.messageTimer = 0;
            this.state = 0;
          }
        }
      }
      // The hit mark set by states 3 and 4 stays drawn until gameData.markShown turns false.
      if (this.showEffect)
      {
        if (this.side == 2) {
          GameManager.instance.gameData.drawHitMark(graphics, this.sprite.getX(), 
            this.sprite.getY() - 33, 0);
        } else if (this.side == 3) {
          GameManager.instance.gameData.drawHitMark(graphics, this.sprite.getX(), 
            this.sprite.getY() - 33, 0);
        }
        if (!GameManager.instance.gameData.markShown) {
          this.showEffect = false;
        }
      }
      // In state 9 a white bar fills from 0 to 40 pixels over the 30-tick defeat delay, as
      // frameCounter * 40 / 30.
      if (this.state == 9)
      {
        graphics.drawImage(GameManager.instance.gameData.healthBarFrame, this.sprite
          .getX() - 24 - 4, this.sprite.getY() - 60 - 7 - 4, 20);
        graphics.setColor(16777215);
        graphics.fillRect(this.sprite
          .getX() - 25, this.sprite.getY() - 60 - 8, 
          this.frameCounter * 40 / 30, 3);
      }
      else
      {
        // frameCounter is reset on each painted frame outside state 9, so the defeat delay counts
        // from 0.
        this.frameCounter = 0;
      }
    }
  }
  
  /**
   * setSequence is called only on a change, so the per-tick setAnimation calls in states 3, 4, 6
   * and 7 don't re-issue the current sequence.
   */
  public final void setAnimation(int animation)
  {
    if (animation != this.sprite.getSequence()) {
      this.sprite.setSequence(animation);
    }
  }
  
  /**
   * Keeps the previous samples when no level scene exists. Ground probes are 32 pixels to each
   * side at posY, ceiling probes 24 pixels higher.
   */
  private void sampleTerrain()
  {
    if (GameManager.instance.levelScene != null)
    {
      this.leftGround = GameManager.instance.levelScene.tileAt(this.posX - 32, this.posY);
      this.rightGround = GameManager.instance.levelScene.tileAt(this.posX + 32, this.posY);
      this.centerTypeA = GameManager.instance.levelScene.tileAt(this.posX, this.posY);
      this.centerTypeB = GameManager.instance.levelScene.tileAt(this.posX, this.posY);
      this.leftCeiling = GameManager.instance.levelScene.tileAt(this.posX - 32, this.posY - 24);
      this.rightCeiling = GameManager.instance.levelScene.tileAt(this.posX + 32, this.posY - 24);
    }
  }
}
