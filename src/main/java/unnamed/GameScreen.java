/*
 * Runs one scripted driving stage as a Scene. render draws each frame and, outside the loading
 * state, also advances the story-step cutscene script, while update moves the player's car against
 * the collision layer, runs the screen shake and times fades, and handleKey routes each key by the
 * current screen state. The byte field state picks the mode: it starts at 8, where render loads
 * the map, tile images, item images and sprites one group at a time as gameData.sceneCode
 * advances, and a key press once sceneCode reaches 100 starts play. Progress lives in
 * gameData.storyStep, which the cutscene script, the obstacle run in drawWorld and the fade
 * handling in render all read and advance. The Graphics object is held only while render runs, so
 * every drawing helper must be called from inside it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import J2ME.Scene;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen states as the code uses them: 1 free driving, 2 a dialog scene while gameData.sceneBusy
 * is set, 3 the slide-in quick menu, 4 the closing text scroll, 5 inventory tabs, 6 the item grid,
 * 7 the slot list, 8 loading, 9 results, 10 the save confirmation, 11 settings and 12 the guide.
 * Most changes of state happen in handleKey, drawMenu and updateCutscene; render also returns a
 * finished dialog to play.
 */
public final class GameScreen implements Scene {
    /**
     * Starts at 8 so the first frames run the loading branch of render. handleKey moves it to 1,
     * or to 10 or 4 for certain story steps, once gameData.sceneCode has reached 100.
     */
    public byte state = 8;

    /**
     * Set at the top of render and set to null at its end. drawTextScroll, drawWorld,
     * drawTransition, drawLetterbox, drawMenu and updateCutscene all draw through this field, so
     * calling any of them outside render would dereference null.
     */
    private Graphics graphics;
    /**
     * The shared player record from gameData. worldX and worldY are the scroll offsets in pixels,
     * health is reduced by collisions in update and restored by items in the grid, and the grid
     * menu edits slotGrid and the seven weapon flags.
     */
    private PlayerState player;

    /**
     * Read at the end of the closing stripe wipe: when set, the map for worldIndex and stageIndex
     * is loaded while the screen is black and the wipe chains into its opening phase.
     */
    boolean mapChangeRequested;
    /**
     * Enemy pairs created by the cutscene script; each soldier is paired with a vehicle that
     * starts at the same x in the other lane. The arrays are set to null once both members of a
     * pair are dead, and several steps test for null to know that the next pair should be spawned.
     */
    private ArcherEnemy[] soldiers;
    private Enemy[] vehicles;
    /**
     * Sprite drawn by drawWorld only while bossEntering is set, at hedgeX and hedgeY; the cutscene
     * slides it together with the enemies. drawTextScroll reuses the same field for its picture
     * above the closing text.
     */
    private AnimatedSprite hedgeSprite;
    private int hedgeX;
    private int hedgeY;
    /**
     * The boss, created by initBoss and dropped to null by several cutscene steps; drawWorld
     * updates and draws it only while it exists.
     */
    EnemyAi boss;

    /**
     * While set, update pulls the car back toward x 32, y 288 and handleKey ignores movement keys.
     * Cutscene step 101 clears it.
     */
    public boolean movementLocked;
    /**
     * Pixel budgets for update, set to plus or minus 4 by the movement keys and cleared by the
     * synthetic key code 1000 or by the cutscene. They are not cleared by update, so the car keeps
     * moving every frame until something zeroes them.
     */
    private int moveX;
    private int moveY;
    /**
     * Set when a side probe of the car touches a wall tile. While set, handleKey drops every key
     * and update pushes playerY back toward the middle lane at 288 by 8 pixels per movement pass.
     */
    private boolean bouncing;
    /**
     * Closing text state: the wrapped lines, the y of the first line (set to 320, just below the
     * screen) and a brightness value per line that is added to each colour channel.
     */
    private Vector textLines;
    private int textY = 160;
    private int[] textOffsets;
    /**
     * Grid index of the item picked up in state 6; its row is selectedCell / 4 and its column
     * selectedCell % 4, matching the four-column slotGrid.
     */
    private int selectedCell;

    /**
     * Wrapped into textLines at a width of 220 pixels when play starts at storyStep 300, for the
     * state 4 scroll.
     */
    private String introText = "Sau một trận chiến khốc liệt thì cuối cùng Johnny đã tiêu diệt được kẻ đứng đầu phần tử vũ trang Mansidi, vô hiệu hóa được thiết bị nổ bom hạt nhân và vận chuyển hạt nhân về . Mặt khác, dựa theo các manh mối mà Johnny cung cấp, Đại tá Jason điều tra bắt giữ các quan chức tình báo nội gián. Cuối cùng trên tất cả là......";

    /**
     * Gates drawing of hedgeSprite in drawWorld; set and cleared only by cutscene steps.
     */
    private boolean bossEntering;
    /**
     * While set, drawWorld draws the lane obstacle and counts map wraps; after eleven wraps it
     * clears this flag, advances the story where needed and starts a fade.
     */
    private boolean bossSpawned;

    /**
     * Screen position of the car's anchor. The start value -50 puts it off the left edge so steps
     * 80, 160 and 250 can drive it in. Row 288 is the middle of the three lanes at 256, 288 and
     * 320.
     */
    public int playerX = -50;
    public int playerY = 288;
    /**
     * Animation sequence passed to carSprite whenever drawWorld draws the car: 0 when stopped, 1
     * after an up key, 2 after a down key and 4 while a hit plays out.
     */
    private int facing = 0;
    private boolean playerVisible = true;
    /**
     * Direction of the colour cycle: 0 raises flashGreen, 1 lowers it.
     */
    private int flashDirection;
    /**
     * Green channel of the small rectangles drawn under tiles 12 and 26. drawWorld moves it by 5
     * per frame: from 198 it climbs to 253, where it turns, falls to 118 and turns again.
     */
    private int flashGreen = 198;
    /**
     * Obstacle state for the current pass: 0 standing, 1 struck by the car, 2 after the barrier
     * explosion has reached its last frame. Each map wrap during an obstacle run resets it to 0.
     */
    private int bossStage;
    /**
     * Y of the obstacle lane, picked again on each wrap of an obstacle run. The start value keeps
     * it off screen: -10000 / 32 is -312, which never equals the rows 0 to 10 that drawWorld
     * walks.
     */
    private int obstacleY = -10000;
    /**
     * Extra upward shift for tiles and tile marks: 100 pixels in world 10, 0 in every other world.
     */
    private int offsetYShake;
    /**
     * Set by a wall touch in update or an obstacle strike in drawWorld; update then plays the hit
     * pose and takes 100 health when it ends.
     */
    public boolean hit;
    /**
     * Shake offsets added to tile, sprite and obstacle positions while a shake runs; zero
     * otherwise.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Multiplier applied to the directions table; each enemy contact sets it to 2.
     */
    private int orbitRadius = 2;
    private int directionIndex;
    private int directionRepeats;
    /**
     * Static, so a shake in progress is shared by every GameScreen instance. Enemy contact sets it
     * to 6; with a positive orbitRadius, update ends the shake after one pass through directions
     * rather than counting this value down.
     */
    private static int bounceTimer;
    /**
     * Shake positions in turn: up-right, right, down-right, down, down-left, left, up-left, up.
     * Multiplied by orbitRadius 2 the screen visits (4,-4), (8,0), (4,4), (0,8), (-4,4), (-8,0),
     * (-4,-4) and (0,-8); the last entry has x 0, so only offsetY needs clearing when the shake
     * stops.
     */
    private int[][] directions = {
            {2, -2},
            {4, 0},
            {2, 2},
            {0, 4},
            {-2, 2},
            {-4, 0},
            {-2, -2},
            {0, -4}
    };

    /**
     * Drives drawTransition: phase 0 covers the screen with growing black stripes, phase 1
     * uncovers it. handleKey ignores keys while it is set.
     */
    boolean transitioning;
    private int transitionPhase;
    /**
     * Thirteen stripes of 20 pixels span 260 pixels, enough to cover the 240 pixel wide screen.
     * stripeHeights holds the filled width of each vertical stripe, and stripeOffsets how far each
     * has slid right during the opening phase.
     */
    private int stripeCount = 13;
    private int stripeWidth = 20;
    private int[] stripeHeights = new int[stripeCount];
    private int[] stripeOffsets = new int[stripeCount];
    private String[][] menuLabels = {{"1", "2", "3", "4"}};
    /**
     * Frame counter for the 30-frame pauses in steps 82, 169 and 259; reset to 0 when each pause
     * ends.
     */
    private int waitCounter;
    /**
     * Map wraps counted during the current obstacle run; when it passes 10, on the eleventh wrap,
     * the run ends and the count restarts at 0.
     */
    private int bossEntryCount;
    /**
     * Height of the black bars at top and bottom, 0 to 50 in steps of 5. Any value above 0 blocks
     * the movement keys and the low-health border.
     */
    private int letterboxHeight;
    /**
     * Frame count used to blink the low-health border; reset to 0 while health is 400 or more.
     */
    private int blinkCounter;
    /**
     * A fade is running: render paints the whole screen black each frame and performs the stage
     * changes, update times it with fadeCounter and fadeSub, and handleKey ignores keys.
     */
    private boolean sceneDone;
    /**
     * Fade timing. From 0, fadeCounter climbs by 2 to 30 and is clamped to 31; fadeSub then climbs
     * by 2 to 30, the hold in which render changes stage; then fadeCounter restarts at 0 and, on
     * reaching 30 with fadeSub non-zero, the fade ends. From a standing start that is 16, 16 and
     * 16 update calls.
     */
    private int fadeCounter;
    private int fadeSub;
    /**
     * Map layers as [layer][row][col] of tile ids, filled by loadMap. drawWorld paints every layer
     * except the last three, layer 4 marks cells that get an edge marker, and tileAt reads the
     * last layer as the collision layer.
     */
    private byte[][][] mapData;
    /**
     * Quick menu state: menuIndex is the selected entry, menuRow its row among the five visible
     * rows and menuScroll the first visible entry. menuOffsetY slides the panel between 140
     * (hidden) and 0 (open) in steps of 20. menuTransition 0 slides in and 1 slides out and then
     * acts; menuAction -1 marks a plain return to play.
     */
    private int menuIndex;
    private int menuAction;
    private Image[] menuIcons;
    private int menuOffsetY = 140;
    private int menuTransition;
    private int menuRow;
    private int menuScroll;
    private int menuVisibleCount = 5;
    private Image menuBackground;
    private Image menuButton;
    /**
     * Vertical bob of the menu arrows, moving from 0 to 4 and back by one pixel per frame.
     */
    private int bobDirection;
    private int bobOffset;
    /**
     * Tile images indexed by map tile id: the first 30 follow the levelImageIds list and the last
     * 18 come from a second numbered series, all loaded while sceneCode is 34. drawWorld skips ids
     * that are negative or past the end of this array.
     */
    private Image[] tileImages;
    private Image backgroundImage;
    private Image roadblockImage;
    private Image roadblockImageAlt;
    private Image barrierImage;
    /**
     * File numbers for tile ids 0 to 29: tile id i draws the image numbered levelImageIds[i].
     */
    private int[] levelImageIds = {6, 5, 25, 19, 20, 21, 22, 23, 24, 16, 17, 18, 65, 66, 67, 68, 47, 48, 49, 50, 15, 76, 77, 8, 9, 10, 11, 12, 13, 14};
    /**
     * The player's car; created while sceneCode is 38 or by drawTextScroll when the hedge sprite
     * is missing, and released by releaseSprites.
     */
    public AnimatedSprite carSprite;
    /**
     * A copy of player.indicator, drawn three times around the car at zero health and once over a
     * struck barrier.
     */
    private AnimatedSprite explosionSprite;
    /**
     * Zero-based world and stage used to build map paths, which add 1 to each: world 2, stage 1
     * loads "/map/3-2.map".
     */
    private byte worldIndex;
    private byte stageIndex;

    /**
     * Takes the shared player record so every change made here is seen by other scenes. resetTimer
     * is set to 40 here and again whenever this class opens another screen.
     */
    public GameScreen() {
        player = GameManager.instance.gameData.player;
        GameManager.instance.gameData.resetTimer = 40;
    }

    /**
     * Builds count soldiers at the given positions. Only the first loads its sprite files; the
     * others are built from copies of the first one's body and shot sprites, and every soldier
     * gets its own impact sprite made from player.indicator. count must be at least 1 and both
     * arrays at least count long, or an ArrayIndexOutOfBoundsException follows. Each starts in
     * mode 0 with shotsLeft 4.
     */
    private void spawnSoldiers(int count, int[] xOffsets, int[] yOffsets) {
        soldiers = new ArcherEnemy[count];
        soldiers[0] = new ArcherEnemy();
        soldiers[0].bodySprite = new AnimatedSprite("/spx/motuodiren1.sprite", "/spx/motuodiren1.png");
        soldiers[0].shotSprite = new AnimatedSprite("/spx/shoulei.sprite", "/spx/shoulei.png");
        soldiers[0].impactSprite = new AnimatedSprite(player.indicator);
        soldiers[0].mode = 0;
        soldiers[0].shotsLeft = 4;
        soldiers[0].bodySprite.setSequence(0);
        soldiers[0].posX = xOffsets[0];
        soldiers[0].posY = yOffsets[0];
        for (int i = 1; i < count; i++) {
            soldiers[i] = new ArcherEnemy();
            soldiers[i].bodySprite = new AnimatedSprite(soldiers[0].bodySprite);
            soldiers[i].shotSprite = new AnimatedSprite(soldiers[0].shotSprite);
            soldiers[i].impactSprite = new AnimatedSprite(player.indicator);
            soldiers[i].mode = 0;
            soldiers[i].shotsLeft = 4;
            soldiers[i].posX = xOffsets[i];
            soldiers[i].posY = yOffsets[i];
        }
    }

    /**
     * Builds count vehicles the same way spawnSoldiers builds soldiers, with shotsLeft 5 and an
     * explosion sprite made from player.indicator. The cutscene passes the soldiers' x array here
     * too, so each vehicle starts level with its soldier, in the other lane.
     */
    private void spawnVehicles(int count, int[] xOffsets, int[] yOffsets) {
        vehicles = new Enemy[count];
        vehicles[0] = new Enemy();
        vehicles[0].sprite = new AnimatedSprite("/spx/motuodiren2.sprite", "/spx/motuodiren2.png");
        vehicles[0].explosionSprite = new AnimatedSprite(player.indicator);
        vehicles[0].phase = 0;
        vehicles[0].shotsLeft = 5;
        vehicles[0].sprite.setSequence(0);
        vehicles[0].posX = xOffsets[0];
        vehicles[0].posY = yOffsets[0];
        for (int i = 1; i < count; i++) {
            vehicles[i] = new Enemy();
            vehicles[i].sprite = new AnimatedSprite(vehicles[0].sprite);
            vehicles[i].explosionSprite = new AnimatedSprite(player.indicator);
            vehicles[i].phase = 0;
            vehicles[i].shotsLeft = 5;
            vehicles[i].posX = xOffsets[i];
            vehicles[i].posY = yOffsets[i];
        }
    }

    /**
     * Loads the hedge sprite and places it at x 728, y 288, the same values every caller passes.
     */
    private void initHedge(int x, int y) {
        hedgeSprite = new AnimatedSprite("/spx/hedanche.sprite", "/spx/hedanche.png");
        hedgeX = 728;
        hedgeY = 288;
    }

    /**
     * Creates the boss in mode 0 with 20 ammo at the given x, on the middle lane at y 288.
     * Cutscene steps 100 and 107 wait for that ammo to fall to 15 and then to 10.
     */
    private void initBoss(int x, int y) {
        boss = new EnemyAi();
        boss.bodySprite = new AnimatedSprite("/spx/bossche.sprite", "/spx/bossche.png");
        boss.swingSprite = new AnimatedSprite("/spx/daodan.sprite", "/spx/daodan.png");
        boss.projectileSprite = new AnimatedSprite(player.indicator);
        boss.mode = 0;
        boss.ammo = 20;
        boss.bodySprite.setSequence(0);
        boss.posX = x;
        boss.posY = 288;
    }

