package unnamed;

import java.io.DataInputStream;

import J2ME.GameObject;
import J2ME.Scene;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The walking level (scene 7): one stage of a world, with its map, the hero and the enemies that
 * the map's marker layer places (1 Fighter, 2 FighterAi, 3 PlayerController, 4 PlayerController2,
 * 5 Shooter, 6 CannonController).
 */
public final class TerrainMap implements Scene {
    /**
     * 1 play, 2 a story scene (sceneBusy), 3 a puzzle, 5 the backpack, 11 the chapter's save
     * screen on arrival from the vehicle stage.
     */
    public int state = 1;
    public int puzzleResult;
    /**
     * Screen shake: frames left (static, like the vehicle stage's) and its height in pixels.
     */
    public static int shakeFrames;
    public int shakeHeight;

    /**
     * Story step at the start of each walking stage, by world; the vehicle worlds are null.
     */
    private static final int[][] stageSteps = {{0, 11, 22}, {27, 36, 55, 64}, null, {120, 124, 141, 151}, null, {190, 201}, {210, 220}, {230, 240}, null, {280, 290}};
    /**
     * The story step that the last stage of a world leads to: a vehicle chapter (scene 8, world +
     * 1), 300 the closing text, 0 the next walking world.
     */
    private static final int[] chapterSteps = {0, 80, 0, 160, 0, 0, 0, 250, 0, 300};
    /**
     * Puzzles by the stage's start step: step, puzzle (1 pipes, 2 numbers, 3 tiles), level.
     */
    private static final int[][] puzzles = {{55, 1, 0}, {64, 2, 0}, {141, 1, 1}, {151, 2, 1}, {210, 1, 2}, {230, 1, 3}, {240, 2, 2}, {290, 3, 0}};

    private PlayScreen data;
    private PlayerState hero;
    private byte[][][] mapData;
    private Image[] tileImages = new Image[16];
    private Image backgroundImage;
    private GameObject[] enemies;
    private AnimatedSprite[] bodies = new AnimatedSprite[7];
    private int stageStart;
    private int nextStep;
    private int puzzle;
    private boolean puzzleOpened;
    private int messageTicks;

    /**
     * Loads the stage of gameData.worldId / stageId: map, tiles, enemies; puts the hero at its
     * left end and starts the music.
     */
    public TerrainMap() {
        this.data = GameManager.instance.gameData;
        this.hero = this.data.player;
        // worldId must name a walking world, because the rows of the vehicle worlds are null.
        int[] steps = stageSteps[this.data.worldId];
        this.stageStart = steps[this.data.stageId];
        // Worked example: world 1, stage 1 runs steps 36 to 55. The last stage of world 1 leads to
        // chapterSteps[1] = 80. The last stage of world 0 has 0 there, so it leads to
        // stageSteps[1][0] = 27.
        if (this.data.stageId + 1 < steps.length) {
            this.nextStep = steps[this.data.stageId + 1];
        } else if (chapterSteps[this.data.worldId] > 0) {
            this.nextStep = chapterSteps[this.data.worldId];
        } else {
            this.nextStep = stageSteps[this.data.worldId + 1][0];
        }
        // A story step already past the stage's start, as after a load, is kept.
        if (this.data.storyStep < this.stageStart) {
            this.data.storyStep = this.stageStart;
        }
        // The save screen (state 11 on arrival from the vehicle stage) starts anew.
        this.data.saveScreenOpened = true;
        // worldId and stageId count from 0 but the files count from 1: world 1, stage 2 loads
        // /map/2-3.map.
        loadMap(new StringBuffer("/map/").append(this.data.worldId + 1).append("-").append(this.data.stageId + 1).append(".map").toString());
        try {
            this.backgroundImage = Image.createImage("/guanka2/yuanjing.png");
            // Only the drawn layers carry images, so the last two layers are skipped. A negative
            // byte is an empty cell, and tiles must be below 16.
            for (int layer = 0; layer < this.mapData.length - 2; layer++) {
                for (int y = 0; y < this.mapData[layer].length; y++) {
                    for (int x = 0; x < this.mapData[layer][y].length; x++) {
                        int tile = this.mapData[layer][y][x];
                        if (tile >= 0 && this.tileImages[tile] == null) {
                            this.tileImages[tile] = Image.createImage(new StringBuffer("/guanka2/name-").append(tile).append(".png").toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The marker layer, second to last, places the enemies with their feet on its row.
        byte[][] marks = this.mapData[this.mapData.length - 2];
        // The markers are counted first so the enemy array gets its exact size; the second pass
        // fills it in the same order.
        int count = 0;
        for (int y = 0; y < marks.length; y++) {
            for (int x = 0; x < marks[y].length; x++) {
                if (marks[y][x] > 0) {
                    count++;
                }
            }
        }
        this.enemies = new GameObject[count];
        count = 0;
        for (int y = 0; y < marks.length; y++) {
            for (int x = 0; x < marks[y].length; x++) {
                if (marks[y][x] > 0) {
                    // Column x gives the tile's centre and row y its top: marker (3, 9) spawns at
                    // (112, 288). Marker values must be 1 to 6 to fit bodies.
                    this.enemies[count++] = spawn(marks[y][x], (x << 5) + 16, y << 5);
                }
            }
        }
        this.hero.posX = 48;
        this.hero.posY = 288;
        // Side 3 faces right, as the blow reach in update() shows.
        if (this.hero.side != 3) {
            this.hero.flipSide();
        }
        this.hero.state = 0;
        // A key let go while the stage was loading must not keep him walking.
        this.hero.velocityX = 0;
        // The view starts at the map's top-left corner.
        this.hero.worldX = 0;
        this.hero.worldY = 0;
        GameManager.instance.sound.play(1);
    }

    private GameObject spawn(int kind, int x, int y) {
        GameObject enemy;
        switch (kind) {
            case 1:
                enemy = new Fighter();
                break;
            case 2:
                enemy = new FighterAi();
                break;
            case 3:
                enemy = new PlayerController();
                break;
            case 4:
                enemy = new PlayerController2();
                break;
            case 5:
                Shooter shooter = new Shooter();
                shooter.shotPrimary = new AnimatedSprite("/spx/zhadan.sprite", "/spx/zhadan.png");
                shooter.shotSecondary = new AnimatedSprite("/spx/baozha.sprite", "/spx/baozha.png");
                enemy = shooter;
                break;
            default:
                // Kind 6, and any kind not listed above, becomes a CannonController.
                enemy = new CannonController();
        }
        // Enemies of one kind share their frames.
        if (this.bodies[kind] == null) {
            this.bodies[kind] = new AnimatedSprite(new StringBuffer("/spx/diren").append(kind).append(".sprite").toString(), new StringBuffer("/spx/diren").append(kind).append(".png").toString());
            // Slot 0 holds the enraged mark that every enemy copies for its indicator.
            this.bodies[0] = new AnimatedSprite("/spx/fennu.sprite", "/spx/fennu.png");
        }
        enemy.sprite = new AnimatedSprite(this.bodies[kind]);
        enemy.indicator = new AnimatedSprite(this.bodies[0]);
        enemy.posX = x;
        enemy.posY = y;
        enemy.shownHealth = enemy.health;
        // They face left (side 2), towards the hero coming from the left: frame 2 of each action.
        for (int i = 0; i < enemy.sprite.getSequenceCount(); i++) {
            enemy.sprite.setSequence(i);
            enemy.sprite.setTransform(2);
        }
        // After setting each action's frame, the sprite goes back to action 0.
        enemy.sprite.setSequence(0);
        // The two bosses come in with their scene.
        if (kind < 3) {
            enemy.state = 7;
        }
        // Places the sprite for the starting view before the first update.
        enemy.offset(0, 0);
        return enemy;
    }

    private void loadMap(String path) {
        DataInputStream data = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            // Read as GameScreen reads its maps: the drawn layers, then the marker and terrain
            // layers.
            byte layerCount = (byte) (data.readByte() + 2);
            byte width = data.readByte();
            byte height = data.readByte();
            // The layout is mapData[layer][row][col]. Sizes are signed bytes, so width and height
            // must stay at most 127.
            this.mapData = new byte[layerCount][height][width];
            // Two header bytes are read and ignored.
            data.readByte();
            data.readByte();
            // Map width in pixels: 40 columns give 1280.
            PlayScreen.mapWidth = width << 5;
            for (int i = 0; i < this.mapData.length; i++) {
                for (int j = 0; j < this.mapData[i].length; j++) {
                    for (int k = 0; k < this.mapData[i][j].length; k++) {
                        this.mapData[i][j][k] = data.readByte();
                    }
                }
            }
            data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The terrain code under world point (x, y) on 32-pixel tiles: 0 open, 1 ground, 3 to 8 the
     * steps; 0 outside the map.
     */
    public final byte tileAt(int x, int y) {
        // Integer division rounds toward zero, so y = -5 gives row 0; the checks on x and y below
        // keep negative points outside the map.
        int row = y / 32;
        int col = x / 32;
        // Every layer has layer 0's size.
        if (y >= 0 && x >= 0 && row < this.mapData[0].length && col < this.mapData[0][0].length) {
            return this.mapData[this.mapData.length - 1][row][col];
        }
        return 0;
    }

    public final void update() {
        // The same hero.handleKey(1000) call is made here as when the backpack opens.
        if (this.state == 2 && !this.data.sceneBusy) {
            this.state = 1;
            this.hero.handleKey(1000);
        }
        // The shake keeps counting down while the level is held still.
        if (shakeFrames > 0) {
            shakeFrames--;
        }
        // Story scenes, puzzles, the backpack and the save screen hold the level still.
        if (this.state != 1) {
            return;
        }
        // A stage that starts with a puzzle opens it first.
        if (!this.puzzleOpened && this.data.storyStep == this.stageStart) {
            this.puzzleOpened = true;
            for (int i = 0; i < puzzles.length; i++) {
                if (puzzles[i][0] == this.stageStart) {
                    openPuzzle(puzzles[i][1], puzzles[i][2]);
                    return;
                }
            }
        }
        this.hero.update();
        // cleared stays true only if every enemy's deathState is set; a map with no markers is
        // cleared at once.
        boolean cleared = true;
        boolean landed = false;
        for (int i = 0; i < this.enemies.length; i++) {
            GameObject enemy = this.enemies[i];
            if (enemy instanceof Fighter) {
                ((Fighter) enemy).update();
            } else if (enemy instanceof FighterAi) {
                ((FighterAi) enemy).update();
            } else if (enemy instanceof PlayerController) {
                ((PlayerController) enemy).update(this.hero.worldX);
            } else if (enemy instanceof PlayerController2) {
                ((PlayerController2) enemy).update(this.hero.worldX);
            } else if (enemy instanceof Shooter) {
                ((Shooter) enemy).update(this.hero.worldX);
            } else {
                ((CannonController) enemy).update(this.hero.worldX);
            }
            // The screen position follows the view after the enemy's own move.
            enemy.offset(this.hero.worldX, this.hero.worldY);
            // Those whose dying count ends without marking them gone are gone from then on.
            if (enemy.state == 6 && enemy.animTimer >= 250) {
                enemy.deathState = 1;
            }
            if (enemy.deathState == 0) {
                cleared = false;
                // A landing blow of the hero reaches the enemies in front of him on his row.
                if (this.hero.hitDamage > 0 && enemy.sprite.getY() == this.hero.sprite.getY() && enemy.state != 4 && enemy.state != 5 && enemy.state != 6 && enemy.state != 9 && (this.hero.side == 3 && enemy.posX >= this.hero.posX && enemy.posX < this.hero.posX + 40 || this.hero.side == 2 && enemy.posX <= this.hero.posX && enemy.posX > this.hero.posX - 40)) {
                    strike(enemy);
                    landed = true;
                }
            }
        }
        // Only a blow that hit carries the chain on and fills the energy bar.
        if (landed) {
            // A blow that hits several enemies still counts as one hit for the chain.
            this.hero.landHit();
            this.hero.hitDamage = 0;
        }
        // A death shakes the screen and moves the story on, within this stage's steps.
        if (this.data.shakeActive) {
            this.data.shakeActive = false;
            shakeFrames = 6;
            this.shakeHeight = 2;
            // Deaths move the story at most to nextStep - 1: from 27 with nextStep 36, they stop
            // at 35. nextStage() then sets 36.
            if (this.data.storyStep < this.nextStep - 1) {
                this.data.storyStep++;
            }
        }
        // The pipes of worlds 6 and 7 end with puzzleResult instead of a story step.
        if (this.puzzleResult == 1) {
            this.puzzleResult = 0;
            // This increment is not held below nextStep.
            this.data.storyStep++;
        }
        if (this.data.effectFrames > 0 && --this.data.effectFrames == 0) {
            // An effectKind of -1 stops render() from drawing the effect.
            this.data.effectKind = -1;
        }
        // The reward message shows for 60 updates.
        if (this.data.showReward && ++this.messageTicks > 60) {
            this.data.showReward = false;
            this.messageTicks = 0;
        }
        // Death is checked before the exit, so a hero who dies at the edge gets scene 12.
        if (this.hero.deathState != 0) {
            GameManager.instance.switchScene(12);
        } else if (cleared && this.hero.posX >= PlayScreen.mapWidth - 64) {
            nextStage();
        }
    }

    /**
     * A blow of the hero: the enemy turns to face him, takes the damage and is hurt, or knocked
     * back by the last blow of a chain. Fire burns on a Shooter hit while the energy power runs.
     */
    private void strike(GameObject enemy) {
        int damage = this.hero.hitDamage;
        // An enemy facing the same way as the hero has its back to him, so it turns.
        boolean turn = enemy.side == this.hero.side;
        if (enemy instanceof Fighter) {
            Fighter fighter = (Fighter) enemy;
            if (turn) {
                fighter.switchSide();
            }
            fighter.damage(damage);
            fighter.holdTimer = 50;
            fighter.pushStep = 5;
        } else if (enemy instanceof FighterAi) {
            FighterAi boss = (FighterAi) enemy;
            if (turn) {
                boss.flipSide();
            }
            boss.damage(damage);
            boss.introTimer = 50;
            boss.recoverStep = 5;
        } else if (enemy instanceof PlayerController) {
            PlayerController soldier = (PlayerController) enemy;
            if (turn) {
                soldier.turnAround();
            }
            soldier.takeDamage(damage);
            soldier.knockback = 50;
            soldier.knockbackSpeed = 5;
        } else if (enemy instanceof PlayerController2) {
            PlayerController2 brute = (PlayerController2) enemy;
            if (turn) {
                brute.flipDirection();
            }
            brute.damage(damage);
            brute.pending = 50;
            brute.step = 5;
        } else if (enemy instanceof Shooter) {
            Shooter shooter = (Shooter) enemy;
            if (turn) {
                shooter.switchSide();
            }
            shooter.takeDamage(damage);
            shooter.knockback = 50;
            shooter.knockbackStep = 5;
            shooter.animating = shooter.animating || this.hero.invincible;
        } else {
            CannonController cannon = (CannonController) enemy;
            if (turn) {
                cannon.switchSide();
            }
            cannon.takeDamage(damage);
            cannon.knockbackDistance = 50;
            cannon.knockbackStep = 5;
        }
        // The state is set last, so it overrides any state the damage call left.
        enemy.state = this.hero.hitKnock ? 4 : 3;
    }

    private void openPuzzle(int kind, int level) {
        // The slide and transition flags are reset so the puzzle opens without a leftover slide.
        this.data.slideOffset = 0;
        this.data.transitioning = false;
        if (kind == 1) {
            GameManager.instance.pipePuzzle.loadLevel(level);
        } else if (kind == 2) {
            SudokuBoard.level = level;
            GameManager.instance.sudoku.loadImages();
        }
        this.puzzle = kind;
        this.state = 3;
    }

    /**
     * The next stage (through scene 13, which builds it), the next walking world, or a vehicle
     * chapter / the closing text (scene 8).
     */
    private void nextStage() {
        // The story step is set before the scene switch, so the next scene starts from it.
        this.data.storyStep = this.nextStep;
        if (this.data.stageId + 1 < stageSteps[this.data.worldId].length) {
            this.data.stageId++;
        } else {
            this.data.worldId++;
            this.data.stageId = 0;
            // worldId has already moved on, so the finished world is worldId - 1. A world with a
            // chapter step leads to a vehicle world, whose stage row is null, so scene 13 must not
            // build it.
            if (chapterSteps[this.data.worldId - 1] > 0) {
                this.hero.worldX = 0;
                this.hero.worldY = 0;
                GameManager.instance.switchScene(8);
                return;
            }
        }
        GameManager.instance.switchScene(13);
    }

    public final void handleKey(int keyCode) {
        switch (this.state) {
            case 1:
                // The right soft key (-7) opens the backpack with the cursor on its first cell.
                if (keyCode == -7) {
                    this.state = 5;
                    this.data.gridMode = true;
                    this.data.cursor = 0;
                    this.hero.handleKey(1000);
                } else if (this.hero.state != 6) {
                    // Keys 1, 3 and 7 finish off a dazed enemy showing that key beside the hero.
                    int key = keyCode == 49 ? 0 : keyCode == 51 ? 1 : keyCode == 55 ? 2 : -1;
                    for (int i = 0; key >= 0 && i < this.enemies.length; i++) {
                        GameObject enemy = this.enemies[i];
                        // The enemy must be dazed (state 7), show this key, share the hero's row
                        // and be less than 60 pixels away on either side.
                        if (enemy.state == 7 && keyOf(enemy) == key && enemy.sprite.getY() == this.hero.sprite.getY() && Math.abs(enemy.posX - this.hero.posX) < 60) {
                            enemy.state = 9;
                            this.hero.state = 6;
                            // Returning here keeps the key from also reaching the hero.
                            return;
                        }
                    }
                    this.hero.handleKey(keyCode);
                }
                return;
            case 2:
                this.data.forwardKey(keyCode);
                return;
            case 3:
                if (this.puzzle == 1) {
                    GameManager.instance.pipePuzzle.handleKey(keyCode);
                } else if (this.puzzle == 2) {
                    GameManager.instance.sudoku.onKey(keyCode);
                } else {
                    GameManager.instance.slidingPuzzle.onKey(keyCode);
                    // The tiles close as soon as they match, and the walk goes on.
                    if (GameManager.instance.slidingPuzzle.solved) {
                        this.state = 1;
                    }
                }
                return;
            case 5:
                handleBackpackKey(keyCode);
                return;
            case 11:
                // The chapter's save screen, as the vehicle stage has at its chapters' starts.
                if (keyCode == -7 && this.data.confirmStep == 0) {
                    this.state = 1;
                } else if ((keyCode == -6 || keyCode == -5 || keyCode == 53) && this.data.confirmStep == 0) {
                    this.data.confirmStep++;
                } else if ((keyCode == -6 || keyCode == -5 || keyCode == 53) && this.data.holdTimer == 100) {
                    this.data.saveGame(this.data.choice);
                    this.data.saveSlotInfo(this.data.choice);
                    this.data.confirmStep = 0;
                    this.data.holdTimer = 0;
                } else if ((keyCode == -2 || keyCode == 56) && this.data.confirmStep == 0 && this.data.choice < 1) {
                    this.data.choice++;
                } else if ((keyCode == -1 || keyCode == 50) && this.data.confirmStep == 0 && this.data.choice > 0) {
                    this.data.choice--;
                }
                return;
        }
    }

    /**
     * The backpack: 2/4/6/8 move over its cells, 5 takes up the weapon in the cell, the right soft
     * key closes it.
     */
    private void handleBackpackKey(int keyCode) {
        if (keyCode == -7) {
            this.state = 1;
        } else if ((keyCode == -4 || keyCode == 54) && this.data.cursor < this.hero.gridSize - 1) {
            this.data.cursor++;
        } else if ((keyCode == -3 || keyCode == 52) && this.data.cursor > 0) {
            this.data.cursor--;
        } else if ((keyCode == -2 || keyCode == 56) && this.data.cursor < this.hero.gridSize - 4) {
            this.data.cursor += 4;
        } else if ((keyCode == -1 || keyCode == 50) && this.data.cursor > 3) {
            this.data.cursor -= 4;
        } else if (keyCode == -5 || keyCode == 53) {
            int item = this.hero.slotGrid[this.data.cursor / 4][this.data.cursor % 4];
            // Items 0 to 6 pick one weapon and clear the others; other values, such as negative
            // empty cells, change nothing.
            if (item >= 0 && item <= 6) {
                this.hero.hasWeapon0 = item == 0;
                this.hero.hasWeapon1 = item == 1;
                this.hero.hasWeapon2 = item == 2;
                this.hero.hasWeapon3 = item == 3;
                this.hero.hasWeapon4 = item == 4;
                this.hero.hasWeapon5 = item == 5;
                this.hero.hasWeapon6 = item == 6;
            }
        }
    }

    /**
     * The key (0, 1, 2) that a dazed enemy shows, -1 for none.
     */
    private static int keyOf(GameObject enemy) {
        if (enemy instanceof PlayerController) {
            return ((PlayerController) enemy).actionVariant;
        } else if (enemy instanceof PlayerController2) {
            return ((PlayerController2) enemy).variant;
        } else if (enemy instanceof Shooter) {
            return ((Shooter) enemy).offeredItem;
        } else if (enemy instanceof CannonController) {
            return ((CannonController) enemy).offeredItem;
        }
        // Fighter and FighterAi give -1, so no key finishes them.
        return -1;
    }

    public final void render(Graphics g) {
        int viewX = this.hero.worldX;
        int viewY = this.hero.worldY;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (this.state == 11) {
            this.data.drawConfirm(g);
            return;
        }
        // The offset alternates each frame: with height 2, frames 6, 5, 4 give +2, -2, +2. It is 0
        // once the count runs out.
        int shake = shakeFrames % 2 == 0 ? this.shakeHeight : -this.shakeHeight;
        if (shakeFrames == 0) {
            shake = 0;
        }
        // The shift is undone before the bars, so only the level shakes.
        g.translate(0, shake);
        g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int layer = 0; layer < this.mapData.length - 2; layer++) {
            // Nine columns and eleven rows of 32 pixels cover the 240×320 screen, including the
            // partly shown tiles at the edges.
            for (int y = viewY / 32; y < viewY / 32 + 11 && y < this.mapData[layer].length; y++) {
                for (int x = viewX / 32; x < viewX / 32 + 9 && x < this.mapData[layer][y].length; x++) {
                    if (this.mapData[layer][y][x] >= 0) {
                        g.drawImage(this.tileImages[this.mapData[layer][y][x]], (x << 5) - viewX, (y << 5) - viewY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        for (int i = 0; i < this.enemies.length; i++) {
            drawEnemy(g, this.enemies[i], viewX, viewY);
        }
        this.hero.paint(g);
        if (this.data.effectKind >= 0) {
            this.data.effects.setSequence(5 + this.data.effectKind);
            this.data.effects.setPosition(this.data.effectX - viewX, this.data.effectY - viewY);
            this.data.effects.draw(g);
            this.data.effects.nextFrame();
        }
        g.translate(0, -shake);
        // Health and the energy bar (full at 100: key 0) at the top left.
        g.setColor(0xffffff);
        g.drawRect(4, 4, 81, 5);
        g.drawRect(4, 12, 81, 5);
        g.setColor(248, 17, 76);
        // Health below 0 draws an empty bar; 30 of 60 gives 40 pixels.
        g.fillRect(5, 5, Math.max(0, this.hero.health) * 80 / this.hero.maxHealth, 4);
        g.setColor(255, 204, 0);
        // Energy 0 to 100 fills 0 to 80 pixels.
        g.fillRect(5, 13, this.hero.energy * 80 / 100, 4);
        if (this.data.showReward) {
            g.setColor(0xffffff);
            g.drawString(this.data.itemMessage, 120, 100, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.state == 2) {
            this.data.drawScroll(g);
        } else if (this.state == 5) {
            this.data.drawShop(g);
        } else if (this.state == 3 && this.puzzle == 1) {
            GameManager.instance.pipePuzzle.render(g);
        } else if (this.state == 3 && this.puzzle == 2) {
            GameManager.instance.sudoku.render(g);
        } else if (this.state == 3) {
            // The tile puzzle draws only its tiles: the level draws its cursor and the held tile.
            SlidingPuzzle tiles = GameManager.instance.slidingPuzzle;
            // The tile puzzle blanks the whole screen, the bars included.
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            tiles.draw(g);
            g.setColor(0xffffff);
            // The grid is 4 cells wide: cursor 6 is column 2, row 1.
            g.drawRect(tiles.originX + tiles.cursor % 4 * tiles.cellSize, tiles.originY + tiles.cursor / 4 * tiles.cellSize, tiles.cellSize, tiles.cellSize);
            if (tiles.selected) {
                g.setColor(255, 204, 0);
                // The held tile's box sits 2 pixels inside its cell.
                g.drawRect(tiles.originX + tiles.selectedIndex % 4 * tiles.cellSize + 2, tiles.originY + tiles.selectedIndex / 4 * tiles.cellSize + 2, tiles.cellSize - 4, tiles.cellSize - 4);
            }
        }
    }

    /**
     * PlayerController2 and Shooter draw themselves; the others are drawn here as those two draw
     * themselves: body, enraged mark, hit mark, the key of a dazed enemy, speech and shots.
     */
    private void drawEnemy(Graphics g, GameObject enemy, int viewX, int viewY) {
        if (enemy instanceof PlayerController2) {
            ((PlayerController2) enemy).paint(g);
            return;
        }
        if (enemy instanceof Shooter) {
            ((Shooter) enemy).paint(g, viewX, viewY);
            return;
        }
        // For the other kinds, an enemy that is gone is skipped here.
        if (enemy.deathState != 0) {
            return;
        }
        int x = enemy.sprite.getX();
        int y = enemy.sprite.getY();
        enemy.sprite.draw(g);
        if (enemy instanceof Fighter) {
            Fighter fighter = (Fighter) enemy;
            // Storing the result drops the flag once the marks stop showing.
            fighter.hitFlash = drawMark(g, x, y, fighter.hitFlash);
            fighter.drawBubble(g, x, y - 100);
        } else if (enemy instanceof FighterAi) {
            FighterAi boss = (FighterAi) enemy;
            boss.effectActive = drawMark(g, x, y, boss.effectActive);
            boss.paint(g, x, y - 100);
        } else if (enemy instanceof PlayerController) {
            PlayerController soldier = (PlayerController) enemy;
            drawEnraged(g, enemy, soldier.enraged);
            soldier.wasHit = drawMark(g, x, y, soldier.wasHit);
            drawKey(g, enemy, soldier.actionVariant);
            soldier.drawBubble(g, x, y - 100);
        } else {
            CannonController cannon = (CannonController) enemy;
            drawEnraged(g, enemy, cannon.enraged);
            cannon.hitFlash = drawMark(g, x, y, cannon.hitFlash);
            drawKey(g, enemy, cannon.offeredItem);
            cannon.paintMessage(g, x, y - 100);
            cannon.paintBullets(g);
        }
    }

    private void drawEnraged(Graphics g, GameObject enemy, boolean enraged) {
        // The enraged mark is hidden in states 4, 5, 6 and 9, the same states that blows skip.
        if (enraged && enemy.state != 4 && enemy.state != 5 && enemy.state != 6 && enemy.state != 9) {
            enemy.indicator.setPosition(enemy.sprite.getX(), enemy.sprite.getY() - 35);
            enemy.indicator.draw(g);
        }
    }

    /**
     * Draws the hit mark while it is shown and the marks last; returns whether it still shows.
     */
    private boolean drawMark(Graphics g, int x, int y, boolean shown) {
        if (shown) {
            this.data.drawHitMark(g, x, y - 33, 0);
        }
        // The flag stays true only while data.markShown holds.
        return shown && this.data.markShown;
    }

    private void drawKey(Graphics g, GameObject enemy, int key) {
        // The key shows only while the enemy is dazed (state 7) and has one.
        if (enemy.state == 7 && key >= 0) {
            this.data.drawKeyFrame(g, enemy.sprite.getX(), enemy.sprite.getY() - 70);
            this.data.drawKeyIcon(g, enemy.sprite.getX(), enemy.sprite.getY() - 90, key);
        }
    }
}