    /**
     * Draws the closing text scroll of state 4: a black band from y 200 with the car and hedge
     * sprites animating at y 184, then the wrapped lines rising one pixel per frame. When the
     * bottom of the last line has risen to y 200, the player is reset and the game switches to
     * scene 3.
     */
    private void drawTextScroll() {
        // Loads both sprites only when hedgeSprite is still null; if a cutscene created the hedge
        // earlier, carSprite is expected to exist from the sceneCode 38 load.
        if (hedgeSprite == null) {
            carSprite = new AnimatedSprite("/spx/zhujiaoche.sprite", "/spx/zhujiaoche.png");
            hedgeSprite = new AnimatedSprite("/spx/hedanche.sprite", "/spx/hedanche.png");
        }
        graphics.setColor(0);
        graphics.fillRect(0, 200, 240, 320);
        carSprite.setX(200);
        carSprite.setY(184);
        carSprite.draw(graphics);
        carSprite.nextFrame();
        hedgeSprite.setX(40);
        hedgeSprite.setY(184);
        hedgeSprite.draw(graphics);
        hedgeSprite.nextFrame();
        // Clips the text to y 210 and below, so lines vanish under the picture as they rise past
        // it.
        graphics.setClip(0, 210, 240, 320);
        for (int i = 0; i < textLines.size(); i++) {
            // Each line brightens while its y is between 230 and 320, by 10 per frame until the
            // offset reaches 190, which brings the first channel to 65 + 190 = 255. Above 230 it
            // darkens again by 10 per frame down to 0.
            graphics.setColor(65 + textOffsets[i], 51 + textOffsets[i], 49 + textOffsets[i]);
            graphics.drawString((String) textLines.elementAt(i), 10, (i * UiMetrics.fontHeight) + textY, Graphics.TOP | Graphics.LEFT);
            if ((i * UiMetrics.fontHeight) + textY > 230 && (i * UiMetrics.fontHeight) + textY < 320) {
                if (textOffsets[i] < 190) {
                    textOffsets[i] += 10;
                }
            } else if ((i * UiMetrics.fontHeight) + textY < 230 && textOffsets[i] > 0) {
                textOffsets[i] -= 10;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // For example, 10 lines of 20 pixels starting at textY 320 scroll for 320 frames, until
        // textY reaches 0 and 10 * 20 + 0 is no longer above 200.
        if ((textLines.size() * UiMetrics.fontHeight) + textY > 200) {
            textY--;
            return;
        }
        // Resets the player before handing over to scene 3, as the quick menu's last entry also
        // does.
        player.reset();
        GameManager.instance.switchScene(3);
    }

    /**
     * Handles one key code for the current screen state. Negative codes are device navigation and
     * command keys, and 50, 52, 53, 54 and 56 are the digit keys 2, 4, 5, 6 and 8 (their character
     * codes), so each direction answers to both. 1000 is a synthetic code sent from inside this
     * class to stop the car. Every key is dropped while bouncing, during a stripe wipe or during a
     * fade.
     */
    public final void handleKey(int keyCode) {
        int row;
        if (bouncing) {
            return;
        }
        // Once the loader has pushed sceneCode to 100 or more, any key starts play: the loader
        // code and cached map are cleared, health is set to 2000, the player becomes invincible
        // with 8 shots and 3 bombs, and the HUD is shown.
        if (GameManager.instance.gameData.sceneCode >= 100) {
            this.state = 1;
            GameManager.instance.gameData.sceneCode = 0;
            GameManager.instance.gameData.cachedMap = null;
            GameManager.instance.gameData.resetTimer = 40;
            GameManager.instance.sound.play(2);
            player.health = 2000;
            player.maxHealth = 2000;
            player.invincible = true;
            GameManager.instance.gameData.hudHidden = false;
            GameManager.instance.gameData.hudVisible = true;
            player.shots = 8;
            player.bombs = 3;
            // Story steps 80, 160 and 250 open on the save screen, state 10, instead of play;
            // update refills the player at the end of the fade that leaves the save screen on
            // these same steps.
            if (GameManager.instance.gameData.storyStep == 80 || GameManager.instance.gameData.storyStep == 160 || GameManager.instance.gameData.storyStep == 250) {
                this.state = 10;
                GameManager.instance.gameData.saveScreenOpened = true;
                GameManager.instance.gameData.resetTimer = 40;
            }
            // Step 300 shows the closing text instead, starting just below the screen at y 320
            // with one brightness slot per wrapped line.
            if (GameManager.instance.gameData.storyStep == 300) {
                textLines = TextUtil.wrapText(introText, UiMetrics.font, 220, "~");
                textY = 320;
                textOffsets = new int[textLines.size()];
                this.state = 4;
            }
            return;
        }
        // Popups take priority over every state. Only fire, the 5 key, -6 and -7 close one; any
        // other key is swallowed.
        if (!transitioning && !sceneDone) {
            if (GameManager.instance.gameData.popupOpen) {
                if (keyCode == -5 || keyCode == 53 || keyCode == -6 || keyCode == -7) {
                    GameManager.instance.gameData.popupOpen = false;
                    GameManager.instance.gameData.cachedMap = null;
                    // Popup code 1 is the one drawWorld opens after the zero-health explosion;
                    // closing it opens the results screen when skipBonus is set and otherwise
                    // returns to scene 3.
                    if (GameManager.instance.gameData.popupCode == 1) {
                        if (GameManager.instance.gameData.skipBonus) {
                            GameManager.instance.gameData.resetTimer = 40;
                            GameManager.instance.gameData.resultsOpened = true;
                            this.state = 9;
                            return;
                        }
                        player.reset();
                        GameManager.instance.switchScene(3);
                        return;
                    }
                    return;
                }
                return;
            }
            // Discard prompt in the item grid: -6 removes the picked item, clears its weapon flag
            // when it is one of ids 0 to 6, ends the pick and opens popup 16, while -7 only closes
            // the prompt.
            if (GameManager.instance.gameData.selecting && this.state == 6) {
                if (keyCode == -6) {
                    int removed = player.slotGrid[selectedCell / 4][selectedCell % 4];
                    GameManager.instance.gameData.placeItem(removed, 0, 0);
                    GameManager.instance.gameData.useItem(removed);
                    switch (removed) {
                        case 0:
                            player.hasWeapon0 = false;
                            break;
                        case 1:
                            player.hasWeapon1 = false;
                            break;
                        case 2:
                            player.hasWeapon2 = false;
                            break;
                        case 3:
                            player.hasWeapon3 = false;
                            break;
                        case 4:
                            player.hasWeapon4 = false;
                            break;
                        case 5:
                            player.hasWeapon5 = false;
                            break;
                        case 6:
                            player.hasWeapon6 = false;
                            break;
                    }
                    // Clears every drag flag so the grid returns to plain cursor movement behind
                    // the popup.
                    GameManager.instance.gameData.pressed = false;
                    GameManager.instance.gameData.released = false;
                    GameManager.instance.gameData.dragPhase = 0;
                    GameManager.instance.gameData.selecting = false;
                    GameManager.instance.gameData.popupOpen = true;
                    GameManager.instance.gameData.popupCode = 16;
                }
                if (keyCode == -7) {
                    GameManager.instance.gameData.selecting = false;
                    return;
                }
                return;
            }
            switch (this.state) {
                case 1:
                    // Play accepts keys only from story step 85 on and never during the listed
                    // single steps or the ranges 108 to 162 and 250 to 252, so the script keeps
                    // sole control of the car while it runs. -7 opens the quick menu, fire keys do
                    // nothing here.
                    if (GameManager.instance.gameData.storyStep >= 85 && GameManager.instance.gameData.storyStep != 86 && GameManager.instance.gameData.storyStep != 88 && GameManager.instance.gameData.storyStep != 90 && GameManager.instance.gameData.storyStep != 92 && GameManager.instance.gameData.storyStep != 94 && GameManager.instance.gameData.storyStep != 96 && GameManager.instance.gameData.storyStep != 98 && GameManager.instance.gameData.storyStep != 99 && GameManager.instance.gameData.storyStep != 101 && GameManager.instance.gameData.storyStep != 102 && GameManager.instance.gameData.storyStep != 104 && GameManager.instance.gameData.storyStep != 106 && (GameManager.instance.gameData.storyStep <= 107 || GameManager.instance.gameData.storyStep >= 163) && GameManager.instance.gameData.storyStep != 164 && GameManager.instance.gameData.storyStep != 168 && GameManager.instance.gameData.storyStep != 169 && GameManager.instance.gameData.storyStep != 170 && GameManager.instance.gameData.storyStep != 171 && GameManager.instance.gameData.storyStep != 173 && GameManager.instance.gameData.storyStep != 175 && GameManager.instance.gameData.storyStep != 179 && GameManager.instance.gameData.storyStep != 181 && GameManager.instance.gameData.storyStep != 183 && GameManager.instance.gameData.storyStep != 185 && GameManager.instance.gameData.storyStep != 186 && (GameManager.instance.gameData.storyStep <= 249 || GameManager.instance.gameData.storyStep >= 253) && GameManager.instance.gameData.storyStep != 254 && GameManager.instance.gameData.storyStep != 258 && GameManager.instance.gameData.storyStep != 259 && GameManager.instance.gameData.storyStep != 260 && GameManager.instance.gameData.storyStep != 261 && GameManager.instance.gameData.storyStep != 263 && GameManager.instance.gameData.storyStep != 265 && GameManager.instance.gameData.storyStep != 269 && GameManager.instance.gameData.storyStep != 271 && GameManager.instance.gameData.storyStep != 273 && GameManager.instance.gameData.storyStep != 275 && GameManager.instance.gameData.storyStep != 276) {
                        switch (keyCode) {
                            case -7:
                                this.state = 3;
                                return;
                            case -6:
                            case -5:
                            case 53:
                                return;
                            case -4:
                            case 54:
                                // Horizontal moves need the car unlocked, no letterbox bars, and x
                                // inside 32 to 208; update then enforces the same limits pixel by
                                // pixel.
                                if (!movementLocked && letterboxHeight <= 0 && playerX < 208) {
                                    moveX = 4;
                                    return;
                                }
                                return;
                            case -3:
                            case 52:
                                if (!movementLocked && letterboxHeight <= 0 && playerX > 32) {
                                    moveX = -4;
                                    return;
                                }
                                return;
                            case -2:
                            case 56:
                                // Vertical keys also set facing for the car animation. A budget is
                                // granted only while y is inside 259 to 317, and update keeps y
                                // between 256 and 320.
                                if (!movementLocked && letterboxHeight <= 0) {
                                    facing = 2;
                                    if (playerY < 317) {
                                        moveY = 4;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case -1:
                            case 50:
                                if (!movementLocked && letterboxHeight <= 0) {
                                    facing = 1;
                                    if (playerY > 259) {
                                        moveY = -4;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            // Synthetic stop key: clears both budgets and returns the car to
                            // animation sequence 0.
                            case 1000:
                                facing = 0;
                                moveX = 0;
                                moveY = 0;
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 2:
                    // While a dialog scene runs, keys are passed to gameData; once it has ended,
                    // the next key returns to play and a synthetic 1000 clears any movement left
                    // from before.
                    if (GameManager.instance.gameData.sceneBusy) {
                        GameManager.instance.gameData.forwardKey(keyCode);
                        return;
                    }
                    this.state = 1;
                    handleKey(1000);
                    return;
                case 3:
                    // Menu keys only start the slide-out; drawMenu performs the chosen action once
                    // the panel is hidden. -7 marks the exit as a plain return to play.
                    switch (keyCode) {
                        case -7:
                            menuTransition = 1;
                            menuAction = -1;
                            return;
                        case -6:
                        case -5:
                        case 53:
                            menuTransition = 1;
                            return;
                        case -3:
                        case 52:
                            return;
                        case -2:
                        case 56:
                            // Down moves the highlight until row 4 and then scrolls the list
                            // instead. With seven entries, index 4 sits at row 4; one more press
                            // gives index 5 with scroll 1, so entries 1 to 5 are visible.
                            if (menuIndex < menuIcons.length - 1) {
                                menuIndex++;
                                if (menuRow < 4) {
                                    menuRow++;
                                    return;
                                } else {
                                    menuScroll++;
                                    return;
                                }
                            }
                            return;
                        case -1:
                        case 50:
                            // Up mirrors down: the highlight climbs to row 0, then the list
                            // scrolls back.
                            if (menuIndex > 0) {
                                menuIndex--;
                                if (menuRow > 0) {
                                    menuRow--;
                                    return;
                                } else {
                                    menuScroll--;
                                    return;
                                }
                            }
                            return;
                        case 1000:
                        default:
                            return;
                    }
                case 4:
                case 8:
                default:
                    return;
                case 5:
                    // Inventory: left and right cycle menuTab through 0, 1 and 2 with wrap-around.
                    // Up and down act per tab: on tab 1 they select items through gameData, on tab
                    // 2 they cycle tabIndex over tabItems, again wrapping; on tab 0 they do
                    // nothing.
                    switch (keyCode) {
                        case -7:
                            GameManager.instance.gameData.requestBack = true;
                            return;
                        case -6:
                        case -5:
                        case 53:
                            return;
                        case -4:
                        case 54:
                            if (GameManager.instance.gameData.menuTab < 2) {
                                GameManager.instance.gameData.menuTab++;
                                return;
                            }
                            GameManager.instance.gameData.menuTab = 0;
                            return;
                        case -3:
                        case 52:
                            if (GameManager.instance.gameData.menuTab > 0) {
                                GameManager.instance.gameData.menuTab--;
                                return;
                            }
                            GameManager.instance.gameData.menuTab = 2;
                            return;
                        case -2:
                        case 56:
                            if (GameManager.instance.gameData.menuTab == 1) {
                                GameManager.instance.gameData.selectNextItem();
                                return;
                            } else if (GameManager.instance.gameData.menuTab == 2) {
                                if (GameManager.instance.gameData.tabIndex < GameManager.instance.gameData.tabItems.length - 1) {
                                    GameManager.instance.gameData.tabIndex++;
                                    return;
                                }
                                GameManager.instance.gameData.tabIndex = 0;
                                return;
                            } else {
                                return;
                            }
                        case -1:
                        case 50:
                            if (GameManager.instance.gameData.menuTab == 1) {
                                GameManager.instance.gameData.selectPrevItem();
                                return;
                            } else if (GameManager.instance.gameData.menuTab == 2) {
                                if (GameManager.instance.gameData.tabIndex > 0) {
                                    GameManager.instance.gameData.tabIndex--;
                                    return;
                                }
                                GameManager.instance.gameData.tabIndex = GameManager.instance.gameData.tabItems.length - 1;
                                return;
                            } else {
                                return;
                            }
                        case 1000:
                        default:
                            return;
                    }
                // Item grid, four columns wide with gridSize 8, 12 or 16 cells. A first fire picks
                // up the item under the cursor and offers the option list in selectedTarget,
                // walked with up and down through dragPhase; the next fire runs the chosen option.
                // Option 0 moves the item: fire releases it so the arrows steer the cursor, and a
                // further fire drops it.
                case 6:
                    int cursor = GameManager.instance.gameData.cursor;
                    switch (keyCode) {
                        case -7:
                            if (!GameManager.instance.gameData.pressed && !GameManager.instance.gameData.released) {
                                GameManager.instance.gameData.requestBack = true;
                                return;
                            }
                            return;
                        case -6:
                        case -5:
                        case 53:
                            if (!GameManager.instance.gameData.pressed && !GameManager.instance.gameData.released) {
                                // slotGrid holds item ids with -1 for an empty cell, so firing on
                                // an empty cell does nothing.
                                int item = player.slotGrid[GameManager.instance.gameData.cursor / 4][GameManager.instance.gameData.cursor % 4];
                                if (item > -1) {
                                    GameManager.instance.gameData.pressed = true;
                                    selectedCell = GameManager.instance.gameData.cursor;
                                    // Weapons 0 to 6 get moveTarget unless the item is the weapon
                                    // currently held, which gets swapTarget. Ids 16 and 22 get
                                    // turnTarget, other ids of 13 and above except 15 and 23 get
                                    // exitTarget, and ids 7 to 12, 15 and 23 get useTarget.
                                    if (item < 7) {
                                        if ((item != 0 || !player.hasWeapon0) && ((item != 1 || !player.hasWeapon1) && ((item != 2 || !player.hasWeapon2) && ((item != 3 || !player.hasWeapon3) && ((item != 4 || !player.hasWeapon4) && ((item != 5 || !player.hasWeapon5) && (item != 6 || !player.hasWeapon6))))))) {
                                            GameManager.instance.gameData.selectedTarget = GameManager.instance.gameData.moveTarget;
                                            return;
                                        } else {
                                            GameManager.instance.gameData.selectedTarget = GameManager.instance.gameData.swapTarget;
                                            return;
                                        }
                                    } else if (item >= 13 && item != 15 && item != 23) {
                                        if (item != 16 && item != 22) {
                                            GameManager.instance.gameData.selectedTarget = GameManager.instance.gameData.exitTarget;
                                            return;
                                        } else {
                                            GameManager.instance.gameData.selectedTarget = GameManager.instance.gameData.turnTarget;
                                            return;
                                        }
                                    } else {
                                        GameManager.instance.gameData.selectedTarget = GameManager.instance.gameData.useTarget;
                                        return;
                                    }
                                }
                                return;
                            } else if (GameManager.instance.gameData.dragPhase == 0) {
                                if (!GameManager.instance.gameData.released) {
                                    GameManager.instance.gameData.pressed = false;
                                    GameManager.instance.gameData.released = true;
                                    return;
                                }
                                // row holds the id already at the drop cell and cell the id being
                                // moved.
                                row = player.slotGrid[GameManager.instance.gameData.cursor / 4][GameManager.instance.gameData.cursor % 4];
                                int cell = player.slotGrid[selectedCell / 4][selectedCell % 4];
                                // A weapon onto an empty cell or a weapon: the grid is backed up,
                                // every cell holding this id is cleared, since an item can span
                                // several cells, and placeCell lays it out from the cursor. If
                                // placement fails, popup 10 opens and slotGrid is replaced by the
                                // backup.
                                if (cell < 7 && row < 7) {
                                    int[][] backup;
                                    // The backup shape follows gridSize: 8 cells give 2 rows of 4,
                                    // 12 give 3 rows, and any other size is taken as 4 rows.
                                    if (player.gridSize == 8) {
                                        backup = new int[2][4];
                                    } else if (player.gridSize == 12) {
                                        backup = new int[3][4];
                                    } else {
                                        backup = new int[4][4];
                                    }
                                    for (int i = 0; i < backup.length; i++) {
                                        for (int j = 0; j < backup[i].length; j++) {
                                            backup[i][j] = player.slotGrid[i][j];
                                            if (player.slotGrid[i][j] == cell) {
                                                player.slotGrid[i][j] = -1;
                                            }
                                        }
                                    }
                                    if (!GameManager.instance.gameData.placeCell(cell, GameManager.instance.gameData.cursor / 4, GameManager.instance.gameData.cursor % 4)) {
                                        GameManager.instance.gameData.popupOpen = true;
                                        GameManager.instance.gameData.popupCode = 10;
                                        player.slotGrid = backup;
                                    }
                                } else if (cell != 12 || (row >= 0 && row != cell) || GameManager.instance.gameData.cursor / 4 >= 3) {
                                    if (cell <= 6 || cell == 12 || row >= 0) {
                                        GameManager.instance.gameData.popupOpen = true;
                                        GameManager.instance.gameData.popupCode = 10;
                                    } else {
                                        player.slotGrid[selectedCell / 4][selectedCell % 4] = -1;
                                        GameManager.instance.gameData.placeCell(cell, GameManager.instance.gameData.cursor / 4, GameManager.instance.gameData.cursor % 4);
                                    }
                                } else {
                                    int[][] backup;
                                    if (player.gridSize == 8) {
                                        backup = new int[2][4];
                                    } else if (player.gridSize == 12) {
                                        backup = new int[3][4];
                                    } else {
                                        backup = new int[4][4];
                                    }
                                    for (int i = 0; i < backup.length; i++) {
                                        for (int j = 0; j < backup[i].length; j++) {
                                            backup[i][j] = player.slotGrid[i][j];
                                        }
                                    }
                                    // a two-cell item occupies the cell above or below as well
                                    player.slotGrid[selectedCell / 4][selectedCell % 4] = -1;
                                    if (selectedCell > 3) {
                                        player.slotGrid[selectedCell / 4 - 1][selectedCell % 4] = -1;
                                    } else {
                                        player.slotGrid[selectedCell / 4 + 1][selectedCell % 4] = -1;
                                    }
                                    if (!GameManager.instance.gameData.placeCell(cell, GameManager.instance.gameData.cursor / 4, GameManager.instance.gameData.cursor % 4)) {
                                        GameManager.instance.gameData.popupOpen = true;
                                        GameManager.instance.gameData.popupCode = 10;
                                        player.slotGrid = backup;
                                    }
                                }
                                // Every drop outcome ends the drag so the grid returns to cursor
                                // mode.
                                GameManager.instance.gameData.pressed = false;
                                GameManager.instance.gameData.released = false;
                                GameManager.instance.gameData.dragPhase = 0;
                                return;
                            } else if (GameManager.instance.gameData.dragPhase == 1 && GameManager.instance.gameData.selectedTarget == GameManager.instance.gameData.moveTarget) {
                                row = player.slotGrid[selectedCell / 4][selectedCell % 4];
                                if (row == 0) {
                                    player.hasWeapon0 = true;
                                    player.hasWeapon1 = false;
                                    player.hasWeapon2 = false;
                                    player.hasWeapon3 = false;
                                    player.hasWeapon4 = false;
                                    player.hasWeapon5 = false;
                                    player.hasWeapon6 = false;
                                    GameManager.instance.gameData.popupOpen = true;
                                    GameManager.instance.gameData.popupCode = 11;
                                } else if (row == 1) {
                                    player.hasWeapon0 = false;
                                    player.hasWeapon1 = true;
                                    player.hasWeapon2 = false;
                                    player.hasWeapon3 = false;
                                    player.hasWeapon4 = false;
                                    player.hasWeapon5 = false;
                                    player.hasWeapon6 = false;
                                    GameManager.instance.gameData.popupOpen = true;
                                    GameManager.instance.gameData.popupCode = 11;
                                } else if (row == 2) {
                                    player.hasWeapon0 = false;
                                    player.hasWeapon1 = false;
                                    player.hasWeapon2 = true;
                                    player.hasWeapon3 = false;
                                    player.hasWeapon4 = false;
                                    player.hasWeapon5 = false;
                                    player.hasWeapon6 = false;
                                    GameManager.instance.gameData.popupOpen = true;
                                    GameManager.instance.gameData.popupCode = 11;
                                } else if (row == 3) {
                                    player.hasWeapon0 = false;
                                    player.hasWeapon1 = false;
                                    player.hasWeapon2 = false;
                                    player.hasWeapon3 = true;
                                    player.hasWeapon4 = false;
                                    player.hasWeapon5 = false;
                                    player.hasWeapon6 = false;
                                    GameManager.instance.gameData.popupOpen = true;
                                    GameManager.instance.gameData.popupCode = 11;
                                } else if (row == 4) {
                                    player.hasWeapon0 = false;
                                    player.hasWeapon1 = false;
                                    player.hasWeapon2 = false;
                                    player.hasWeapon3 = false;
                                    player.hasWeapon4 = true;
                                    player.hasWeapon5 = false;
                                    player.hasWeapon6 = false;
                                    GameManager.instance.gameData.popupOpen = true;
                                    GameManager.instance.gameData.popupCode = 11;
                                } else if (row == 5) {
                                    player.hasWeapon0 = false;
                                    player.hasWeapon1 = false;
                                    player.hasWeapon2 = false;
                                    player.hasWeapon3 = false;
                                    player.hasWeapon4 = false;
                                    player.hasWeapon5 = true;
                                    player.hasWeapon6 = false;
                                    GameManager.instance.gameData.popupOpen = true;
                                    GameManager.instance.gameData.popupCode = 11;
                                } else if (row == 6) {
                                    player.hasWeapon0 = false;
                                    player.hasWeapon1 = false;
                                    player.hasWeapon2 = false;
                                    player.hasWeapon3 = false;
                                    player.hasWeapon4 = false;
                                    player.hasWeapon5 = false;
                                    player.hasWeapon6 = true;
                                    GameManager.instance.gameData.popupOpen = true;
                                    GameManager.instance.gameData.popupCode = 11;
                                }
                                GameManager.instance.gameData.pressed = false;
                                GameManager.instance.gameData.released = false;
                                GameManager.instance.gameData.dragPhase = 0;
                                return;
                            } else if (GameManager.instance.gameData.dragPhase == 1 && GameManager.instance.gameData.selectedTarget == GameManager.instance.gameData.swapTarget) {
                                player.hasWeapon0 = false;
                                player.hasWeapon1 = false;
                                player.hasWeapon2 = false;
                                player.hasWeapon3 = false;
                                player.hasWeapon4 = false;
                                player.hasWeapon5 = false;
                                player.hasWeapon6 = false;
                                GameManager.instance.gameData.popupOpen = true;
                                GameManager.instance.gameData.popupCode = 15;
                                GameManager.instance.gameData.pressed = false;
                                GameManager.instance.gameData.released = false;
                                GameManager.instance.gameData.dragPhase = 0;
                                return;
                            } else if (GameManager.instance.gameData.dragPhase == 1 && GameManager.instance.gameData.selectedTarget == GameManager.instance.gameData.useTarget) {
                                int itemId = player.slotGrid[selectedCell / 4][selectedCell % 4];
                                switch (itemId) {
                                    case 7:
                                        // Ids 7 to 10 each refill one ammunition counter to column
                                        // 3 of the row picked by levelIndex[2] in the matching
                                        // level table, and only when the counter is below that
                                        // value.
                                        if (player.ammoA < player.levelTableA[player.levelIndexA[2]][3]) {
                                            player.ammoA = player.levelTableA[player.levelIndexA[2]][3];
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 12;
                                            GameManager.instance.gameData.placeItem(itemId, selectedCell / 4, selectedCell % 4);
                                            GameManager.instance.gameData.useItem(itemId);
                                            break;
                                        } else {
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 13;
                                            break;
                                        }
                                    case 8:
                                        if (player.ammoB < player.levelTableB[player.levelIndexB[2]][3]) {
                                            player.ammoB = player.levelTableB[player.levelIndexB[2]][3];
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 12;
                                            GameManager.instance.gameData.placeItem(itemId, selectedCell / 4, selectedCell % 4);
                                            GameManager.instance.gameData.useItem(itemId);
                                            break;
                                        } else {
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 13;
                                            break;
                                        }
                                    case 9:
                                        if (player.ammoC < player.levelTableC[player.levelIndexC[2]][3]) {
                                            player.ammoC = player.levelTableC[player.levelIndexC[2]][3];
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 12;
                                            GameManager.instance.gameData.placeItem(itemId, selectedCell / 4, selectedCell % 4);
                                            GameManager.instance.gameData.useItem(itemId);
                                            break;
                                        } else {
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 13;
                                            break;
                                        }
                                    case 10:
                                        if (player.ammoD < player.levelTableD[player.levelIndexD[2]][3]) {
                                            player.ammoD = player.levelTableD[player.levelIndexD[2]][3];
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 12;
                                            GameManager.instance.gameData.placeItem(itemId, selectedCell / 4, selectedCell % 4);
                                            GameManager.instance.gameData.useItem(itemId);
                                            break;
                                        } else {
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 13;
                                            break;
                                        }
                                    // Health items add a share of maxHealth that is divided by 100
                                    // first: at maxHealth 2000, id 11 adds 20 * 30 = 600, while at
                                    // 1650 it adds 16 * 30 = 480. The result is capped at
                                    // maxHealth.
                                    case 11:
                                        if (player.health < player.maxHealth) {
                                            player.health += (player.maxHealth / 100) * 30;
                                            if (player.health > player.maxHealth) {
                                                player.health = player.maxHealth;
                                            }
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 12;
                                            GameManager.instance.gameData.placeItem(itemId, selectedCell / 4, selectedCell % 4);
                                            GameManager.instance.gameData.useItem(itemId);
                                            break;
                                        } else {
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 14;
                                            break;
                                        }
                                    // Id 12 adds 80 percent the same way, 1600 at maxHealth 2000,
                                    // and is removed through cell 0, 0.
                                    case 12:
                                        if (player.health < player.maxHealth) {
                                            player.health += (player.maxHealth / 100) * 80;
                                            if (player.health > player.maxHealth) {
                                                player.health = player.maxHealth;
                                            }
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 12;
                                            GameManager.instance.gameData.placeItem(itemId, 0, 0);
                                            GameManager.instance.gameData.useItem(itemId);
                                            break;
                                        } else {
                                            GameManager.instance.gameData.popupOpen = true;
                                            GameManager.instance.gameData.popupCode = 14;
                                            break;
                                        }
                                    // Id 15 always succeeds; id 23 only shows popup 27 and stays
                                    // in the grid.
                                    case 15:
                                        GameManager.instance.gameData.popupOpen = true;
                                        GameManager.instance.gameData.popupCode = 12;
                                        GameManager.instance.gameData.placeItem(itemId, selectedCell / 4, selectedCell % 4);
                                        GameManager.instance.gameData.useItem(itemId);
                                        break;
                                    case 23:
                                        GameManager.instance.gameData.popupOpen = true;
                                        GameManager.instance.gameData.popupCode = 27;
                                        break;
                                }
                                GameManager.instance.gameData.pressed = false;
                                GameManager.instance.gameData.released = false;
                                GameManager.instance.gameData.dragPhase = 0;
                                return;
                            } else if ((GameManager.instance.gameData.dragPhase == 1 && GameManager.instance.gameData.selectedTarget == GameManager.instance.gameData.exitTarget) || (GameManager.instance.gameData.dragPhase == 2 && GameManager.instance.gameData.selectedTarget != GameManager.instance.gameData.exitTarget && GameManager.instance.gameData.selectedTarget != GameManager.instance.gameData.turnTarget)) {
                                GameManager.instance.gameData.selecting = true;
                                GameManager.instance.gameData.shakeTime = 0;
                                return;
                            } else if ((GameManager.instance.gameData.dragPhase == 1 && GameManager.instance.gameData.selectedTarget == GameManager.instance.gameData.turnTarget) || ((GameManager.instance.gameData.dragPhase == 2 && GameManager.instance.gameData.selectedTarget == GameManager.instance.gameData.exitTarget) || GameManager.instance.gameData.dragPhase == 3)) {
                                GameManager.instance.gameData.pressed = false;
                                GameManager.instance.gameData.released = false;
                                GameManager.instance.gameData.dragPhase = 0;
                                return;
                            } else {
                                return;
                            }
                        case -4:
                        case 54:
                            if (!GameManager.instance.gameData.pressed) {
                                // Left and right wrap within the row: from the last column the
                                // cursor goes back three cells, so cursor 7 (row 1, column 3)
                                // becomes 4.
                                if (cursor % 4 < 3) {
                                    cursor++;
                                } else {
                                    cursor -= 3;
                                }
                                GameManager.instance.gameData.cursor = cursor;
                                return;
                            }
                            return;
                        case -3:
                        case 52:
                            if (!GameManager.instance.gameData.pressed) {
                                if (cursor % 4 > 0) {
                                    cursor--;
                                } else {
                                    cursor += 3;
                                }
                                GameManager.instance.gameData.cursor = cursor;
                                return;
                            }
                            return;
                        case -2:
                        case 56:
                            // While an item is picked, up and down walk its option list instead of
                            // moving the cursor.
                            if (GameManager.instance.gameData.pressed) {
                                if (GameManager.instance.gameData.dragPhase < GameManager.instance.gameData.selectedTarget.length - 1) {
                                    GameManager.instance.gameData.dragPhase++;
                                    return;
                                }
                                return;
                            }
                            // The test holds for every row except the last, because cursor equals
                            // 4 * row + column. On the last row the cursor wraps to the top of the
                            // same column: with gridSize 12, cursor 9 goes to 9 - 8 = 1.
                            if (cursor < player.gridSize - 4 + cursor % 4) {
                                cursor += 4;
                            } else {
                                cursor -= player.gridSize - 4;
                            }
                            GameManager.instance.gameData.cursor = cursor;
                            return;
                        case -1:
                        case 50:
                            if (GameManager.instance.gameData.pressed) {
                                if (GameManager.instance.gameData.dragPhase > 0) {
                                    GameManager.instance.gameData.dragPhase--;
                                    return;
                                }
                                return;
                            }
                            // From the top row the cursor wraps to the same column of the last
                            // row: with gridSize 12, cursor 1 goes to 11 - 2 = 9.
                            if (cursor > 3) {
                                cursor -= 4;
                            } else {
                                cursor = (player.gridSize - 1) - (3 - cursor);
                            }
                            GameManager.instance.gameData.cursor = cursor;
                            return;
                        case 1000:
                        default:
                            return;
                    }
                case 7:
                    // Slot list. World 2 uses list 1 of slotNames and slotExtras, any other world
                    // list 4. scrollPos runs over the names and then the extras with one unused
                    // position between them, which up and down skip in a single step of 2. slotRow
                    // moves the highlight while it has room and slotCol scrolls otherwise; each
                    // move clears slotCache and sets slotDelay to 40.
                    row = 0;
                    switch (keyCode) {
                        case -7:
                            GameManager.instance.gameData.requestBack = true;
                            return;
                        case -6:
                        case -5:
                        case 53:
                            return;
                        case -3:
                        case 52:
                        case 1000:
                        default:
                            return;
                        case -2:
                        case 56:
                            if (GameManager.instance.gameData.worldId == 2) {
                                row = 1;
                            } else {
                                row = 4;
                            }
                            if (GameManager.instance.gameData.scrollPos < GameManager.instance.gameData.slotNames[row].length + GameManager.instance.gameData.slotExtras[row].length) {
                                // For example, with 3 names, scrollPos 2 goes straight to 4, and
                                // pressing up at 4 returns to 2.
                                if (GameManager.instance.gameData.scrollPos == GameManager.instance.gameData.slotNames[row].length - 1) {
                                    GameManager.instance.gameData.scrollPos += 2;
                                    if (GameManager.instance.gameData.slotRow < GameManager.instance.gameData.slotRowMax - 2) {
                                        GameManager.instance.gameData.slotRow += 2;
                                    } else {
                                        GameManager.instance.gameData.slotCol += 2;
                                    }
                                } else {
                                    GameManager.instance.gameData.scrollPos++;
                                    if (GameManager.instance.gameData.slotRow < GameManager.instance.gameData.slotRowMax - 1) {
                                        GameManager.instance.gameData.slotRow++;
                                    } else {
                                        GameManager.instance.gameData.slotCol++;
                                    }
                                }
                                GameManager.instance.gameData.slotCache = null;
                                GameManager.instance.gameData.slotDelay = 40;
                                return;
                            }
                            return;
                        case -1:
                        case 50:
                            if (GameManager.instance.gameData.worldId == 2) {
                                row = 1;
                            } else {
                                row = 4;
                            }
                            if (GameManager.instance.gameData.scrollPos > 0) {
                                if (GameManager.instance.gameData.scrollPos == GameManager.instance.gameData.slotNames[row].length + 1) {
                                    GameManager.instance.gameData.scrollPos -= 2;
                                    // When neither the row nor the scroll can give back two, each
                                    // gives back one.
                                    if (GameManager.instance.gameData.slotRow > 1) {
                                        GameManager.instance.gameData.slotRow -= 2;
                                    } else if (GameManager.instance.gameData.slotCol > 1) {
                                        GameManager.instance.gameData.slotCol -= 2;
                                    } else {
                                        GameManager.instance.gameData.slotCol--;
                                        GameManager.instance.gameData.slotRow--;
                                    }
                                } else {
                                    GameManager.instance.gameData.scrollPos--;
                                    if (GameManager.instance.gameData.slotRow > 0) {
                                        GameManager.instance.gameData.slotRow--;
                                    } else {
                                        GameManager.instance.gameData.slotCol--;
                                    }
                                }
                                GameManager.instance.gameData.slotCache = null;
                                GameManager.instance.gameData.slotDelay = 40;
                                return;
                            }
                            return;
                    }
                case 9:
                    // Results: up and down choose between entries 0 and 1, -6 requests leaving and
                    // -7 does nothing.
                    switch (keyCode) {
                        case -7:
                            return;
                        case -6:
                            GameManager.instance.gameData.requestBack = true;
                            return;
                        case -2:
                        case 56:
                            if (GameManager.instance.gameData.resultIndex < 1) {
                                GameManager.instance.gameData.resultIndex++;
                                return;
                            }
                            return;
                        case -1:
                        case 50:
                            if (GameManager.instance.gameData.resultIndex > 0) {
                                GameManager.instance.gameData.resultIndex--;
                                return;
                            }
                            return;
                        case 1000:
                        default:
                            return;
                    }
                case 10:
                    // Save confirmation: choice is slot 0 or 1. A first fire arms the save; a
                    // second fire saves only when gameData.holdTimer is exactly 100, then disarms.
                    // -7 while not armed leaves through a fade that starts at its hold, since
                    // fadeCounter 31 skips the first ramp.
                    switch (keyCode) {
                        case -7:
                            if (GameManager.instance.gameData.confirmStep == 0) {
                                GameManager.instance.gameData.requestBack = true;
                                sceneDone = true;
                                fadeCounter = 31;
                                return;
                            }
                            return;
                        case -6:
                        case -5:
                        case 53:
                            if (GameManager.instance.gameData.confirmStep == 0) {
                                GameManager.instance.gameData.confirmStep++;
                                return;
                            } else if (GameManager.instance.gameData.confirmStep == 1 && GameManager.instance.gameData.holdTimer == 100) {
                                GameManager.instance.gameData.saveGame(GameManager.instance.gameData.choice);
                                GameManager.instance.gameData.saveSlotInfo(GameManager.instance.gameData.choice);
                                GameManager.instance.gameData.confirmStep = 0;
                                GameManager.instance.gameData.holdTimer = 0;
                                return;
                            } else {
                                return;
                            }
                        case -2:
                        case 56:
                            if (GameManager.instance.gameData.confirmStep == 0 && GameManager.instance.gameData.choice < 1) {
                                GameManager.instance.gameData.choice++;
                                return;
                            }
                            return;
                        case -1:
                        case 50:
                            if (GameManager.instance.gameData.confirmStep == 0 && GameManager.instance.gameData.choice > 0) {
                                GameManager.instance.gameData.choice--;
                                return;
                            }
                            return;
                        case 1000:
                        default:
                            return;
                    }
                case 11:
                    // Settings and guide keys are handled entirely by gameData.
                    GameManager.instance.gameData.handleSettingsKey(keyCode);
                    return;
                case 12:
                    GameManager.instance.gameData.handleGuideKey(keyCode);
                    return;
            }
        }
    }

    /**
     * Advances one frame of logic. In play, state 1, it runs the screen shake, spends the movement
     * budgets one pixel at a time against the collision layer, applies hit damage and starts a
     * shake on contact with an enemy. In every state it then advances or clears the fade timers.
     */
    public final void update() {
        if (this.state == 1) {
            // screen shake after a collision
            if (bounceTimer > 0) {
                // A positive radius steps through the eight directions, one per call, and stops
                // after directionRepeats + 1 passes; bounceTimer only serves as an on flag in this
                // branch.
                if (this.orbitRadius > 0) {
                    this.offsetX = this.directions[this.directionIndex][0] * this.orbitRadius;
                    this.offsetY = this.directions[this.directionIndex][1] * this.orbitRadius;
                    this.directionIndex++;
                    if (this.directionIndex > this.directions.length - 1) {
                        if (this.directionRepeats == 0) {
                            bounceTimer = 0;
                            this.directionIndex = 0;
                        } else {
                            this.directionRepeats--;
                            this.directionIndex = 0;
                        }
                    }
                } else {
                    // A radius of 0 or less instead flips offsetY between the radius and its
                    // negative for bounceTimer calls.
                    bounceTimer--;
                    if (this.offsetY >= 0) {
                        this.offsetY = -this.orbitRadius;
                    } else {
                        this.offsetY = this.orbitRadius;
                    }
                }
                if (bounceTimer == 0) {
                    this.offsetY = 0;
                }
            }
            // Local copies are spent so moveX and moveY keep their values for the next frame. The
            // loop makes one pass per pixel plus a final pass that only samples tiles, so moveX 4
            // with moveY 0 takes five passes.
            int verticalMove = Math.abs(this.moveY);
            int horizontalMove = Math.abs(this.moveX);
            while (true) {
                // Collision probes in world pixels around the car anchor: the anchor itself, 32
                // pixels above it, 30 pixels left and right at 8 above, the two bottom corners and
                // the two top corners. All are read again on each pass because the car may have
                // moved a pixel.
                this.player.centerTile = tileAt(this.player.worldX + this.playerX, this.player.worldY + this.playerY);
                this.player.headTile = tileAt(this.player.worldX + this.playerX, (this.player.worldY + this.playerY) - 32);
                this.player.leftTile = tileAt((this.player.worldX + this.playerX) - 30, (this.player.worldY + this.playerY) - 8);
                this.player.rightTile = tileAt((this.player.worldX + this.playerX) + 30, (this.player.worldY + this.playerY) - 8);
                this.player.rightFeet = tileAt((this.player.worldX + this.playerX) + 30, this.player.worldY + this.playerY);
                this.player.leftFeet = tileAt((this.player.worldX + this.playerX) - 30, this.player.worldY + this.playerY);
                this.player.rightHead = tileAt((this.player.worldX + this.playerX) + 30, (this.player.worldY + this.playerY) - 32);
                this.player.leftHead = tileAt((this.player.worldX + this.playerX) - 30, (this.player.worldY + this.playerY) - 32);
                // The locked pull runs on every pass, so a frame that still has budget left pulls
                // the car back by more than 4 pixels.
                if (this.movementLocked) {
                    this.moveY = 0;
                    if (this.playerX > 32) {
                        this.playerX -= 4;
                        if (this.playerX < 32) {
                            this.playerX = 32;
                        }
                    } else if (this.playerX < 32) {
                        this.playerX += 4;
                        if (this.playerX > 32) {
                            this.playerX = 32;
                        }
                    }
                    if (this.playerY < 288) {
                        this.playerY += 4;
                        if (this.playerY > 288) {
                            this.playerY = 288;
                        }
                    } else if (this.playerY > 288) {
                        this.playerY -= 4;
                        if (this.playerY < 288) {
                            this.playerY = 288;
                        }
                    }
                }
                // Tile id 1 under either side probe counts as a wall and starts the bounce and the
                // hit.
                if (this.player.rightTile == 1 || this.player.leftTile == 1) {
                    this.bouncing = true;
                    GameManager.instance.gameData.markShown = true;
                    this.hit = true;
                }
                // Pushes y toward 288 by 8 per pass and clears bouncing once it passes the lane.
                // From 272 it goes to 280, then 288 and clears; from 300 it goes to 292, then 284
                // and clears, ending within 8 of the lane rather than on it. Touching the wall
                // again sets it anew.
                if (this.bouncing) {
                    if (this.playerY <= 288) {
                        this.playerY += 8;
                        if (this.playerY >= 288) {
                            this.bouncing = false;
                        }
                    }
                    if (this.playerY > 288) {
                        this.playerY -= 8;
                        if (this.playerY <= 288) {
                            this.bouncing = false;
                        }
                    }
                }
                // The final pass, with both budgets spent, only samples tiles and applies the lock
                // and bounce.
                if (horizontalMove <= 0 && verticalMove <= 0) {
                    break;
                }
                // Vertical movement takes priority: while an upward or downward budget remains,
                // horizontal steps wait until it is spent. For example, with moveX = 4 and moveY =
                // -4, four rows are climbed first, then four columns are moved in the same frame.
                if (this.moveY < 0 && verticalMove > 0) {
                    // Climbing needs all three head probes clear and y above 256.
                    if (this.player.leftHead == 0 && this.player.headTile == 0 && this.player.rightHead == 0 && this.playerY > 256) {
                        this.playerY--;
                    }
                } else if (this.moveY <= 0 || verticalMove <= 0) {
                    if (this.moveX < 0 && horizontalMove > 0) {
                        // Side steps need the matching side probe clear and x inside 32 to 208.
                        if (this.player.leftTile == 0 && this.playerX > 32) {
                            this.playerX--;
                        }
                    } else if (this.moveX > 0 && horizontalMove > 0 && this.player.rightTile == 0 && this.playerX < 208) {
                        this.playerX++;
                    }
                } else if (this.player.leftFeet == 0 && this.player.centerTile == 0 && this.player.rightFeet == 0 && this.playerY < 320) {
                    this.playerY++;
                }
                // Vertical budget is spent before horizontal, matching the priority above.
                if (verticalMove > 0) {
                    verticalMove--;
                } else if (horizontalMove > 0) {
                    horizontalMove--;
                }
            }
            // A collision sets the hit pose (frame 4). Fuel drops by 100 only once the car
            // animation has reached its last frame, so one collision costs 100 fuel, not 100 per
            // frame.
            if (this.hit) {
                this.facing = 4;
                if (this.carSprite.getFrame() == this.carSprite.getFrameCount() - 1) {
                    this.facing = 0;
                    this.carSprite.setSequence(0);
                    this.player.health -= 100;
                    this.hit = false;
                }
            }
            // Contact test: the soldier must be alive, not in mode 1, 3 or 4, within 10 pixels
            // vertically, and its 60 pixel span must overlap the car's 80 pixel span. For example,
            // car at x 100 and soldier at 165: 140 > 135 and 60 < 195, so the soldier switches to
            // mode 3 and a shake starts.
            if (this.soldiers != null) {
                for (int i = 0; i < this.soldiers.length; i++) {
                    if (this.soldiers[i].deathStage == 0 && this.soldiers[i].mode != 4 && this.soldiers[i].mode != 3 && this.soldiers[i].mode != 1 && this.soldiers[i].posY >= this.playerY - 10 && this.soldiers[i].posY <= this.playerY + 10 && this.playerX + 40 > this.soldiers[i].posX - 30 && this.playerX - 40 < this.soldiers[i].posX + 30) {
                        this.soldiers[i].mode = 3;
                        bounceTimer = 6;
                        this.orbitRadius = 2;
                    }
                }
            }
            // Vehicles use the same test with their phase and dead fields.
            if (this.vehicles != null) {
                for (int i = 0; i < this.vehicles.length; i++) {
                    if (this.vehicles[i].dead == 0 && this.vehicles[i].phase != 4 && this.vehicles[i].phase != 3 && this.vehicles[i].phase != 1 && this.vehicles[i].posY >= this.playerY - 10 && this.vehicles[i].posY <= this.playerY + 10 && this.playerX + 40 > this.vehicles[i].posX - 30 && this.playerX - 40 < this.vehicles[i].posX + 30) {
                        this.vehicles[i].phase = 3;
                        bounceTimer = 6;
                        this.orbitRadius = 2;
                    }
                }
            }
            // The boss test has no right-hand bound: the car's right edge only has to be past the
            // boss x minus 80. Mode 5 is also excluded, and contact sets mode 3 with subState -1.
            if (this.boss != null && this.boss.finished == 0 && this.boss.mode != 4 && this.boss.mode != 3 && this.boss.mode != 1 && this.boss.mode != 5 && this.boss.posY >= this.playerY - 10 && this.boss.posY <= this.playerY + 10 && this.playerX + 40 > this.boss.posX - 80) {
                this.boss.mode = 3;
                this.boss.subState = -1;
                bounceTimer = 6;
                this.orbitRadius = 2;
            }
        }
        // Fade timing runs in every state; see fadeCounter. A fade entered at fadeCounter 31 runs
        // only the hold and the final ramp.
        if (this.sceneDone) {
            if (this.fadeCounter >= 31) {
                if (this.fadeCounter == 31) {
                    if (this.fadeSub < 30) {
                        this.fadeSub += 2;
                        return;
                    }
                    this.fadeCounter = 0;
                    return;
                }
                return;
            }
            if (this.fadeSub != 0 && this.fadeCounter == 30) {
                // Leaving the save-screen steps 80, 160 and 250 refills the player as the fade
                // ends.
                if (GameManager.instance.gameData.storyStep == 80 || GameManager.instance.gameData.storyStep == 160 || GameManager.instance.gameData.storyStep == 250) {
                    this.player.refill();
                }
                this.sceneDone = false;
                this.fadeCounter = 0;
                this.fadeSub = 0;
            }
            this.fadeCounter += 2;
            if (this.fadeCounter > 31) {
                this.fadeCounter = 31;
                return;
            }
            return;
        }
        // Outside a fade both counters stay at 0, so the next fade starts from the beginning.
        this.fadeCounter = 0;
        this.fadeSub = 0;
    }

    /**
     * Draws the playfield for the current scroll: the background, the tile layers, right-edge
     * markers, then every object row by row from top to bottom so lower objects overlap higher
     * ones. It also runs enemy and boss updates in states 1 and 2, drives the lane obstacle, and
     * scrolls the map 20 pixels per frame, wrapping it and counting wraps during obstacle runs.
     */
    private void drawWorld() {
        if (GameManager.instance.gameData.worldId == 10) {
            this.offsetYShake = 100;
        } else {
            this.offsetYShake = 0;
        }
        // The background is drawn unscrolled at 0, 0; only tiles and objects move with worldX and
        // worldY.
        this.graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Draws only the visible window plus a margin: 13 rows from one above worldY / 32 and 10
        // columns from one left of worldX / 32, at 32 pixels per tile. Cells outside the layer, or
        // holding an id that is negative or past tileImages, are skipped.
        for (int layer = 0; layer < this.mapData.length - 3; layer++) {
            for (int y = (this.player.worldY / 32) - 1; y < (this.player.worldY / 32) + 10 + 2; y++) {
                for (int x = (this.player.worldX / 32) - 1; x < (this.player.worldX / 32) + 7 + 2; x++) {
                    if (y > -1 && x > -1 && y < this.mapData[layer].length && x < this.mapData[layer][y].length && this.mapData[layer][y][x] > -1 && this.mapData[layer][y][x] < this.tileImages.length) {
                        // Ids 12 and 26 get a small rectangle in the flashing colour drawn first,
                        // so the tile image is laid over it.
                        if (this.mapData[layer][y][x] == 12) {
                            this.graphics.setColor(255, this.flashGreen, 0);
                            this.graphics.fillRect(((x << 5) - this.player.worldX) + 6 + this.offsetX, ((y << 5) - this.player.worldY) + 24 + this.offsetY - this.offsetYShake, 9, 8);
                        }
                        if (this.mapData[layer][y][x] == 26) {
                            this.graphics.setColor(255, this.flashGreen, 0);
                            this.graphics.fillRect(((x << 5) - this.player.worldX) + 14 + this.offsetX, ((y << 5) - this.player.worldY) + 20 + this.offsetY - this.offsetYShake, 4, 6);
                        }
                        this.graphics.drawImage(this.tileImages[this.mapData[layer][y][x]], ((x << 5) - this.player.worldX) + this.offsetX, ((y << 5) - this.player.worldY) + this.offsetY - this.offsetYShake, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // Needs at least five layers. Each layer 4 cell with id 1 whose screen x is past 208 draws
        // the shared effects sprite, sequence 5, at x 220 on that cell's row; the row position
        // does not subtract worldY.
        for (int y = (this.player.worldY / 32) - 1; y < (this.player.worldY / 32) + 10 + 2; y++) {
            for (int x = (this.player.worldX / 32) - 1; x < (this.player.worldX / 32) + 7 + 4; x++) {
                if (y > -1 && x > -1 && y < this.mapData[4].length && x < this.mapData[4][y].length && this.mapData[4][y][x] > -1 && this.mapData[4][y][x] < this.tileImages.length && this.mapData[4][y][x] == 1 && ((x << 5) - this.player.worldX) > 208) {
                    GameManager.instance.gameData.effects.setSequence(5);
                    GameManager.instance.gameData.effects.setX(220);
                    GameManager.instance.gameData.effects.setY(y << 5);
                    GameManager.instance.gameData.effects.draw(this.graphics);
                    GameManager.instance.gameData.effects.nextFrame();
                }
            }
        }
        if (this.flashDirection == 0) {
            if (this.flashGreen < 250) {
                this.flashGreen += 5;
            } else {
                this.flashDirection = 1;
            }
        } else if (this.flashDirection == 1) {
            if (this.flashGreen > 120) {
                this.flashGreen -= 5;
            } else {
                this.flashDirection = 0;
            }
        }
        // Eleven rows of 32 pixels cover y 0 to 351, the lanes at 256, 288 and 320 included. Each
        // object is drawn in the pass whose row equals its y / 32.
        for (int row = 0; row < 11; row++) {
            if (this.soldiers != null) {
                for (int i = 0; i < this.soldiers.length; i++) {
                    // Enemies act only in play or during a dialog; in other states they are still
                    // drawn but not updated.
                    if ((this.state == 1 || this.state == 2) && this.soldiers[i].deathStage == 0 && this.soldiers[i].posY / 32 == row) {
                        this.soldiers[i].update();
                    }
                    if (this.soldiers[i].deathStage == 0 && this.soldiers[i].posY / 32 == row) {
                        this.soldiers[i].render(this.graphics, this.offsetX, this.offsetY);
                    }
                }
            }
            if (this.vehicles != null) {
                for (int i = 0; i < this.vehicles.length; i++) {
                    if ((this.state == 1 || this.state == 2) && this.vehicles[i].dead == 0 && this.vehicles[i].posY / 32 == row) {
                        this.vehicles[i].update();
                    }
                    if (this.vehicles[i].dead == 0 && this.vehicles[i].posY / 32 == row) {
                        this.vehicles[i].render(this.graphics, this.offsetX, this.offsetY);
                    }
                }
            }
            // The hedge animates only while bossEntering is set and only in its own row.
            if (this.hedgeSprite != null && this.bossEntering && this.hedgeY / 32 == row) {
                this.hedgeSprite.setX(this.hedgeX);
                this.hedgeSprite.setY(this.hedgeY);
                this.hedgeSprite.draw(this.graphics);
                this.hedgeSprite.nextFrame();
            }
            // This first block draws the roadblock; the next one draws the barrier. obstacleY
            // is used as a screen row here, and the obstacle's x position is always the horizontal
            // middle of the map.
            if (this.bossSpawned && (GameManager.instance.gameData.stageId != 3 || GameManager.instance.gameData.stageId == 5) && GameManager.instance.gameData.storyStep < 170 && this.obstacleY / 32 == row) {
                // A strike needs the car within 10 pixels of the obstacle in both directions; it
                // sets hit, which costs health in update, and bossStage 1. The obstacle's stage
                // test is true for every stage except 3, and the step must be below 170.
                if (this.playerY >= this.obstacleY - 10 && this.playerY <= this.obstacleY + 10 && this.playerX > ((this.mapData[0][0].length / 2) << 5) - this.player.worldX - 10 && this.playerX < ((this.mapData[0][0].length / 2) << 5) - this.player.worldX + 10) {
                    this.hit = true;
                    this.bossStage = 1;
                }
                // While standing, the obstacle gets a marker at the right edge when it is more
                // than 240 pixels ahead of the car, and its image is drawn 50 pixels above its
                // lane.
                if (this.bossStage == 0) {
                    if (((this.mapData[0][0].length / 2) << 5) - this.player.worldX > this.playerX + 240) {
                        GameManager.instance.gameData.effects.setSequence(5);
                        GameManager.instance.gameData.effects.setX(220);
                        GameManager.instance.gameData.effects.setY(this.obstacleY - 25);
                        GameManager.instance.gameData.effects.draw(this.graphics);
                        GameManager.instance.gameData.effects.nextFrame();
                    }
                    this.graphics.drawImage(this.roadblockImage, ((this.mapData[0][0].length / 2) << 5) - this.player.worldX + this.offsetX, (this.obstacleY - this.player.worldY) + this.offsetY - 50, Graphics.TOP | Graphics.LEFT);
                } else if (this.bossStage == 1) {
                    this.graphics.drawImage(this.roadblockImageAlt, ((this.mapData[0][0].length / 2) << 5) - this.player.worldX + this.offsetX + 40, (this.obstacleY - this.player.worldY) + this.offsetY - 40, Graphics.TOP | Graphics.LEFT);
                }
            }
            // && binds tighter than ||, so the barrier appears on stage 3, or on stage 5 after
            // step 175.
            if (this.bossSpawned && (GameManager.instance.gameData.stageId == 3 || GameManager.instance.gameData.stageId == 5 && GameManager.instance.gameData.storyStep > 175) && this.obstacleY / 32 == row) {
                if (this.playerY >= this.obstacleY - 10 && this.playerY <= this.obstacleY + 10 && this.playerX > ((this.mapData[0][0].length / 2) << 5) - this.player.worldX - 10 && this.playerX < ((this.mapData[0][0].length / 2) << 5) - this.player.worldX + 10) {
                    this.hit = true;
                    this.bossStage = 1;
                }
                if (this.bossStage == 0) {
                    if (((this.mapData[0][0].length / 2) << 5) - this.player.worldX > this.playerX + 240) {
                        GameManager.instance.gameData.effects.setSequence(5);
                        GameManager.instance.gameData.effects.setX(220);
                        GameManager.instance.gameData.effects.setY(this.obstacleY - 35);
                        GameManager.instance.gameData.effects.draw(this.graphics);
                        GameManager.instance.gameData.effects.nextFrame();
                    }
                    this.graphics.drawImage(this.barrierImage, ((this.mapData[0][0].length / 2) << 5) - this.player.worldX + this.offsetX, (this.obstacleY - this.player.worldY) + this.offsetY - 70, Graphics.TOP | Graphics.LEFT);
                }
            }
            // The car is never drawn in world 10.
            if (this.playerY / 32 == row && this.playerVisible && GameManager.instance.gameData.worldId != 10) {
                this.carSprite.setSequence(this.facing);
                this.carSprite.setX(this.playerX + this.offsetX);
                this.carSprite.setY(this.playerY + this.offsetY);
                this.carSprite.draw(this.graphics);
                this.carSprite.nextFrame();
                // At zero fuel, three explosion copies play around the car. The first time the
                // animation reaches its last frame, the game-over popup (code 1) opens, unless a
                // popup, the result screen or a transition is already active.
                if (this.player.health <= 0) {
                    this.explosionSprite.setX(this.playerX + this.offsetX);
                    this.explosionSprite.setY(this.playerY + this.offsetY);
                    this.explosionSprite.draw(this.graphics);
                    this.explosionSprite.setX(this.playerX + 30 + this.offsetX);
                    this.explosionSprite.setY((this.playerY - 30) + this.offsetY);
                    this.explosionSprite.draw(this.graphics);
                    this.explosionSprite.setX((this.playerX - 10) + this.offsetX);
                    this.explosionSprite.setY((this.playerY - 40) + this.offsetY);
                    this.explosionSprite.draw(this.graphics);
                    this.explosionSprite.nextFrame();
                    if (this.explosionSprite.getFrame() == this.explosionSprite.getFrameCount() - 1 && !GameManager.instance.gameData.popupOpen && this.state != 9 && !this.transitioning) {
                        GameManager.instance.gameData.popupOpen = true;
                        GameManager.instance.gameData.popupCode = 1;
                    }
                }
            }
            // A struck barrier plays the explosion; at its last frame bossStage becomes 2, after
            // which neither the barrier nor the explosion is drawn.
            if (this.bossSpawned && (GameManager.instance.gameData.stageId == 3 || GameManager.instance.gameData.stageId == 5 && GameManager.instance.gameData.storyStep > 175) && this.obstacleY / 32 == row && this.bossStage == 1) {
                this.explosionSprite.setX((((this.mapData[0][0].length / 2) << 5) - this.player.worldX) + 10 + this.offsetX);
                this.explosionSprite.setY((this.obstacleY - this.player.worldY) + this.offsetY - 50);
                this.explosionSprite.draw(this.graphics);
                this.explosionSprite.nextFrame();
                if (this.explosionSprite.getFrame() >= this.explosionSprite.getFrameCount() - 1) {
                    this.bossStage = 2;
                }
            }
            // The boss is drawn in its own row and updated only in states 1 and 2.
            if (this.boss != null && this.boss.posY / 32 == row) {
                if (this.state == 1 || this.state == 2) {
                    this.boss.update();
                }
                this.boss.render(this.graphics, this.offsetX, this.offsetY);
            }
        }
        // Scrolls 20 pixels per frame in play, dialog, results, save and ending states while
        // worldX is below mapWidth - 260. The wrap to 0 needs exact equality: a 30-column map is
        // 960 wide, so worldX reaches 700 after 35 frames and wraps.
        if (this.player.worldX < PlayScreen.mapWidth - 240 - 20 && (this.state == 1 || this.state == 2 || this.state == 9 || this.state == 10 || this.state == 4)) {
            this.player.worldX += 20;
            if (this.player.worldX == PlayScreen.mapWidth - 240 - 20) {
                this.player.worldX = 0;
                if (this.bossSpawned) {
                    // Each wrap during an obstacle run picks a new lane: 0, 1 and 2 give rows 256,
                    // 288 and 320, and any other value keeps the previous lane.
                    int pick = GameManager.instance.gameData.random(3);
                    if (pick == 0) {
                        this.obstacleY = 256;
                    } else if (pick == 1) {
                        this.obstacleY = 288;
                    } else if (pick == 2) {
                        this.obstacleY = 320;
                    }
                    this.bossStage = 0;
                    this.bossEntryCount++;
                    // The eleventh wrap ends the run, moves step 89 to 90 or 97 to 98, and starts
                    // a fade in which render handles the resulting step.
                    if (this.bossEntryCount > 10) {
                        this.bossEntryCount = 0;
                        this.bossSpawned = false;
                        if (GameManager.instance.gameData.storyStep == 89) {
                            GameManager.instance.gameData.storyStep = 90;
                        }
                        if (GameManager.instance.gameData.storyStep == 97) {
                            GameManager.instance.gameData.storyStep = 98;
                        }
                        this.sceneDone = true;
                    }
                }
            }
        }
    }

    /**
     * Plays the stripe wipe one frame per call over whatever render has drawn. Phase 0 grows the
     * stripes until the screen is black, handles a pending respawn or map change, and may chain
     * into phase 1, which slides the stripes away to the right.
     */
    private void drawTransition() {
        if (this.transitioning) {
            this.graphics.setColor(0);
            if (this.transitionPhase == 0) {
                // Stripe i grows once stripe i - 1 is wider than 4, checked after that stripe has
                // grown this frame, so each stripe starts two frames after the one on its left.
                // Stripe 12 starts on frame 25 and is full 10 frames later, about 34 frames in
                // all.
                for (int i = 0; i < this.stripeCount; i++) {
                    if (i == 0) {
                        this.graphics.fillRect(i * this.stripeWidth, 0, this.stripeHeights[i], 320);
                        if (this.stripeHeights[i] < this.stripeWidth) {
                            this.stripeHeights[i] += 2;
                        }
                    } else {
                        this.graphics.fillRect(i * this.stripeWidth, 0, this.stripeHeights[i], 320);
                        if (this.stripeHeights[i - 1] > 4 && this.stripeHeights[i] < this.stripeWidth) {
                            this.stripeHeights[i] += 2;
                        }
                    }
                }
                if (this.stripeHeights[this.stripeCount - 1] == this.stripeWidth) {
                    this.transitioning = false;
                    this.transitionPhase = 0;
                    // Full cover at zero health respawns the car at x 0 in the middle lane, drops
                    // all enemies and the boss, and closes the game-over popup.
                    if (player.health <= 0) {
                        player.respawn();
                        this.playerX = 0;
                        this.playerY = 288;
                        this.playerVisible = true;
                        this.soldiers = null;
                        this.vehicles = null;
                        this.boss = null;
                        GameManager.instance.gameData.popupOpen = false;
                    }
                    // A requested map change loads the worldIndex and stageIndex map while the
                    // screen is black, then chains into the opening phase.
                    if (this.mapChangeRequested) {
                        loadMap(new StringBuffer("/map/").append(this.worldIndex + 1).append("-").append(this.stageIndex + 1).append(".map").toString());
                        this.transitioning = true;
                        this.transitionPhase = 1;
                        this.mapChangeRequested = false;
                        return;
                    }
                    return;
                }
                return;
            }
            if (this.transitionPhase == 1) {
                GameManager.instance.gameData.suspended = false;
                // Opening phase: each stripe narrows by 2 and shifts right by 2, and stripe i
                // starts once stripe i - 1 is below 16. When the last stripe reaches 0 the offsets
                // are reset for the next wipe.
                for (int i = 0; i < this.stripeCount; i++) {
                    if (i == 0) {
                        this.graphics.fillRect((i * this.stripeWidth) + this.stripeOffsets[i], 0, this.stripeHeights[i], 320);
                        if (this.stripeHeights[i] > 0) {
                            this.stripeHeights[i] -= 2;
                            this.stripeOffsets[i] += 2;
                        }
                    } else {
                        this.graphics.fillRect((i * this.stripeWidth) + this.stripeOffsets[i], 0, this.stripeHeights[i], 320);
                        if (this.stripeHeights[i - 1] < 16 && this.stripeHeights[i] > 0) {
                            this.stripeHeights[i] -= 2;
                            this.stripeOffsets[i] += 2;
                        }
                    }
                }
                if (this.stripeHeights[this.stripeCount - 1] == 0) {
                    this.transitioning = false;
                    this.stripeOffsets = new int[this.stripeCount];
                    this.transitionPhase = 0;
                }
            }
        }
    }

    /**
     * Runs one frame of the story script, switching on gameData.storyStep. A step either moves
     * actors a few pixels and returns, or meets its goal and advances storyStep, often starting a
     * dialog by setting sceneBusy and nextScene and entering state 2. Nothing runs during a stripe
     * wipe, in the quick menu or at zero health, which pauses the script.
     */
    private void updateCutscene() {
        if (this.transitioning) {
            return;
        }
        if (this.state != 3 && player.health > 0) {
            switch (GameManager.instance.gameData.storyStep) {
                case 80:
                    // Drives the car in from the left at 2 pixels per frame until x 96; from -50
                    // that takes 73 frames. It waits for play and for any fade to end.
                    if (!this.sceneDone && this.state == 1) {
                        if (this.playerX < 96) {
                            this.playerX += 2;
                            return;
                        } else {
                            GameManager.instance.gameData.storyStep = 81;
                            return;
                        }
                    }
                    return;
                case 81:
                    // The bars grow for 10 frames; then the car backs to x 32 and two soldiers in
                    // lane 320 and two vehicles in lane 256 are placed at x 904 and 424, with the
                    // boss at 488 and the hedge.
                    drawLetterbox(0);
                    if (this.letterboxHeight == 50) {
                        if (this.playerX > 32) {
                            this.playerX -= 2;
                            return;
                        }
                        int[] soldierX = {904, 424};
                        int[] vehicleOffsets = {256, 256};
                        int[] spawnOffsets = {320, 320};
                        spawnSoldiers(2, soldierX, spawnOffsets);
                        spawnVehicles(2, soldierX, vehicleOffsets);
                        initBoss(488, 288);
                        initHedge(728, 288);
                        // Steps that move enemies reset soldier speed and vehicle and boss timers
                        // on every frame; the fight steps stop resetting them.
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        GameManager.instance.gameData.storyStep = 82;
                        return;
                    }
                    return;
                case 82:
                    // Pans everything 2 pixels left per frame, car and hedge included, until the
                    // first soldier reaches x 176; from 904 that is 364 frames. A 30-frame pause
                    // follows.
                    drawLetterbox(1);
                    this.soldiers[0].speed = 0;
                    this.vehicles[0].timer = 0;
                    this.soldiers[1].speed = 0;
                    this.vehicles[1].timer = 0;
                    this.boss.timer = 0;
                    this.bossEntering = true;
                    if (this.soldiers[0].posX > 176) {
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        this.soldiers[1].posX -= 2;
                        this.vehicles[1].posX -= 2;
                        this.boss.posX -= 2;
                        this.playerX -= 2;
                        this.hedgeX -= 2;
                        return;
                    } else if (this.waitCounter < 30) {
                        this.waitCounter++;
                        return;
                    } else {
                        this.waitCounter = 0;
                        GameManager.instance.gameData.storyStep = 83;
                        return;
                    }
                case 83:
                    // Pans everything back right until the first soldier is at x 640, 232 frames,
                    // then starts dialog 28.
                    drawLetterbox(1);
                    this.soldiers[0].speed = 0;
                    this.vehicles[0].timer = 0;
                    this.soldiers[1].speed = 0;
                    this.vehicles[1].timer = 0;
                    this.boss.timer = 0;
                    if (this.soldiers[0].posX < 640) {
                        this.soldiers[0].posX += 2;
                        this.vehicles[0].posX += 2;
                        this.soldiers[1].posX += 2;
                        this.vehicles[1].posX += 2;
                        this.boss.posX += 2;
                        this.playerX += 2;
                        this.hedgeX += 2;
                        return;
                    }
                    GameManager.instance.gameData.storyStep = 84;
                    GameManager.instance.gameData.sceneBusy = true;
                    GameManager.instance.gameData.nextScene = 28;
                    this.state = 2;
                    return;
                case 84:
                    // After the dialog, the hedge, first pair, boss and car move right until the
                    // hedge is back at 728; then the first pair is marked dead and the boss and
                    // hedge are removed before dialog 37.
                    drawLetterbox(1);
                    this.soldiers[0].speed = 0;
                    this.vehicles[0].timer = 0;
                    this.soldiers[1].speed = 0;
                    this.vehicles[1].timer = 0;
                    this.boss.timer = 0;
                    if (!GameManager.instance.gameData.sceneBusy) {
                        if (this.hedgeX < 728) {
                            this.hedgeX += 2;
                            this.soldiers[0].posX += 2;
                            this.vehicles[0].posX += 2;
                            this.boss.posX += 2;
                            this.playerX += 2;
                            return;
                        }
                        this.soldiers[0].deathStage = 1;
                        this.vehicles[0].dead = 1;
                        this.boss.finished = 1;
                        this.boss = null;
                        this.bossEntering = false;
                        GameManager.instance.gameData.storyStep = 85;
                        GameManager.instance.gameData.sceneBusy = true;
                        GameManager.instance.gameData.nextScene = 37;
                        this.state = 2;
                        return;
                    }
                    return;
                case 85:
                    // The second pair is held only while the dialog runs; the step then waits for
                    // both of them to be dead.
                    if (GameManager.instance.gameData.sceneBusy) {
                        this.soldiers[1].speed = 0;
                        this.vehicles[1].timer = 0;
                    }
                    drawLetterbox(2);
                    if (this.soldiers[1].deathStage == 1 && this.vehicles[1].dead == 1) {
                        GameManager.instance.gameData.storyStep = 86;
                        this.soldiers = null;
                        this.vehicles = null;
                        return;
                    }
                    return;
                case 86:
                    // The usual spawn pattern: with no enemies, the car is walked back to x 32, y
                    // 288 at 4 pixels per frame, and once there one soldier at y 256 and one
                    // vehicle at y 320 are placed at x 368. They then slide left to x 176 before
                    // the next step lets them fight.
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            int[] spawnOffsets = {320};
                            spawnSoldiers(1, soldierX, soldierY);
                            spawnVehicles(1, soldierX, spawnOffsets);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 87;
                        return;
                    }
                case 87:
                    // When this pair is dead a fade starts; render moves to stage 1 during it.
                    drawLetterbox(2);
                    if (this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.sceneDone = true;
                        GameManager.instance.gameData.storyStep = 88;
                        return;
                    }
                    return;
                case 88:
                    // Waits for the fade to finish before dialog 29.
                    if (!this.sceneDone) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 89;
                        GameManager.instance.gameData.sceneBusy = true;
                        GameManager.instance.gameData.nextScene = 29;
                        this.state = 2;
                        return;
                    }
                    return;
                case 89:
                    // After the dialog, starts the obstacle run; drawWorld moves the step to 90
                    // after eleven wraps.
                    if (!GameManager.instance.gameData.sceneBusy) {
                        this.bossSpawned = true;
                        return;
                    }
                    return;
                case 90:
                    // Steps 90, 102 and 179 use the spawn pattern but first wait for the fade to
                    // end.
                    if (!this.sceneDone) {
                        drawLetterbox(0);
                        if (this.vehicles == null) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            int[] spawnOffsets = {320};
                            spawnSoldiers(1, soldierX, soldierY);
                            spawnVehicles(1, soldierX, spawnOffsets);
                            return;
                        } else if (this.vehicles[0].posX > 176) {
                            this.soldiers[0].speed = 0;
                            this.vehicles[0].timer = 0;
                            this.soldiers[0].posX -= 2;
                            this.vehicles[0].posX -= 2;
                            return;
                        } else {
                            GameManager.instance.gameData.storyStep = 91;
                            return;
                        }
                    } else {
                        return;
                    }
                case 91:
                    drawLetterbox(2);
                    // The null check covers the frames after the pair has been cleared.
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 92;
                        return;
                    }
                    return;
                case 92:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            spawnSoldiers(1, soldierX, new int[]{320});
                            // Here the soldier takes lane 320 and the vehicle lane 256, the
                            // reverse of step 86.
                            spawnVehicles(1, soldierX, soldierY);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 93;
                        return;
                    }
                case 93:
                    drawLetterbox(2);
                    // Once the pair is cleared the boss appears at x 368.
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                    }
                    if (this.soldiers == null) {
                        initBoss(368, 288);
                        GameManager.instance.gameData.storyStep = 94;
                        return;
                    }
                    return;
                case 94:
                    drawLetterbox(0);
                    // After the car is back in place, the boss slides left until x 240; it is then
                    // switched to mode 2.
                    if (this.boss.posX > 240) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        this.boss.timer = 0;
                        if (this.playerX == 32 && this.playerY == 288) {
                            this.boss.posX -= 2;
                            return;
                        }
                        return;
                    }
                    this.boss.mode = 2;
                    GameManager.instance.gameData.storyStep = 95;
                    return;
                case 95:
                    drawLetterbox(2);
                    // Waits for the boss to be back in mode 0, then drives it right to x 304,
                    // removes it and starts a fade in which render moves to stage 3.
                    if (this.boss.mode == 0) {
                        this.boss.timer = 0;
                        if (this.boss.posX < 304) {
                            this.boss.posX += 2;
                            return;
                        }
                        this.boss.finished = 1;
                        this.boss = null;
                        GameManager.instance.gameData.storyStep = 96;
                        this.sceneDone = true;
                        return;
                    }
                    return;
                case 96:
                    // Returns the car to its start point; there, once the fade has ended, the
                    // second obstacle run starts, which drawWorld ends at step 98.
                    this.moveY = 0;
                    this.moveX = 0;
                    if (this.playerX > 32) {
                        this.playerX -= 4;
                        if (this.playerX < 32) {
                            this.playerX = 32;
                        }
                    } else if (this.playerX < 32) {
                        this.playerX += 4;
                        if (this.playerX > 32) {
                            this.playerX = 32;
                        }
                    }
                    if (this.playerY < 288) {
                        this.playerY += 4;
                        if (this.playerY > 288) {
                            this.playerY = 288;
                        }
                        return;
                    }
                    if (this.playerY > 288) {
                        this.playerY -= 4;
                        if (this.playerY < 288) {
                            this.playerY = 288;
                        }
                        return;
                    }
                    if (this.playerY == 288 && !this.sceneDone) {
                        GameManager.instance.gameData.storyStep = 97;
                        this.bossSpawned = true;
                        return;
                    }
                    return;
                case 97:
                    return;
                case 98:
                    // After that fade a new boss appears at x 368.
                    if (!this.sceneDone) {
                        initBoss(368, 288);
                        GameManager.instance.gameData.storyStep = 99;
                        return;
                    }
                    return;
                case 99:
                    drawLetterbox(0);
                    if (this.boss.posX > 240) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        this.boss.timer = 0;
                        if (this.playerX == 32 && this.playerY == 288) {
                            this.boss.posX -= 2;
                            return;
                        }
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 100;
                        return;
                    }
                case 100:
                    drawLetterbox(2);
                    // Waits for the boss's ammo to drop to 15 or less from the 20 initBoss gives
                    // it.
                    if (this.boss.ammo <= 15) {
                        GameManager.instance.gameData.storyStep = 101;
                        return;
                    }
                    return;
                case 101:
                    // The car is held at its start point on every frame while the boss, once back
                    // in mode 0, leaves to the right; then movement is unlocked and a fade starts.
                    if (this.boss.mode == 0) {
                        this.boss.timer = 0;
                        if (this.boss.posX < 304) {
                            this.boss.posX += 2;
                        } else {
                            this.movementLocked = false;
                            this.boss.finished = 1;
                            this.boss = null;
                            GameManager.instance.gameData.storyStep = 102;
                            this.sceneDone = true;
                        }
                    }
                    this.moveY = 0;
                    this.moveX = 0;
                    if (this.playerX > 32) {
                        this.playerX -= 4;
                        if (this.playerX < 32) {
                            this.playerX = 32;
                        }
                    } else if (this.playerX < 32) {
                        this.playerX += 4;
                        if (this.playerX > 32) {
                            this.playerX = 32;
                        }
                    }
                    if (this.playerY < 288) {
                        this.playerY += 4;
                        if (this.playerY > 288) {
                            this.playerY = 288;
                        }
                    } else if (this.playerY > 288) {
                        this.playerY -= 4;
                        if (this.playerY < 288) {
                            this.playerY = 288;
                        }
                    }
                    return;
                case 102:
                    if (!this.sceneDone) {
                        drawLetterbox(0);
                        if (this.vehicles == null) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            spawnSoldiers(1, soldierX, new int[]{320});
                            spawnVehicles(1, soldierX, soldierY);
                            return;
                        } else if (this.vehicles[0].posX > 176) {
                            this.soldiers[0].speed = 0;
                            this.vehicles[0].timer = 0;
                            this.soldiers[0].posX -= 2;
                            this.vehicles[0].posX -= 2;
                            return;
                        } else {
                            GameManager.instance.gameData.storyStep = 103;
                            return;
                        }
                    } else {
                        return;
                    }
                case 103:
                    drawLetterbox(2);
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 104;
                        return;
                    }
                    return;
                case 104:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            int[] spawnOffsets = {320};
                            spawnSoldiers(1, soldierX, soldierY);
                            spawnVehicles(1, soldierX, spawnOffsets);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 105;
                        return;
                    }
                case 105:
                    drawLetterbox(2);
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                    }
                    if (this.soldiers == null) {
                        initBoss(368, 288);
                        GameManager.instance.gameData.storyStep = 106;
                        // Sound 3 plays when the last boss of this sequence appears.
                        GameManager.instance.sound.play(3);
                        return;
                    }
                    return;
                case 106:
                    drawLetterbox(0);
                    if (this.boss.posX > 240) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        this.boss.timer = 0;
                        if (this.playerX == 32 && this.playerY == 288) {
                            this.boss.posX -= 2;
                            return;
                        }
                        return;
                    } else {
                        // When the boss is in place, dialog 34 starts with the boss held in mode
                        // 0.
                        GameManager.instance.gameData.storyStep = 107;
                        GameManager.instance.gameData.sceneBusy = true;
                        GameManager.instance.gameData.nextScene = 34;
                        this.boss.timer = 0;
                        this.boss.mode = 0;
                        this.state = 2;
                        return;
                    }
                case 107:
                    drawLetterbox(2);
                    // After the dialog, waits for the boss's ammo to fall to 10 or less.
                    if (GameManager.instance.gameData.sceneBusy) {
                        this.boss.timer = 0;
                        this.boss.mode = 0;
                        return;
                    } else if (this.boss.ammo <= 10) {
                        GameManager.instance.gameData.storyStep = 108;
                        return;
                    } else {
                        return;
                    }
                case 108:
                    this.boss.mode = 0;
                    this.boss.timer = 0;
                    this.moveY = 0;
                    this.moveX = 0;
                    if (this.playerX > 32) {
                        this.playerX -= 4;
                        if (this.playerX < 32) {
                            this.playerX = 32;
                        }
                    } else if (this.playerX < 32) {
                        this.playerX += 4;
                        if (this.playerX > 32) {
                            this.playerX = 32;
                        }
                    }
                    if (this.playerY < 288) {
                        this.playerY += 4;
                        if (this.playerY > 288) {
                            this.playerY = 288;
                        }
                    } else if (this.playerY > 288) {
                        this.playerY -= 4;
                        if (this.playerY < 288) {
                            this.playerY = 288;
                        }
                    }
                    // Once the car is in place, the boss moves 2 pixels per frame toward y 288;
                    // the step advances to dialog 35 as soon as the boss reaches the lane, or at
                    // once if it is already there.
                    if (this.playerX == 32 && this.playerY == 288) {
                        if (this.boss.posY > 288) {
                            this.boss.posY -= 2;
                            if (this.boss.posY <= 288) {
                                GameManager.instance.gameData.storyStep = 109;
                                GameManager.instance.gameData.sceneBusy = true;
                                GameManager.instance.gameData.nextScene = 35;
                                this.state = 2;
                            }
                        }
                        if (this.boss.posY < 288) {
                            this.boss.posY += 2;
                            if (this.boss.posY >= 288) {
                                GameManager.instance.gameData.storyStep = 109;
                                GameManager.instance.gameData.sceneBusy = true;
                                GameManager.instance.gameData.nextScene = 35;
                                this.state = 2;
                            }
                        }
                        if (this.boss.posY == 288) {
                            GameManager.instance.gameData.storyStep = 109;
                            GameManager.instance.gameData.sceneBusy = true;
                            GameManager.instance.gameData.nextScene = 35;
                            this.state = 2;
                            return;
                        }
                        return;
                    }
                    return;
                case 109:
                    // The boss is held in mode 0 until the dialog ends, then released in mode 2.
                    if (!GameManager.instance.gameData.sceneBusy) {
                        this.boss.mode = 2;
                        GameManager.instance.gameData.storyStep = 110;
                        return;
                    }
                    this.boss.mode = 0;
                    this.boss.timer = 0;
                    return;
                case 110:
                    return;
                case 111:
                    // Starts dialog 36 within a single frame.
                    GameManager.instance.gameData.sceneBusy = true;
                    GameManager.instance.gameData.nextScene = 36;
                    this.state = 2;
                    GameManager.instance.gameData.storyStep = 112;
                    return;
                case 112:
                    // The car leaves left to x -32 while the boss moves right 4 pixels per frame;
                    // the fade starting here is where render hands over to world 3.
                    this.boss.mode = 0;
                    this.boss.timer = 0;
                    this.moveY = 0;
                    this.moveX = 0;
                    if (this.playerX > -32) {
                        this.playerX -= 4;
                    }
                    this.boss.posX += 4;
                    this.sceneDone = true;
                    return;
                case 113:
                    return;
                case 114:
                    return;
                case 160:
                    // Same drive-in as step 80, but only to x 32, followed by dialog 48.
                    if (!this.sceneDone && this.state == 1) {
                        if (this.playerX < 32) {
                            this.playerX += 2;
                            return;
                        }
                        GameManager.instance.gameData.storyStep = 161;
                        GameManager.instance.gameData.sceneBusy = true;
                        GameManager.instance.gameData.nextScene = 48;
                        this.state = 2;
                        return;
                    }
                    return;
                case 161:
                    // After the dialog the bars grow; once they are 50 high a pair is placed at x
                    // 368.
                    if (!GameManager.instance.gameData.sceneBusy) {
                        drawLetterbox(0);
                        if (this.letterboxHeight >= 50) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            int[] spawnOffsets = {320};
                            spawnSoldiers(1, soldierX, soldierY);
                            spawnVehicles(1, soldierX, spawnOffsets);
                            GameManager.instance.gameData.storyStep = 162;
                            return;
                        }
                        return;
                    }
                    return;
                case 162:
                    drawLetterbox(1);
                    if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    }
                    GameManager.instance.gameData.storyStep = 163;
                    GameManager.instance.gameData.sceneBusy = true;
                    GameManager.instance.gameData.nextScene = 49;
                    this.state = 2;
                    return;
                case 163:
                    // The bars hold during dialog 49 and shrink afterwards, when the pair is no
                    // longer held.
                    if (GameManager.instance.gameData.sceneBusy) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        drawLetterbox(1);
                    } else {
                        drawLetterbox(2);
                    }
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 164;
                        return;
                    }
                    return;
                case 164:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            int[] spawnOffsets = {320};
                            spawnSoldiers(1, soldierX, soldierY);
                            spawnVehicles(1, soldierX, spawnOffsets);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 165;
                        return;
                    }
                case 165:
                    drawLetterbox(2);
                    // Ending this pair starts a fade in which render moves to stage 5 and starts
                    // an obstacle run at step 167.
                    if (this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        this.sceneDone = true;
                        GameManager.instance.gameData.storyStep = 166;
                        return;
                    }
                    return;
                case 166:
                    return;
                case 167:
                    return;
                case 168:
                    // After render's stage 0 reload at step 167, two pairs at x 904 and 544 and
                    // the hedge are placed once the fade ends.
                    if (!this.sceneDone) {
                        drawLetterbox(0);
                        int[] soldierX = {904, 544};
                        int[] soldierY = {256, 256};
                        int[] spawnOffsets = {320, 320};
                        spawnSoldiers(2, soldierX, spawnOffsets);
                        spawnVehicles(2, soldierX, soldierY);
                        initHedge(728, 288);
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        GameManager.instance.gameData.storyStep = 169;
                        return;
                    }
                    return;
                case 169:
                    drawLetterbox(0);
                    this.soldiers[0].speed = 0;
                    this.vehicles[0].timer = 0;
                    this.soldiers[1].speed = 0;
                    this.vehicles[1].timer = 0;
                    this.bossEntering = true;
                    // Pans left until the first soldier is at 176, then pauses 30 frames.
                    if (this.soldiers[0].posX > 176) {
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        this.soldiers[1].posX -= 2;
                        this.vehicles[1].posX -= 2;
                        this.playerX -= 2;
                        this.hedgeX -= 2;
                        return;
                    } else if (this.waitCounter < 30) {
                        this.waitCounter++;
                        return;
                    } else {
                        this.waitCounter = 0;
                        GameManager.instance.gameData.storyStep = 170;
                        return;
                    }
                case 170:
                    drawLetterbox(1);
                    this.soldiers[0].speed = 0;
                    this.vehicles[0].timer = 0;
                    this.soldiers[1].speed = 0;
                    this.vehicles[1].timer = 0;
                    // Pans right while the car moves at twice the enemies' speed, until the second
                    // soldier reaches 176; the first pair is then marked dead and dialog 50
                    // starts.
                    if (this.soldiers[1].posX < 176) {
                        this.hedgeX += 2;
                        this.soldiers[0].posX += 2;
                        this.vehicles[0].posX += 2;
                        this.soldiers[1].posX += 2;
                        this.vehicles[1].posX += 2;
                        this.playerX += 4;
                        return;
                    }
                    this.playerX += 4;
                    this.soldiers[0].deathStage = 1;
                    this.vehicles[0].dead = 1;
                    this.bossEntering = false;
                    GameManager.instance.gameData.storyStep = 171;
                    GameManager.instance.gameData.sceneBusy = true;
                    GameManager.instance.gameData.nextScene = 50;
                    this.state = 2;
                    return;
                case 171:
                    drawLetterbox(2);
                    // During the dialog the second pair is held and the car returns toward x 32.
                    if (GameManager.instance.gameData.sceneBusy) {
                        this.soldiers[1].speed = 0;
                        this.vehicles[1].timer = 0;
                        if (this.playerX < 32) {
                            this.playerX += 4;
                            return;
                        }
                        return;
                    }
                    GameManager.instance.gameData.storyStep = 172;
                    return;
                case 172:
                    // Waits for the second pair to be dead.
                    if (this.soldiers != null && this.soldiers[1].deathStage == 1 && this.vehicles[1].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 173;
                        return;
                    }
                    return;
                case 173:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            spawnSoldiers(1, soldierX, new int[]{320});
                            spawnVehicles(1, soldierX, soldierY);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 174;
                        return;
                    }
                case 174:
                    drawLetterbox(2);
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 175;
                        return;
                    }
                    return;
                case 175:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            spawnSoldiers(1, soldierX, new int[]{320});
                            spawnVehicles(1, soldierX, soldierY);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 176;
                        return;
                    }
                case 176:
                    drawLetterbox(2);
                    // Ending this pair starts the fade in which render loads stage 5 and starts
                    // the obstacle run of step 178.
                    if (this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        this.sceneDone = true;
                        GameManager.instance.gameData.storyStep = 177;
                        return;
                    }
                    return;
                case 177:
                    return;
                case 178:
                    return;
                case 179:
                    if (!this.sceneDone) {
                        drawLetterbox(0);
                        if (this.vehicles == null) {
                            this.moveY = 0;
                            this.moveX = 0;
                            if (this.playerX > 32) {
                                this.playerX -= 4;
                                if (this.playerX < 32) {
                                    this.playerX = 32;
                                }
                            } else if (this.playerX < 32) {
                                this.playerX += 4;
                                if (this.playerX > 32) {
                                    this.playerX = 32;
                                }
                            }
                            if (this.playerY < 288) {
                                this.playerY += 4;
                                if (this.playerY > 288) {
                                    this.playerY = 288;
                                }
                            } else if (this.playerY > 288) {
                                this.playerY -= 4;
                                if (this.playerY < 288) {
                                    this.playerY = 288;
                                }
                            }
                            if (this.playerX == 32 && this.playerY == 288) {
                                int[] soldierX = {368};
                                int[] soldierY = {256};
                                spawnSoldiers(1, soldierX, new int[]{320});
                                spawnVehicles(1, soldierX, soldierY);
                                return;
                            }
                            return;
                        } else if (this.vehicles[0].posX > 176) {
                            this.soldiers[0].speed = 0;
                            this.vehicles[0].timer = 0;
                            this.soldiers[0].posX -= 2;
                            this.vehicles[0].posX -= 2;
                            return;
                        } else {
                            GameManager.instance.gameData.storyStep = 180;
                            return;
                        }
                    } else {
                        return;
                    }
                case 180:
                    drawLetterbox(2);
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 181;
                        return;
                    }
                    return;
                case 181:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            int[] spawnOffsets = {320};
                            spawnSoldiers(1, soldierX, soldierY);
                            spawnVehicles(1, soldierX, spawnOffsets);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 182;
                        return;
                    }
                case 182:
                    drawLetterbox(2);
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 183;
                        return;
                    }
                    return;
                case 183:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            int[] spawnOffsets = {320};
                            spawnSoldiers(1, soldierX, soldierY);
                            spawnVehicles(1, soldierX, spawnOffsets);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 184;
                        return;
                    }
                case 184:
                    drawLetterbox(2);
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 185;
                        return;
                    }
                    return;
                case 185:
                    this.moveY = 0;
                    this.moveX = 0;
                    if (this.playerX > 32) {
                        this.playerX -= 4;
                        if (this.playerX < 32) {
                            this.playerX = 32;
                        }
                    } else if (this.playerX < 32) {
                        this.playerX += 4;
                        if (this.playerX > 32) {
                            this.playerX = 32;
                        }
                    }
                    if (this.playerY < 288) {
                        this.playerY += 4;
                        if (this.playerY > 288) {
                            this.playerY = 288;
                        }
                    } else if (this.playerY > 288) {
                        this.playerY -= 4;
                        if (this.playerY < 288) {
                            this.playerY = 288;
                        }
                    }
                    // When the car is in place, dialog 51 starts.
                    if (this.playerX == 32 && this.playerY == 288) {
                        GameManager.instance.gameData.storyStep = 186;
                        GameManager.instance.gameData.sceneBusy = true;
                        GameManager.instance.gameData.nextScene = 51;
                        this.state = 2;
                        return;
                    }
                    return;
                case 186:
                    // After the dialog the car drives right 6 pixels per frame; from 32 it passes
                    // 240 after 35 frames, at 242, and a fade starts in which render hands over to
                    // world 5. The 304 guard stops it moving further.
                    if (!GameManager.instance.gameData.sceneBusy && this.playerX < 304) {
                        this.playerX += 6;
                        if (this.playerX >= 240) {
                            this.sceneDone = true;
                            return;
                        }
                        return;
                    }
                    return;
                case 187:
                    return;
                case 188:
                    return;
                case 189:
                    return;
                case 250:
                    // Steps 250 to 276 repeat steps 160 to 186 with dialogs 69 to 72, and end in
                    // world 9.
                    if (!this.sceneDone && this.state == 1) {
                        if (this.playerX < 32) {
                            this.playerX += 2;
                            return;
                        }
                        GameManager.instance.gameData.storyStep = 251;
                        GameManager.instance.gameData.sceneBusy = true;
                        GameManager.instance.gameData.nextScene = 69;
                        this.state = 2;
                        return;
                    }
                    return;
                case 251:
                    if (!GameManager.instance.gameData.sceneBusy) {
                        drawLetterbox(0);
                        if (this.letterboxHeight >= 50) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            int[] spawnOffsets = {320};
                            spawnSoldiers(1, soldierX, soldierY);
                            spawnVehicles(1, soldierX, spawnOffsets);
                            GameManager.instance.gameData.storyStep = 252;
                            return;
                        }
                        return;
                    }
                    return;
                case 252:
                    drawLetterbox(1);
                    if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    }
                    GameManager.instance.gameData.storyStep = 253;
                    GameManager.instance.gameData.sceneBusy = true;
                    GameManager.instance.gameData.nextScene = 70;
                    this.state = 2;
                    return;
                case 253:
                    // After dialog 70 the soldier drives off right at 2 pixels per frame and is
                    // removed at x 260; the bars shrink once it is gone, and the step advances
                    // when the vehicle is dead.
                    if (GameManager.instance.gameData.sceneBusy) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        drawLetterbox(1);
                    } else if (this.soldiers != null && this.soldiers[0].posX < 260) {
                        this.soldiers[0].posX += 2;
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        drawLetterbox(1);
                    } else if (this.soldiers != null && this.soldiers[0].posX >= 260) {
                        this.soldiers = null;
                        drawLetterbox(1);
                    } else if (this.soldiers == null) {
                        drawLetterbox(2);
                    }
                    if (this.vehicles != null && this.vehicles[0].dead == 1) {
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 254;
                        return;
                    }
                    return;
                case 254:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            int[] spawnOffsets = {320};
                            spawnSoldiers(1, soldierX, soldierY);
                            spawnVehicles(1, soldierX, spawnOffsets);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 255;
                        return;
                    }
                case 255:
                    drawLetterbox(2);
                    if (this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        this.sceneDone = true;
                        GameManager.instance.gameData.storyStep = 256;
                        return;
                    }
                    return;
                case 256:
                    return;
                case 257:
                    return;
                case 258:
                    if (!this.sceneDone) {
                        drawLetterbox(0);
                        int[] soldierX = {904, 544};
                        int[] soldierY = {256, 256};
                        int[] spawnOffsets = {320, 320};
                        spawnSoldiers(2, soldierX, spawnOffsets);
                        spawnVehicles(2, soldierX, soldierY);
                        initHedge(728, 288);
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        GameManager.instance.gameData.storyStep = 259;
                        return;
                    }
                    return;
                case 259:
                    drawLetterbox(0);
                    this.soldiers[0].speed = 0;
                    this.vehicles[0].timer = 0;
                    this.soldiers[1].speed = 0;
                    this.vehicles[1].timer = 0;
                    this.bossEntering = true;
                    if (this.soldiers[0].posX > 176) {
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        this.soldiers[1].posX -= 2;
                        this.vehicles[1].posX -= 2;
                        this.playerX -= 2;
                        this.hedgeX -= 2;
                        return;
                    } else if (this.waitCounter < 30) {
                        this.waitCounter++;
                        return;
                    } else {
                        this.waitCounter = 0;
                        GameManager.instance.gameData.storyStep = 260;
                        return;
                    }
                case 260:
                    drawLetterbox(1);
                    this.soldiers[0].speed = 0;
                    this.vehicles[0].timer = 0;
                    this.soldiers[1].speed = 0;
                    this.vehicles[1].timer = 0;
                    if (this.soldiers[1].posX < 176) {
                        this.hedgeX += 2;
                        this.soldiers[0].posX += 2;
                        this.vehicles[0].posX += 2;
                        this.soldiers[1].posX += 2;
                        this.vehicles[1].posX += 2;
                        this.playerX += 4;
                        return;
                    }
                    this.playerX += 4;
                    this.soldiers[0].deathStage = 1;
                    this.vehicles[0].dead = 1;
                    this.bossEntering = false;
                    GameManager.instance.gameData.storyStep = 261;
                    GameManager.instance.gameData.sceneBusy = true;
                    GameManager.instance.gameData.nextScene = 71;
                    this.state = 2;
                    return;
                case 261:
                    drawLetterbox(2);
                    if (GameManager.instance.gameData.sceneBusy) {
                        this.soldiers[1].speed = 0;
                        this.vehicles[1].timer = 0;
                        if (this.playerX < 32) {
                            this.playerX += 4;
                            return;
                        }
                        return;
                    }
                    GameManager.instance.gameData.storyStep = 262;
                    return;
                case 262:
                    if (this.soldiers != null && this.soldiers[1].deathStage == 1 && this.vehicles[1].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 263;
                        return;
                    }
                    return;
                case 263:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            spawnSoldiers(1, soldierX, new int[]{320});
                            spawnVehicles(1, soldierX, soldierY);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 264;
                        return;
                    }
                case 264:
                    drawLetterbox(2);
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 265;
                        return;
                    }
                    return;
                case 265:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            spawnSoldiers(1, soldierX, new int[]{320});
                            spawnVehicles(1, soldierX, soldierY);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 266;
                        return;
                    }
                case 266:
                    drawLetterbox(2);
                    if (this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        this.sceneDone = true;
                        GameManager.instance.gameData.storyStep = 267;
                        return;
                    }
                    return;
                case 267:
                    return;
                case 268:
                    return;
                case 269:
                    if (!this.sceneDone) {
                        drawLetterbox(0);
                        if (this.vehicles == null) {
                            this.moveY = 0;
                            this.moveX = 0;
                            if (this.playerX > 32) {
                                this.playerX -= 4;
                                if (this.playerX < 32) {
                                    this.playerX = 32;
                                }
                            } else if (this.playerX < 32) {
                                this.playerX += 4;
                                if (this.playerX > 32) {
                                    this.playerX = 32;
                                }
                            }
                            if (this.playerY < 288) {
                                this.playerY += 4;
                                if (this.playerY > 288) {
                                    this.playerY = 288;
                                }
                            } else if (this.playerY > 288) {
                                this.playerY -= 4;
                                if (this.playerY < 288) {
                                    this.playerY = 288;
                                }
                            }
                            if (this.playerX == 32 && this.playerY == 288) {
                                int[] soldierX = {368};
                                int[] soldierY = {256};
                                spawnSoldiers(1, soldierX, new int[]{320});
                                spawnVehicles(1, soldierX, soldierY);
                                return;
                            }
                            return;
                        } else if (this.vehicles[0].posX > 176) {
                            this.soldiers[0].speed = 0;
                            this.vehicles[0].timer = 0;
                            this.soldiers[0].posX -= 2;
                            this.vehicles[0].posX -= 2;
                            return;
                        } else {
                            GameManager.instance.gameData.storyStep = 270;
                            return;
                        }
                    } else {
                        return;
                    }
                case 270:
                    drawLetterbox(2);
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 271;
                        return;
                    }
                    return;
                case 271:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            int[] spawnOffsets = {320};
                            spawnSoldiers(1, soldierX, soldierY);
                            spawnVehicles(1, soldierX, spawnOffsets);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 272;
                        return;
                    }
                case 272:
                    drawLetterbox(2);
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 273;
                        return;
                    }
                    return;
                case 273:
                    drawLetterbox(0);
                    if (this.vehicles == null) {
                        this.moveY = 0;
                        this.moveX = 0;
                        if (this.playerX > 32) {
                            this.playerX -= 4;
                            if (this.playerX < 32) {
                                this.playerX = 32;
                            }
                        } else if (this.playerX < 32) {
                            this.playerX += 4;
                            if (this.playerX > 32) {
                                this.playerX = 32;
                            }
                        }
                        if (this.playerY < 288) {
                            this.playerY += 4;
                            if (this.playerY > 288) {
                                this.playerY = 288;
                            }
                        } else if (this.playerY > 288) {
                            this.playerY -= 4;
                            if (this.playerY < 288) {
                                this.playerY = 288;
                            }
                        }
                        if (this.playerX == 32 && this.playerY == 288) {
                            int[] soldierX = {368};
                            int[] soldierY = {256};
                            int[] spawnOffsets = {320};
                            spawnSoldiers(1, soldierX, soldierY);
                            spawnVehicles(1, soldierX, spawnOffsets);
                            return;
                        }
                        return;
                    } else if (this.vehicles[0].posX > 176) {
                        this.soldiers[0].speed = 0;
                        this.vehicles[0].timer = 0;
                        this.soldiers[0].posX -= 2;
                        this.vehicles[0].posX -= 2;
                        return;
                    } else {
                        GameManager.instance.gameData.storyStep = 274;
                        return;
                    }
                case 274:
                    drawLetterbox(2);
                    if (this.soldiers != null && this.soldiers[0].deathStage == 1 && this.vehicles[0].dead == 1) {
                        this.soldiers = null;
                        this.vehicles = null;
                        GameManager.instance.gameData.storyStep = 275;
                        return;
                    }
                    return;
                case 275:
                    this.moveY = 0;
                    this.moveX = 0;
                    if (this.playerX > 32) {
                        this.playerX -= 4;
                        if (this.playerX < 32) {
                            this.playerX = 32;
                        }
                    } else if (this.playerX < 32) {
                        this.playerX += 4;
                        if (this.playerX > 32) {
                            this.playerX = 32;
                        }
                    }
                    if (this.playerY < 288) {
                        this.playerY += 4;
                        if (this.playerY > 288) {
                            this.playerY = 288;
                        }
                    } else if (this.playerY > 288) {
                        this.playerY -= 4;
                        if (this.playerY < 288) {
                            this.playerY = 288;
                        }
                    }
                    if (this.playerX == 32 && this.playerY == 288) {
                        GameManager.instance.gameData.storyStep = 276;
                        GameManager.instance.gameData.sceneBusy = true;
                        GameManager.instance.gameData.nextScene = 72;
                        this.state = 2;
                        return;
                    }
                    return;
                case 276:
                    if (!GameManager.instance.gameData.sceneBusy && this.playerX < 304) {
                        this.playerX += 6;
                        if (this.playerX >= 240) {
                            this.sceneDone = true;
                            return;
                        }
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Draws the two black bars at the current height and then changes it: mode 0 grows by 5 up to
     * 50, mode 1 holds, mode 2 shrinks by 5 down to 0. The new height shows on the next frame.
     */
    private void drawLetterbox(int mode) {
        if (mode == 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, this.letterboxHeight);
            this.graphics.fillRect(0, 320 - this.letterboxHeight, 240, this.letterboxHeight);
            if (this.letterboxHeight < 50) {
                this.letterboxHeight += 5;
            }
        }
        if (mode == 1) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, this.letterboxHeight);
            this.graphics.fillRect(0, 320 - this.letterboxHeight, 240, this.letterboxHeight);
        }
        if (mode == 2) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, this.letterboxHeight);
            this.graphics.fillRect(0, 320 - this.letterboxHeight, 240, this.letterboxHeight);
            if (this.letterboxHeight > 0) {
                this.letterboxHeight -= 5;
            }
        }
    }

    /**
     * Draws one frame and advances the frame-driven parts: loading in state 8; otherwise the
     * world, overlays, the active state's screen, the cutscene script, the low-health border, the
     * stripe wipe and the fade with its stage changes.
     */
    public final void render(Graphics graphics1) {
        this.graphics = graphics1;
        this.graphics.setColor(66, 51, 49);
        this.graphics.fillRect(0, 0, 240, 320);
        // Loading: each frame asks gameData to draw its world view, then loads the resources for
        // the current sceneCode; exceptions are printed and loading carries on.
        if (this.state == 8) {
            GameManager.instance.gameData.showWorld = true;
            GameManager.instance.gameData.renderWorld(this.graphics, 0);
            try {
                if (GameManager.instance.gameData.sceneCode == 30) {
                    if (GameManager.instance.gameData.effectQueued) {
                        GameManager.instance.gameData.startEffect(GameManager.instance.gameData.pendingEffect);
                        GameManager.instance.gameData.effectQueued = false;
                        GameManager.instance.gameData.pendingEffect = 0;
                    }
                    // Stage 0 of worlds 4, 8 and 10 uses the world 2, stage 1 map, "/map/3-2.map".
                    if (!((GameManager.instance.gameData.worldId == 4 || GameManager.instance.gameData.worldId == 8 || GameManager.instance.gameData.worldId == 10) && GameManager.instance.gameData.stageId == 0)) {
                        this.worldIndex = GameManager.instance.gameData.worldId;
                        this.stageIndex = GameManager.instance.gameData.stageId;
                    } else {
                        this.worldIndex = 2;
                        this.stageIndex = 1;
                    }
                    loadMap(new StringBuffer("/map/").append(this.worldIndex + 1).append("-").append(this.stageIndex + 1).append(".map").toString());
                }
                if (GameManager.instance.gameData.sceneCode == 34) {
                    this.backgroundImage = Image.createImage("/guanka1/yuanjing.png");
                    // 30 listed images plus 18 from the second series give 48 tile images.
                    this.tileImages = new Image[this.levelImageIds.length + 18];
                    for (int i = 0; i < this.levelImageIds.length; i++) {
                        this.tileImages[i] = Image.createImage(new StringBuffer("/guanka1/name-").append(this.levelImageIds[i]).append(".png").toString());
                    }
                    for (int i2 = this.levelImageIds.length; i2 < this.tileImages.length; i2++) {
                        this.tileImages[i2] = Image.createImage(new StringBuffer("/guanka3/gonglu_").append(i2 - this.levelImageIds.length).append(".png").toString());
                    }
                    this.menuButton = Image.createImage("/kuaijie/caidan.png");
                    this.roadblockImage = Image.createImage("/guanka3/luzhang.png");
                    this.roadblockImageAlt = Image.createImage("/guanka3/luzhang1.png");
                    this.barrierImage = Image.createImage("/guanka3/tong.png");
                } else if (GameManager.instance.gameData.sceneCode == 36) {
                    // 24 item pictures and 24 name images, numbered 0 to 23.
                    GameManager.instance.gameData.itemImages = new Image[24];
                    GameManager.instance.gameData.itemNameImages = new Image[24];
                    for (int i3 = 0; i3 < GameManager.instance.gameData.itemImages.length; i3++) {
                        GameManager.instance.gameData.itemImages[i3] = Image.createImage(new StringBuffer("/daoju/daoju").append(i3).append(".png").toString());
                        GameManager.instance.gameData.itemNameImages[i3] = Image.createImage(new StringBuffer("/daoju/name").append(i3).append(".png").toString());
                    }
                } else if (GameManager.instance.gameData.sceneCode == 38) {
                    this.carSprite = new AnimatedSprite("/spx/zhujiaoche.sprite", "/spx/zhujiaoche.png");
                    this.explosionSprite = new AnimatedSprite(this.player.indicator);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Later draws cover earlier ones: the world is at the bottom, then the hit mark,
            // notices, dialogs and panels, then the state screens, the cutscene bars, the wipe and
            // the fade.
            drawWorld();
            // The hit mark sits 32 pixels above the car while it is bouncing.
            if (GameManager.instance.gameData.markShown && this.bouncing) {
                GameManager.instance.gameData.drawHitMark(this.graphics, this.playerX, this.playerY - 32, 0);
            }
            GameManager.instance.gameData.drawNotice(this.graphics);
            GameManager.instance.gameData.drawOverlay(this.graphics);
            if (this.state == 1 || this.state == 2) {
                GameManager.instance.gameData.drawScene(this.graphics, 0, 0);
                // The menu button shows only in play while the quick menu is hidden and after step
                // 84.
                if (this.state == 1 && this.menuOffsetY == 140 && GameManager.instance.gameData.storyStep > 84) {
                    this.graphics.drawImage(GameManager.instance.gameData.menuCornerImage, 240, 182 + this.menuOffsetY, Graphics.RIGHT | Graphics.BOTTOM);
                    this.graphics.drawImage(this.menuButton, 224, 178 + this.menuOffsetY, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
            GameManager.instance.gameData.updatePanel(this.graphics);
            if (this.state == 6) {
                GameManager.instance.gameData.drawShop(this.graphics);
            }
            if (this.state == 5) {
                GameManager.instance.gameData.drawInventory(this.graphics);
            }
            if (this.state == 7) {
                // World 2 shows slot list 1 and worlds 4 and 8 list 4; other worlds draw nothing
                // in state 7.
                if (GameManager.instance.gameData.worldId == 2) {
                    GameManager.instance.gameData.drawSlots(this.graphics, 1);
                } else if (GameManager.instance.gameData.worldId == 4) {
                    GameManager.instance.gameData.drawSlots(this.graphics, 4);
                } else if (GameManager.instance.gameData.worldId == 8) {
                    GameManager.instance.gameData.drawSlots(this.graphics, 4);
                }
            }
            if (this.state == 3) {
                drawMenu();
            }
            if (this.state == 9) {
                GameManager.instance.gameData.drawResult(this.graphics);
            }
            // The script runs after the state screens, so its bars cover them, and before the save
            // screen, which paints the whole screen black first.
            updateCutscene();
            if (this.state == 10) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
                GameManager.instance.gameData.drawConfirm(this.graphics);
            }
            if (this.state == 12) {
                GameManager.instance.gameData.drawGuide(this.graphics);
            }
            if (this.state == 11) {
                GameManager.instance.gameData.drawSettings(this.graphics);
            }
            // A dialog that has ended returns to play and sends the synthetic stop key.
            if (this.state == 2) {
                if (!GameManager.instance.gameData.sceneBusy) {
                    this.state = 1;
                    handleKey(1000);
                } else {
                    GameManager.instance.gameData.drawScroll(this.graphics);
                }
            }
            if (this.state == 4) {
                drawTextScroll();
            }
        }
        // red border blinks while fuel is low
        if (this.state == 1 && this.letterboxHeight == 0) {
            // A 2 pixel border on all four sides, shown on 5 frames of every 10 while health is
            // below 400, only in play without bars.
            if (player.health < 400) {
                this.blinkCounter++;
                this.graphics.setColor(0xFF0000);
                if (this.blinkCounter % 10 < 5) {
                    this.graphics.fillRect(0, 0, 240, 2);
                    this.graphics.fillRect(0, 318, 240, 2);
                    this.graphics.fillRect(0, 0, 2, 320);
                    this.graphics.fillRect(238, 0, 2, 320);
                }
            } else {
                this.blinkCounter = 0;
            }
        }
        GameManager.instance.gameData.drawFrame(this.graphics);
        GameManager.instance.gameData.drawBorder(this.graphics);
        // The wipe draws over everything except the fade.
        drawTransition();
        if (this.sceneDone) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 320);
            // Stage changes run on the hold frames of a fade, while fadeCounter is 31 and fadeSub
            // below 30. The stage branches reset the car to x 32, y 288 facing 0 and reload the
            // map only when stageId changes, so later hold frames do not reload; branches that
            // advance storyStep act once.
            if (this.fadeCounter == 31 && this.fadeSub < 30) {
                if (GameManager.instance.gameData.storyStep == 88) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 1) {
                        GameManager.instance.gameData.stageId = 1;
                        loadMap(new StringBuffer("/map/").append(GameManager.instance.gameData.worldId + 1).append("-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                } else if (GameManager.instance.gameData.storyStep == 90) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 2) {
                        GameManager.instance.gameData.stageId = 2;
                        loadMap(new StringBuffer("/map/").append(GameManager.instance.gameData.worldId + 1).append("-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                } else if (GameManager.instance.gameData.storyStep == 96) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 3) {
                        GameManager.instance.gameData.stageId = 3;
                        loadMap(new StringBuffer("/map/").append(GameManager.instance.gameData.worldId + 1).append("-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                } else if (GameManager.instance.gameData.storyStep == 98) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 2) {
                        GameManager.instance.gameData.stageId = 2;
                        loadMap(new StringBuffer("/map/").append(GameManager.instance.gameData.worldId + 1).append("-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                } else if (GameManager.instance.gameData.storyStep == 166) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 5) {
                        GameManager.instance.gameData.stageId = 5;
                        // Stage 5 of map set 3 is "/map/3-6.map"; here and below the world number
                        // in the path is fixed at 3 rather than taken from worldId.
                        loadMap(new StringBuffer("/map/3-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                    GameManager.instance.gameData.storyStep = 167;
                    this.bossSpawned = true;
                } else if (GameManager.instance.gameData.storyStep == 256) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 5) {
                        GameManager.instance.gameData.stageId = 5;
                        loadMap(new StringBuffer("/map/3-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                    GameManager.instance.gameData.storyStep = 257;
                    this.bossSpawned = true;
                } else if (GameManager.instance.gameData.storyStep == 167 && !this.bossSpawned) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 0) {
                        GameManager.instance.gameData.stageId = 0;
                        loadMap(new StringBuffer("/map/3-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                    GameManager.instance.gameData.storyStep = 168;
                } else if (GameManager.instance.gameData.storyStep == 257 && !this.bossSpawned) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 0) {
                        GameManager.instance.gameData.stageId = 0;
                        loadMap(new StringBuffer("/map/3-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                    GameManager.instance.gameData.storyStep = 258;
                } else if (GameManager.instance.gameData.storyStep == 177) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 5) {
                        GameManager.instance.gameData.stageId = 5;
                        loadMap(new StringBuffer("/map/3-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                    GameManager.instance.gameData.storyStep = 178;
                    this.bossSpawned = true;
                } else if (GameManager.instance.gameData.storyStep == 267) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 5) {
                        GameManager.instance.gameData.stageId = 5;
                        loadMap(new StringBuffer("/map/3-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                    GameManager.instance.gameData.storyStep = 268;
                    this.bossSpawned = true;
                } else if (GameManager.instance.gameData.storyStep == 178 && !this.bossSpawned) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 1) {
                        GameManager.instance.gameData.stageId = 1;
                        loadMap(new StringBuffer("/map/3-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                    GameManager.instance.gameData.storyStep = 179;
                } else if (GameManager.instance.gameData.storyStep == 268 && !this.bossSpawned) {
                    this.playerX = 32;
                    this.playerY = 288;
                    this.facing = 0;
                    if (GameManager.instance.gameData.stageId != 1) {
                        GameManager.instance.gameData.stageId = 1;
                        loadMap(new StringBuffer("/map/3-").append(GameManager.instance.gameData.stageId + 1).append(".map").toString());
                    }
                    GameManager.instance.gameData.storyStep = 269;
                } else if (GameManager.instance.gameData.storyStep == 112) {
                    // Steps 112, 186 and 276 end the sequence: health 1600, shots 0, scroll reset,
                    // world 3, 5 or 9 at stage 0 with the matching story step, then scene 7 with
                    // its state set to 11.
                    player.health = 1600;
                    player.maxHealth = 1600;
                    player.invincible = false;
                    player.shots = 0;
                    player.velocityX = 0;
                    player.worldX = 0;
                    player.worldY = 0;
                    GameManager.instance.gameData.worldId = 3;
                    GameManager.instance.gameData.stageId = 0;
                    GameManager.instance.gameData.storyStep = 120;
                    GameManager.instance.gameData.skipBonus = false;
                    GameManager.instance.switchScene(7);
                    GameManager.instance.levelScene.state = 11;
                    // This runs after the switch. Because releaseSprites dereferences carSprite
                    // and explosionSprite, those must have been created, which happens while
                    // sceneCode is 38.
                    releaseSprites();
                } else if (GameManager.instance.gameData.storyStep == 186) {
                    player.health = 1600;
                    player.maxHealth = 1600;
                    player.invincible = false;
                    player.shots = 0;
                    player.velocityX = 0;
                    player.worldX = 0;
                    player.worldY = 0;
                    GameManager.instance.gameData.worldId = 5;
                    GameManager.instance.gameData.stageId = 0;
                    GameManager.instance.gameData.storyStep = 190;
                    GameManager.instance.gameData.skipBonus = false;
                    GameManager.instance.switchScene(7);
                    GameManager.instance.levelScene.state = 11;
                    releaseSprites();
                } else if (GameManager.instance.gameData.storyStep == 276) {
                    player.health = 1600;
                    player.maxHealth = 1600;
                    player.invincible = false;
                    player.shots = 0;
                    player.velocityX = 0;
                    player.worldX = 0;
                    player.worldY = 0;
                    GameManager.instance.gameData.worldId = 9;
                    GameManager.instance.gameData.stageId = 0;
                    GameManager.instance.gameData.storyStep = 280;
                    GameManager.instance.gameData.skipBonus = false;
                    GameManager.instance.switchScene(7);
                    GameManager.instance.levelScene.state = 11;
                    releaseSprites();
                }
            }
        }
        // Dropped so no drawing helper keeps using a Graphics object after this frame.
        this.graphics = null;
    }

    /**
     * Releases the frames of the soldier and vehicle body sprites, the boss body, the hedge, the
     * car and the explosion, and sets both enemy arrays to null.
     */
    private void releaseSprites() {
        if (this.soldiers != null) {
            for (int i = 0; i < this.soldiers.length; i++) {
                this.soldiers[i].bodySprite.releaseFrames();
                this.soldiers[i].bodySprite.release();
            }
            this.soldiers = null;
        }
        if (this.vehicles != null) {
            for (int i2 = 0; i2 < this.vehicles.length; i2++) {
                this.vehicles[i2].sprite.releaseFrames();
                this.vehicles[i2].sprite.release();
            }
            this.vehicles = null;
        }
        if (this.boss != null) {
            this.boss.bodySprite.releaseFrames();
            this.boss.bodySprite.release();
        }
        if (this.hedgeSprite != null) {
            this.hedgeSprite.releaseFrames();
            this.hedgeSprite.release();
        }
        // carSprite and explosionSprite must exist here, as the comment at the call notes.
        this.carSprite.releaseFrames();
        this.carSprite.release();
        this.explosionSprite.releaseFrames();
        this.explosionSprite.release();
    }

    /**
     * Reads a map resource: a byte holding the layer count minus 2, width, height, two skipped
     * bytes, then each layer as height rows of width bytes. Read errors are swallowed: mapData
     * stays null if the header fails and is partly filled if a later read fails. For example, a
     * header of 3, 30, 11 gives 5 layers of 11 rows by 30 columns and mapWidth 960; drawWorld then
     * paints layers 0 and 1, and layer 4 serves for markers and collision.
     */
    private void loadMap(String path) {
        this.mapData = null;
        InputStream input = getClass().getResourceAsStream(path);
        DataInputStream data = new DataInputStream(input);
        try {
            byte layerCount = (byte) (data.readByte() + 2);
            byte width = data.readByte();
            byte height = data.readByte();
            this.mapData = new byte[layerCount][height][width];
            data.readByte();
            data.readByte();
            // Map width in pixels, kept in PlayScreen and read by drawWorld for scrolling and
            // wrapping.
            PlayScreen.mapWidth = width << 5;
            for (int i = 0; i < this.mapData.length; i++) {
                for (int j = 0; j < this.mapData[i].length; j++) {
                    for (int k = 0; k < this.mapData[i][j].length; k++) {
                        this.mapData[i][j][k] = data.readByte();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Both close calls are tried and any failure is ignored.
        try {
            input.close();
            data.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks up the collision layer, the last one, at a pixel position. Returns 0, passable, when
     * the map is missing or the position is outside the first layer's size. Java division
     * truncates toward zero, so x from -31 to -1 still falls in column 0.
     */
    private byte tileAt(int x, int y) {
        int row = y / 32;
        int col = x / 32;
        byte tile = 0;
        if (this.mapData != null && row >= 0 && row < this.mapData[0].length && col >= 0 && col < this.mapData[0][0].length) {
            tile = this.mapData[this.mapData.length - 1][row][col];
        }
        return tile;
    }

    /**
     * Draws the quick menu at its current slide position and advances the slide. The first call
     * loads the background and seven icons, ignoring failures. When a slide-out completes it
     * performs the chosen action and resets menuTransition, so the next opening slides in again.
     */
    private void drawMenu() {
        if (this.menuIcons == null) {
            try {
                this.menuBackground = Image.createImage("/menu/shezhi1.png");
                this.menuIcons = new Image[7];
                for (int i = 0; i < this.menuIcons.length; i++) {
                    this.menuIcons[i] = Image.createImage(new StringBuffer("/kuaijie/kuaijiecaidan_").append(i).append(".png").toString());
                }
            } catch (Exception ignored) {
            }
        }
        GameManager.instance.gameData.drawPanel(this.graphics, 110, 180, 130, 140, 0, this.menuOffsetY);
        this.graphics.setColor(68, 55, 38);
        // Highlight bar under the selected row, 16 pixels per row.
        this.graphics.fillRect(118, 210 + (this.menuRow << 4) + this.menuOffsetY, 114, 13);
        this.graphics.setClip(132, 0, 86, 320);
        for (int i2 = 0; i2 < 6; i2++) {
            this.graphics.drawImage(GameManager.instance.gameData.menuFrameImage, 117, 207 + (i2 << 4) + this.menuOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        this.graphics.setClip(0, 0, 240, 320);
        // Only the five entries from menuScroll onward are drawn.
        for (int i3 = this.menuScroll; i3 < this.menuIcons.length; i3++) {
            if (i3 - this.menuScroll < this.menuVisibleCount) {
                this.graphics.drawImage(this.menuIcons[i3], 175, 211 + ((i3 - this.menuScroll) << 4) + this.menuOffsetY, Graphics.HCENTER | Graphics.TOP);
            }
        }
        this.graphics.drawImage(GameManager.instance.gameData.menuCornerImage, 240, 182 + this.menuOffsetY, Graphics.RIGHT | Graphics.BOTTOM);
        this.graphics.drawImage(this.menuButton, 224, 177 + this.menuOffsetY, Graphics.RIGHT | Graphics.BOTTOM);
        this.graphics.drawImage(this.menuBackground, 150, 180 + this.menuOffsetY, Graphics.LEFT | Graphics.BOTTOM);
        // Shows index + 1 and the entry count, with digit image 10 between them.
        GameManager.instance.gameData.drawNumberRight(this.graphics, 161, 170 + this.menuOffsetY, this.menuIndex + 1);
        this.graphics.drawImage(GameManager.instance.gameData.digitImages[10], 161, 170 + this.menuOffsetY, Graphics.TOP | Graphics.LEFT);
        GameManager.instance.gameData.drawNumber(this.graphics, 167, 170 + this.menuOffsetY, this.menuIcons.length);
        // The arrows show only when the panel is fully open.
        if (this.menuOffsetY == 0) {
            this.graphics.drawImage(GameManager.instance.gameData.arrowImages[2], 190, 189 + this.bobOffset, Graphics.HCENTER | Graphics.TOP);
            this.graphics.drawImage(GameManager.instance.gameData.arrowImages[3], 190, 296 - this.bobOffset, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.bobDirection == 0) {
            if (this.bobOffset < 4) {
                this.bobOffset++;
            } else {
                this.bobDirection = 1;
            }
        } else if (this.bobDirection == 1) {
            if (this.bobOffset > 0) {
                this.bobOffset--;
            } else {
                this.bobDirection = 0;
            }
        }
        // Slides in 20 pixels per frame: from 140 to 0 in 7 frames.
        if (this.menuTransition == 0) {
            if (this.menuOffsetY > 0) {
                this.menuOffsetY -= 20;
                return;
            }
            return;
        }
        if (this.menuTransition == 1) {
            if (this.menuOffsetY < 140) {
                this.menuOffsetY += 20;
                return;
            }
            // An exit through -7 returns to play with the selection reset to the first entry.
            if (this.menuAction == -1) {
                this.state = 1;
                this.menuAction = 0;
                this.menuIndex = 0;
                this.menuRow = 0;
                this.menuScroll = 0;
            } else {
                // Entries 0 to 6: resume, inventory (state 5), item grid (state 6, cursor 0), slot
                // list (state 7, scrollPos 0), settings (11), guide (12), and leave to scene 3
                // after player.reset. Entries 1 to 6 keep menuIndex, menuRow and menuScroll, so
                // the menu reopens on the same entry.
                switch (this.menuIndex) {
                    case 0:
                        this.state = 1;
                        this.menuAction = 0;
                        this.menuIndex = 0;
                        break;
                    case 1:
                        this.state = 5;
                        GameManager.instance.gameData.openInventory();
                        GameManager.instance.gameData.cardOpen = true;
                        break;
                    case 2:
                        this.state = 6;
                        GameManager.instance.gameData.gridMode = true;
                        GameManager.instance.gameData.cursor = 0;
                        break;
                    case 3:
                        this.state = 7;
                        GameManager.instance.gameData.slotMode = true;
                        GameManager.instance.gameData.scrollPos = 0;
                        break;
                    case 4:
                        this.state = 11;
                        GameManager.instance.gameData.screenOpened = true;
                        break;
                    case 5:
                        this.state = 12;
                        GameManager.instance.gameData.guideOpen = true;
                        break;
                    case 6:
                        player.reset();
                        GameManager.instance.switchScene(3);
                        break;
                }
                GameManager.instance.gameData.resetTimer = 40;
            }
            this.menuTransition = 0;
        }
    }
}
