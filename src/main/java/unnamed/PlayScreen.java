package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shared game state and the drawing helpers of every screen.
 */
public final class PlayScreen {
    // ---- menus and saved games
    /**
     * Save slot 1 and slot 2 hold a game: records 1 and 2 are something other than "0".
     */
    public static boolean slot1Saved;
    public static boolean slot2Saved;
    /**
     * What the continue panel shows of slot 1 and slot 2 (records 4 and 5): the year, the month
     * (0 to 11) and the day the game was saved, and the stage's name.
     */
    public int row1Value, count, timeValue;
    public String slot1Name;
    public int row2Value, row2Count, row2Time;
    public String slot2Name;
    /**
     * Set when a screen opens: drawHeader winds slideOffset back to 0, then clears it.
     */
    public boolean screenOpened;
    /**
     * How far the header (up) and the soft-key bar (down) have slid off the screen; a screen that
     * leaves adds 12 a step.
     */
    public int slideOffset;
    /**
     * The title's entry wait: its keys are ignored until this is back to 0.
     */
    public int fadeTimer;
    /**
     * The title's chosen action (0 to 5), and the left or right key that moves it once
     * keyCooldown is set.
     */
    public int nextAction, lastKey, keyCooldown;
    /**
     * The title's continue panel: its slot cursor, and the slide of its opening and closing.
     */
    public boolean menuOpen, closing, confirmed;
    public int menuIndex, selection, panelState;
    public int panelY = -160, panelSlide = 50;
    public Image settingsPanel, settingsIcon, savingImage, savedImage;
    /**
     * Record 3: one int per settings slot, then the three switches.
     */
    public int[] settings = new int[3];
    public boolean musicOn = true, sfxOn = true, vibrateOn = true;
    /**
     * The ornament of the menu panels (action 0) and the cursor corner (action 1); the two row
     * markers of the continue panel are copies of it.
     */
    public AnimatedSprite cursorSprite, musicSprite, sfxSprite;
    /**
     * The digits 0 to 9, then the "/" sign (10) and the "%" sign (11).
     */
    public Image[] digitImages = new Image[12];
    /**
     * Left, right, up and down.
     */
    public Image[] arrowImages = new Image[4];
    public Image rowBackground;
    private Image backgroundImage;
    private int backgroundX;
    private Image[] headerImages = new Image[3];
    private Image[] softKeyImages = new Image[7];
    private Image[] actionImages = new Image[6];

    public PlayScreen() {
        try {
            loadImages(this.digitImages, "/menu/num");
            loadImages(this.arrowImages, "/menu/jiantou");
            loadImages(this.headerImages, "/menu/biaotou");
            loadImages(this.softKeyImages, "/menu/anjian");
            loadImages(this.actionImages, "/menu/xuanxiang");
            this.rowBackground = Image.createImage("/menu/hang.png");
            this.backgroundImage = Image.createImage("/menu/beijing.png");
        } catch (Exception e) {
            // A failing image stops the loads after it; those images stay null.
            System.out.println("menu  Err");
        }
        // Unlike the images above, a missing sprite throws here and the constructor fails.
        this.cursorSprite = new AnimatedSprite("/spx/caidan.sprite", "/spx/caidan.png");
        // Both copies share the cursor's image and frames, and each has its own position and
        // frame.
        this.musicSprite = new AnimatedSprite(this.cursorSprite);
        this.sfxSprite = new AnimatedSprite(this.cursorSprite);
    }

    private static void loadImages(Image[] images, String name) throws IOException {
        for (int i = 0; i < images.length; i++) {
            images[i] = Image.createImage(new StringBuffer(name).append(i).append(".png").toString());
        }
    }

    /**
     * The menus' backdrop, scrolling sideways by speed pixels a frame.
     */
    public final void drawBackground(Graphics g, int speed) {
        // backgroundX stays in 0..239. Two copies 240 apart fill the width; at backgroundX 10 they
        // sit at -10 and 230.
        this.backgroundX = (this.backgroundX + speed) % 240;
        g.drawImage(this.backgroundImage, -this.backgroundX, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.backgroundImage, 240 - this.backgroundX, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The header bar in the given style; kind 0 is the title's, which also carries its six
     * actions.
     */
    public final void drawHeader(Graphics g, int style, int kind) {
        // A screen that has just opened slides the bars back in; the title always does, since it
        // never slides them out itself.
        if (this.slideOffset > 0 && (this.screenOpened || kind == 0)) {
            // Winds the bars back 12 per frame and stops at 0; an offset of 60 takes 5 frames.
            this.slideOffset = Math.max(this.slideOffset - 12, 0);
        } else {
            // screenOpened is cleared only once the bars are home, or at once for a screen that
            // was not opening.
            this.screenOpened = false;
        }
        g.drawImage(this.headerImages[style], 0, -this.slideOffset, Graphics.TOP | Graphics.LEFT);
        if (kind == 0) {
            if (this.fadeTimer > 0) {
                // While fadeTimer is above 0 it pushes the action row down by that many pixels.
                this.fadeTimer -= 10;
            }
            // A left or right key recorded by the title moves the action once, wrapping round.
            if (this.keyCooldown > 0) {
                // The move happens on the frame the cooldown is 2, so each recorded key moves
                // once. -4 adds 1; any other key adds 5, which is one step back mod 6 (0 goes to
                // 5).
                if (this.keyCooldown == 2) {
                    this.nextAction = (this.nextAction + (this.lastKey == -4 ? 1 : 5)) % 6;
                }
                this.keyCooldown--;
            }
            // The action row follows the soft-key bar down as slideOffset grows.
            int y = 262 + this.fadeTimer + this.slideOffset;
            g.drawImage(this.arrowImages[0], 70, y, Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(this.actionImages[this.nextAction], 120, y, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(this.arrowImages[1], 170, y, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    /**
     * The soft-key labels in the bottom corners; -1 leaves a corner empty.
     */
    public final void drawLayer(Graphics g, int left, int right) {
        if (left >= 0) {
            // Bottom-anchored at 320 + slideOffset, so a positive offset pushes the labels off the
            // bottom.
            g.drawImage(this.softKeyImages[left], 0, 320 + this.slideOffset, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right >= 0) {
            g.drawImage(this.softKeyImages[right], 240, 320 + this.slideOffset, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * A menu panel of w by h at (x + dx, y + dy).
     */
    public final void drawPanel(Graphics g, int x, int y, int w, int h, int dx, int dy) {
        g.setColor(0x282818);
        g.fillRect(x + dx, y + dy, w, h);
        g.setColor(0xa08840);
        g.drawRect(x + dx, y + dy, w - 1, h - 1);
    }

    /**
     * A number whose first digit starts at x; digits are 5 pixels wide.
     */
    public final void drawNumber(Graphics g, int x, int y, int value) {
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); i++) {
            // value must not be negative: a '-' sign has no digit image.
            g.drawImage(this.digitImages[digits.charAt(i) - '0'], x + i * 5, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A number whose last digit ends at x.
     */
    public final void drawNumberRight(Graphics g, int x, int y, int value) {
        // For example, 123 with x 175 starts at 160 and ends at 175.
        drawNumber(g, x - String.valueOf(value).length() * 5, y, value);
    }

    /**
     * One digit whose right edge is at x.
     */
    public final void drawDigit(Graphics g, int x, int y, int digit) {
        g.drawImage(this.digitImages[digit], x, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Puts back the game saved in slot 0 or 1 (record 1 or 2).
     */
    public final void loadGame(int slot) {
        try {
            byte[] record = GameManager.instance.saveStore.readRecord(slot + 1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // The read order and sizes must match saveGame: three ints, the first two narrowed
            // back to bytes.
            this.worldId = (byte) in.readInt();
            this.stageId = (byte) in.readInt();
            this.storyStep = in.readInt();
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Saves the game in slot 0 or 1 (record 1 or 2) and the settings (record 3).
     */
    public final void saveGame(int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(this.worldId);
            out.writeInt(this.stageId);
            out.writeInt(this.storyStep);
            // saveRecord empties the buffer, so the settings record below starts fresh on the same
            // stream.
            saveRecord(slot + 1, bytes);
            for (int i = 0; i < this.settings.length; i++) {
                out.writeInt(this.settings[i]);
            }
            out.writeBoolean(this.musicOn);
            out.writeBoolean(this.sfxOn);
            out.writeBoolean(this.vibrateOn);
            // Record 3 holds three ints, then three booleans: 15 bytes.
            saveRecord(3, bytes);
        } catch (IOException e) {
        }
        if (slot == 0) {
            slot1Saved = true;
        } else {
            slot2Saved = true;
        }
    }

    /**
     * Writes what the continue panel shows of slot 0 or 1 (record 4 or 5): today's date and the
     * stage's name.
     */
    public final void saveSlotInfo(int slot) {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        // Calendar months run 0 to 11; drawConfirm adds 1 when it shows them.
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Both numbers are shown from 1: worldId 0 and stageId 2 give "1-3".
        String name = new StringBuffer().append(this.worldId + 1).append('-').append(this.stageId + 1).toString();
        if (slot == 0) {
            this.row1Value = year;
            this.count = month;
            this.timeValue = day;
            this.slot1Name = name;
        } else {
            this.row2Value = year;
            this.row2Count = month;
            this.row2Time = day;
            this.slot2Name = name;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(year);
            out.writeInt(month);
            out.writeInt(day);
            out.writeUTF(name);
            // Same layout the continue panel reads back: three ints, then the name as UTF.
            saveRecord(slot + 4, bytes);
        } catch (IOException e) {
        }
    }

    private static void saveRecord(int index, ByteArrayOutputStream bytes) {
        byte[] data = bytes.toByteArray();
        GameManager.instance.saveStore.writeRecord(index, data, 0, data.length);
        // Reset so the same buffer can hold the next record.
        bytes.reset();
    }

    // ---- vehicle stage
    /**
     * The map's width in pixels (tiles of 32), set when a map is loaded.
     */
    public static int mapWidth;
    /**
     * Where the game is: the world (0 to 10), its stage and the story step.
     */
    public byte worldId, stageId;
    public int storyStep;
    /**
     * The vehicle stage's loading screen: the load runs through sceneCode 30 to 38 and is done at
     * 100, when a key starts play. Its picture is cachedMap, which play frees; the stage sets
     * showWorld before each drawing of it.
     */
    public int sceneCode;
    public boolean showWorld;
    public Image cachedMap;
    /**
     * A panel or the HUD that has just come up slides in while this counts down from 40.
     */
    public int resetTimer;
    /**
     * A music track queued for the next loading screen, started when its load begins.
     */
    public boolean effectQueued;
    public int pendingEffect;
    /**
     * The stage's HUD is on, and hidden while a story scene plays.
     */
    public boolean hudVisible, hudHidden;
    /**
     * A restart wipe covers the stage; the stage clears it when the wipe opens again.
     */
    public boolean suspended;
    /**
     * The notice over everything: 1 game over, 10 no room there, 11 equipped, 12 used, 13 ammunition
     * already full, 14 health already full, 15 unequipped, 16 thrown away, 27 not usable here.
     */
    public boolean popupOpen;
    public int popupCode;
    /**
     * The open panel closes and the stage goes back to play.
     */
    public boolean requestBack;
    /**
     * Set when the cards (5), the bag (6), the list (7), the results (9), the save screen (10) or
     * the guide (12) open: the panel's draw starts it afresh and clears it.
     */
    public boolean cardOpen, gridMode, slotMode, resultsOpened, saveScreenOpened, guideOpen;
    /**
     * The cards: the tab (0 the hero, 1 the bag's items, 2 the ammunition of the four guns, by the
     * items that fill it) and the line chosen on tab 2.
     */
    public int menuTab, tabIndex;
    public int[] tabItems = {7, 8, 9, 10};
    private int[] bagItems = new int[0];
    private int bagIndex;
    /**
     * The bag: the cell under the cursor. An item taken up (pressed) shows its action list, on
     * line dragPhase; released carries it to the cursor's cell; selecting asks whether to throw
     * it away, shaking for shakeTime's first frames.
     */
    public int cursor, dragPhase, shakeTime;
    public boolean pressed, released, selecting;
    /**
     * The action lists: 0 move, 1 equip, 2 unequip, 3 use, 4 throw away, 5 cancel.
     */
    public int[] moveTarget = {0, 1, 4, 5}, swapTarget = {0, 2, 4, 5}, useTarget = {0, 3, 4, 5}, exitTarget = {0, 4, 5}, turnTarget = {0, 5};
    public int[] selectedTarget;
    public Image[] itemImages, itemNameImages;
    private int shownItem = -1;
    /**
     * The list of a world's row: its names, a gap, then its extras. scrollPos is the chosen
     * position, slotRow its line among the slotRowMax shown from slotCol on; the chosen entry's
     * text (slotCache) shows once the list has stood still for slotDelay.
     */
    public String[][] slotNames = new String[5][], slotExtras = new String[5][];
    public int scrollPos, slotRow, slotCol, slotRowMax = 6, slotDelay;
    public java.util.Vector slotCache;
    /**
     * The results after a game over: 0 the chapter again, 1 the title. skipBonus is set once a
     * chapter's start has been passed (chapterStage is its stage): only then do they show.
     */
    public int resultIndex;
    public boolean skipBonus;
    private byte chapterStage;
    /**
     * The save screen: the slot chosen, the step (1 saving), and the saving's count to 100.
     */
    public int choice, confirmStep, holdTimer;
    /**
     * A story scene: set both, and its text plays; sceneBusy clears when it has ended.
     */
    public boolean sceneBusy;
    public int nextScene;
    private int shownScene = -1;
    /**
     * The stage's quick menu: its corner and the frame of its lines.
     */
    public Image menuCornerImage, menuFrameImage;
    private Image[] noticeImages = new Image[28];
    private Image[] commandImages = new Image[6];
    private Image[] resultImages = new Image[2];
    private Image[] tabImages = new Image[3];
    private Image[] settingImages = new Image[3];
    private Image[] guideImages;
    private int guidePage;
    private int blinkTicks;
    private int[] shade;

    {
        try {
            this.menuCornerImage = Image.createImage("/kuaijie/caidandi.png");
            this.menuFrameImage = Image.createImage("/kuaijie/kuang.png");
            // Only these notice codes have images; every other entry stays null.
            int[] notices = {0, 1, 2, 10, 11, 12, 13, 14, 15, 16, 27};
            for (int i = 0; i < notices.length; i++) {
                this.noticeImages[notices[i]] = Image.createImage(new StringBuffer("/kuaijie/tishi").append(notices[i]).append(".png").toString());
            }
            loadImages(this.commandImages, "/kuaijie/caozuo");
            loadImages(this.resultImages, "/kuaijie/jieguo");
            loadImages(this.tabImages, "/kuaijie/biaoqian");
            loadImages(this.settingImages, "/menu/shezhi");
        } catch (Exception e) {
        }
        // The lists' texts are missing: each entry stands in by its row and number.
        for (int row = 0; row < this.slotNames.length; row++) {
            this.slotNames[row] = new String[3];
            this.slotExtras[row] = new String[2];
            for (int i = 0; i < 3; i++) {
                // Names read "#row-n" and extras "#row+n"; row 2's first name is "#2-1".
                this.slotNames[row][i] = new StringBuffer("#").append(row).append('-').append(i + 1).toString();
            }
            for (int i = 0; i < 2; i++) {
                this.slotExtras[row][i] = new StringBuffer("#").append(row).append('+').append(i + 1).toString();
            }
        }
    }

    // The vehicle stage's state, or 0 once it has handed over to another scene.
    private static int stageState() {
        GameScreen stage = GameManager.instance.vehicleScene;
        // The stage counts as state 0 when no vehicle scene exists.
        return stage == null ? 0 : stage.state;
    }

    // The bag's images, loaded with the vehicle stage or here when first needed.
    private void loadItems() {
        // The images load only once. If a load fails, the rest of the array stays null.
        if (this.itemImages == null) {
            this.itemImages = new Image[24];
            this.itemNameImages = new Image[24];
            try {
                loadImages(this.itemImages, "/daoju/daoju");
                loadImages(this.itemNameImages, "/daoju/name");
            } catch (Exception e) {
            }
        }
    }

    /**
     * The loading screen: the picture and a bar. Each call takes the load one stage on, from 30
     * to 38, and then to 100: done.
     */
    public final void renderWorld(Graphics g, int picture) {
        // The picture is loaded once per load; a different picture shows only after cachedMap is
        // set back to null.
        if (this.cachedMap == null) {
            try {
                this.cachedMap = Image.createImage(new StringBuffer("/menu/ditu").append(picture).append(".png").toString());
            } catch (Exception e) {
            }
        }
        g.drawImage(this.cachedMap, 120, 130, Graphics.VCENTER | Graphics.HCENTER);
        // The first call sets 30, the next 8 calls step it to 38, and the next sets 100: ten calls
        // in all.
        if (this.sceneCode < 30) {
            this.sceneCode = 30;
            // The stage shows its bars in place.
            this.slideOffset = 0;
        } else if (this.sceneCode < 38) {
            this.sceneCode++;
        } else if (this.sceneCode < 100) {
            this.sceneCode = 100;
        }
        g.setColor(0xa08840);
        g.drawRect(40, 250, 160, 6);
        // The bar fills 159 pixels across 8 steps. At 34 it is 4 * 159 / 8 = 79 pixels; at 100 it
        // is full.
        g.fillRect(41, 251, Math.min(this.sceneCode - 30, 8) * 159 / 8, 5);
        // blinkTicks counts only once the load is done; the prompt shows 5 frames out of every 10.
        if (this.sceneCode >= 100 && this.blinkTicks++ % 10 < 5) {
            g.drawImage(this.noticeImages[2], 120, 270, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Starts the music track queued for this load.
     */
    public final void startEffect(int track) {
        GameManager.instance.sound.play(track);
    }

    /**
     * The stage's HUD at (dx, dy): the health bar and its numbers.
     */
    public final void drawScene(Graphics g, int dx, int dy) {
        if (!this.hudVisible || this.hudHidden || this.suspended) {
            return;
        }
        // Health is clamped at 0 for the bar and the number; maxHealth must not be 0. 30 of 120
        // fills 20 pixels.
        int health = Math.max(0, this.player.health);
        // The HUD starts resetTimer pixels higher and drops into place as the timer runs down.
        int y = dy + 4 - this.resetTimer;
        g.setColor(0xffffff);
        g.drawRect(dx + 4, y, 81, 5);
        g.setColor(248, 17, 76);
        g.fillRect(dx + 5, y + 1, health * 80 / this.player.maxHealth, 4);
        drawNumberRight(g, dx + 120, y - 1, health);
        g.drawImage(this.digitImages[10], dx + 120, y - 1, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, dx + 127, y - 1, this.player.maxHealth);
    }

    /**
     * Counts resetTimer down; meanwhile, in play, the world and stage show at the top.
     */
    public final void drawNotice(Graphics g) {
        if (this.resetTimer > 0) {
            // From 40, steps of 4 take 10 frames.
            this.resetTimer -= 4;
            int state = stageState();
            if (state == 1 || state == 2) {
                int y = 30 - this.resetTimer;
                drawNumberRight(g, 118, y, this.worldId + 1);
                g.setColor(0xffffff);
                g.fillRect(118, y + 3, 4, 1);
                drawNumber(g, 122, y, this.stageId + 1);
            }
        }
    }

    /**
     * Dims the stage under an open panel or a notice.
     */
    public final void drawOverlay(Graphics g) {
        int state = stageState();
        // && binds tighter than ||, so the dimming shows for any notice, or for states 5 and up
        // other than 8 and 10.
        if (this.popupOpen || state >= 5 && state != 8 && state != 10) {
            if (this.shade == null) {
                // One row of 240 half-opaque pixels is built once and drawn on each of the 320
                // lines.
                this.shade = new int[240];
                for (int i = 0; i < this.shade.length; i++) {
                    this.shade[i] = 0x99000000;
                }
            }
            for (int y = 0; y < 320; y++) {
                g.drawRGB(this.shade, 0, 240, 0, y, 240, 1, true);
            }
        }
    }

    /**
     * Closes the open panel when asked (requestBack) and draws the header over an open one. From
     * the results it starts the chapter again behind a wipe, or goes to the title.
     */
    public final void updatePanel(Graphics g) {
        GameScreen stage = GameManager.instance.vehicleScene;
        if (this.requestBack) {
            this.requestBack = false;
            // Choosing the title from the results leaves at once; none of the resets below run.
            if (stage.state == 9 && this.resultIndex == 1) {
                this.player.reset();
                GameManager.instance.switchScene(3);
                return;
            }
            if (stage.state == 9) {
                // storyStep goes back to its chapter's start: 200 becomes 160, 300 becomes 250,
                // and anything below 160 becomes 80.
                this.storyStep = this.storyStep < 160 ? 80 : this.storyStep < 250 ? 160 : 250;
                // chapterStage is the stage recorded when the save screen last closed.
                this.stageId = this.chapterStage;
                this.suspended = true;
                stage.transitioning = true;
                stage.mapChangeRequested = true;
            }
            if (stage.state == 10) {
                this.skipBonus = true;
                this.chapterStage = this.stageId;
            }
            this.pressed = false;
            this.released = false;
            this.selecting = false;
            this.dragPhase = 0;
            // Every close returns the stage to state 1 and restarts the 40-step slide-in.
            stage.state = 1;
            this.resetTimer = 40;
        }
        // Same states as the dimming in drawOverlay.
        if (stage.state >= 5 && stage.state != 8 && stage.state != 10) {
            drawHeader(g, 0, 1);
        }
    }

    /**
     * The notice (popupCode) over everything, with the name of the item that has just left the
     * bag; fire or a soft key closes it.
     */
    public final void drawFrame(Graphics g) {
        if (this.popupOpen) {
            drawPanel(g, 40, 120, 160, 70, 0, 0);
            g.drawImage(this.noticeImages[this.popupCode], 120, 132, Graphics.TOP | Graphics.HCENTER);
            // Only notices 12 and 16 name an item, and only after useItem has set one.
            if ((this.popupCode == 12 || this.popupCode == 16) && this.shownItem >= 0) {
                g.drawImage(this.itemNameImages[this.shownItem], 120, 158, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * The soft-key labels (0 confirm, 1 back) that the stage's state answers to.
     */
    public final void drawBorder(Graphics g) {
        int state = stageState();
        // && binds tighter than ||. A saving in progress on state 10 shows confirm only; otherwise
        // state 10 offers confirm and back.
        if (this.popupOpen || state == 9 || state == 10 && this.confirmStep == 1) {
            drawLayer(g, 0, -1);
        } else if (state == 3 || state == 6 || state == 10) {
            drawLayer(g, 0, 1);
        } else if (state == 5 || state == 7 || state == 11 || state == 12) {
            drawLayer(g, -1, 1);
        }
    }

    /**
     * Opens the cards: the bag's items (each once) for tab 1.
     */
    public final void openInventory() {
        int[][] grid = this.player.slotGrid;
        int[] found = new int[this.player.gridSize];
        int count = 0;
        for (int i = 0; i < this.player.gridSize; i++) {
            // The grid is 4 cells a row: cell i is row i / 4, column i % 4.
            int item = grid[i / 4][i % 4];
            int j = 0;
            // The linear search keeps each item once, so item 12, which fills two cells, is listed
            // once.
            while (j < count && found[j] != item) {
                j++;
            }
            // Empty cells (-1) are not listed.
            if (item >= 0 && j == count) {
                found[count++] = item;
            }
        }
        this.bagItems = new int[count];
        System.arraycopy(found, 0, this.bagItems, 0, count);
        this.bagIndex = 0;
    }

    public final void selectNextItem() {
        if (this.bagItems.length > 0) {
            // Wraps round both ways; an empty bag leaves the index at 0.
            this.bagIndex = (this.bagIndex + 1) % this.bagItems.length;
        }
    }

    public final void selectPrevItem() {
        if (this.bagItems.length > 0) {
            this.bagIndex = (this.bagIndex + this.bagItems.length - 1) % this.bagItems.length;
        }
    }

    /**
     * The cards: tab 0 the hero (health, shots, bombs, the weapon in hand), tab 1 the bag's
     * items one at a time, tab 2 the four guns' ammunition against a full load.
     */
    public final void drawInventory(Graphics g) {
        loadItems();
        if (this.cardOpen) {
            this.cardOpen = false;
            this.menuTab = 0;
            this.tabIndex = 0;
        }
        PlayerState hero = this.player;
        // Panels slide in from the right: resetTimer 40 puts them 240 pixels off, and 0 puts them
        // in place.
        int dx = this.resetTimer * 6;
        drawPanel(g, 20, 50, 200, 220, dx, 0);
        for (int i = 0; i < 3; i++) {
            if (i == this.menuTab) {
                g.setColor(68, 55, 38);
                g.fillRect(24 + dx + i * 64, 54, 64, 18);
            }
            g.drawImage(this.tabImages[i], 56 + dx + i * 64, 56, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawImage(this.arrowImages[0], 22 + dx, 80, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.arrowImages[1], 211 + dx, 80, Graphics.TOP | Graphics.LEFT);
        if (this.menuTab == 0) {
            drawNumberRight(g, 116 + dx, 100, Math.max(0, hero.health));
            g.drawImage(this.digitImages[10], 116 + dx, 100, Graphics.TOP | Graphics.LEFT);
            drawNumber(g, 123 + dx, 100, hero.maxHealth);
            drawNumberRight(g, 116 + dx, 120, hero.shots);
            drawNumberRight(g, 116 + dx, 140, hero.bombs);
            // Every held weapon is drawn at the same spot, so the last held one in this order
            // shows on top.
            boolean[] held = {hero.hasWeapon0, hero.hasWeapon1, hero.hasWeapon2, hero.hasWeapon3, hero.hasWeapon4, hero.hasWeapon5, hero.hasWeapon6};
            for (int i = 0; i < held.length; i++) {
                if (held[i]) {
                    g.drawImage(this.itemImages[i], 120 + dx, 170, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(this.itemNameImages[i], 120 + dx, 210, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else if (this.menuTab == 1) {
            if (this.bagItems.length > 0) {
                int item = this.bagItems[this.bagIndex];
                g.drawImage(this.itemImages[item], 120 + dx, 100, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(this.itemNameImages[item], 120 + dx, 180, Graphics.TOP | Graphics.HCENTER);
                drawNumberRight(g, 116 + dx, 240, this.bagIndex + 1);
                g.drawImage(this.digitImages[10], 116 + dx, 240, Graphics.TOP | Graphics.LEFT);
                drawNumber(g, 123 + dx, 240, this.bagItems.length);
            }
        } else {
            int[] loads = {hero.ammoA, hero.ammoB, hero.ammoC, hero.ammoD};
            int[] full = {hero.levelTableA[hero.levelIndexA[2]][3], hero.levelTableB[hero.levelIndexB[2]][3], hero.levelTableC[hero.levelIndexC[2]][3], hero.levelTableD[hero.levelIndexD[2]][3]};
            for (int i = 0; i < this.tabItems.length; i++) {
                int y = 90 + i * 44;
                if (i == this.tabIndex) {
                    g.setColor(68, 55, 38);
                    g.fillRect(24 + dx, y - 4, 192, 42);
                }
                g.drawImage(this.itemImages[this.tabItems[i]], 30 + dx, y, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.itemNameImages[this.tabItems[i]], 66 + dx, y, Graphics.TOP | Graphics.LEFT);
                drawNumberRight(g, 176 + dx, y + 20, loads[i]);
                g.drawImage(this.digitImages[10], 176 + dx, y + 20, Graphics.TOP | Graphics.LEFT);
                drawNumber(g, 183 + dx, y + 20, full[i]);
            }
        }
    }

    /**
     * Puts the item in the bag at (row, col), the two-cell item 12 with the cell below; false if
     * a cell it needs is outside the bag or taken.
     */
    public final boolean placeCell(int item, int row, int col) {
        int[][] grid = this.player.slotGrid;
        int height = item == 12 ? 2 : 1;
        // gridSize / 4 is the row count; with 16 cells, item 12 cannot start on row 3.
        if (row + height > this.player.gridSize / 4) {
            return false;
        }
        for (int i = 0; i < height; i++) {
            // col is not checked and must be 0 to 3.
            if (grid[row + i][col] != -1) {
                return false;
            }
        }
        // Cells are written only after all of them are known to be free, so a failed placement
        // leaves the grid unchanged.
        for (int i = 0; i < height; i++) {
            grid[row + i][col] = item;
        }
        return true;
    }

    /**
     * Takes the item out of the bag: the first cell that holds it from (row, col) on, and for
     * item 12 the cell below it too.
     */
    public final void placeItem(int item, int row, int col) {
        int[][] grid = this.player.slotGrid;
        // The search runs in reading order from (row, col) and clears only the first match.
        for (int i = row * 4 + col; i < this.player.gridSize; i++) {
            if (grid[i / 4][i % 4] == item) {
                grid[i / 4][i % 4] = -1;
                // The cell below is cleared only if it exists and also holds 12.
                if (item == 12 && i / 4 + 1 < grid.length && grid[i / 4 + 1][i % 4] == 12) {
                    grid[i / 4 + 1][i % 4] = -1;
                }
                return;
            }
        }
    }

    /**
     * The item that has just left the bag, used or thrown away: the notice names it.
     */
    public final void useItem(int item) {
        this.shownItem = item;
    }

    /**
     * The bag: 4 cells a row, the weapon in hand framed, the name of the item under the cursor,
     * the action list of an item taken up, and the question before one is thrown away.
     */
    public final void drawShop(Graphics g) {
        loadItems();
        if (this.gridMode) {
            this.gridMode = false;
            this.pressed = false;
            this.released = false;
            this.selecting = false;
            this.dragPhase = 0;
        }
        PlayerState hero = this.player;
        boolean[] held = {hero.hasWeapon0, hero.hasWeapon1, hero.hasWeapon2, hero.hasWeapon3, hero.hasWeapon4, hero.hasWeapon5, hero.hasWeapon6};
        int dx = this.resetTimer * 6;
        int rows = hero.gridSize / 4;
        drawPanel(g, 20, 50, 200, 230, dx, 0);
        for (int i = 0; i < hero.gridSize; i++) {
            int x = 40 + dx + (i % 4) * 40;
            int y = 60 + (i / 4) * 40;
            int item = hero.slotGrid[i / 4][i % 4];
            g.setColor(0xa08840);
            g.drawRect(x, y, 39, 39);
            // The lower cell of item 12, the one under another 12, draws no image, so the item is
            // drawn once from its top cell. Row 0 has nothing above it.
            if (item >= 0 && (item != 12 || i < 4 || hero.slotGrid[i / 4 - 1][i % 4] != 12)) {
                g.drawImage(this.itemImages[item], x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
                // Items 0 to 6 are the weapons that held indexes.
                if (item < 7 && held[item]) {
                    g.setColor(0xffcc00);
                    g.drawRect(x + 2, y + 2, 35, 35);
                }
            }
        }
        int x = 40 + dx + (this.cursor % 4) * 40;
        int y = 60 + (this.cursor / 4) * 40;
        g.setColor(this.released ? 0xffcc00 : 0xffffff);
        g.drawRect(x - 1, y - 1, 41, 41);
        int item = hero.slotGrid[this.cursor / 4][this.cursor % 4];
        if (item >= 0) {
            // The name goes below the last row of the bag.
            g.drawImage(this.itemNameImages[item], 120 + dx, 70 + rows * 40, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.pressed && this.selectedTarget != null) {
            // The list opens to the right of columns 0 and 1 and to the left of columns 2 and 3,
            // so it stays on the panel.
            x += this.cursor % 4 < 2 ? 40 : -60;
            drawPanel(g, x, y, 60, this.selectedTarget.length * 16 + 4, 0, 0);
            g.setColor(68, 55, 38);
            g.fillRect(x + 2, y + 2 + this.dragPhase * 16, 56, 16);
            for (int i = 0; i < this.selectedTarget.length; i++) {
                g.drawImage(this.commandImages[this.selectedTarget[i]], x + 30, y + 4 + i * 16, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (this.selecting) {
            int shake = 0;
            // The question shakes 3 pixels left and right for 10 draws, then stays still.
            if (this.shakeTime < 10) {
                shake = this.shakeTime % 2 == 0 ? 3 : -3;
                this.shakeTime++;
            }
            drawPanel(g, 40, 130, 160, 40, shake, 0);
            g.drawImage(this.noticeImages[0], 120 + shake, 142, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The list of row: the names, a gap, the extras; the chosen entry's text below once the
     * list has stood still for slotDelay.
     */
    public final void drawSlots(Graphics g, int row) {
        String[] names = this.slotNames[row];
        String[] extras = this.slotExtras[row];
        if (this.slotMode) {
            this.slotMode = false;
            this.slotRow = 0;
            this.slotCol = 0;
            this.slotCache = null;
            this.slotDelay = 40;
        }
        int dx = this.resetTimer * 6;
        drawPanel(g, 20, 50, 200, 230, dx, 0);
        g.setColor(68, 55, 38);
        // Each line is 18 pixels tall; slotRow picks the highlighted one.
        g.fillRect(24 + dx, 56 + this.slotRow * 18, 192, 16);
        for (int i = 0; i < this.slotRowMax; i++) {
            String line = entry(names, extras, this.slotCol + i);
            if (line != null) {
                g.setColor(0xffffff);
                g.drawString(line, 30 + dx, 57 + i * 18, Graphics.TOP | Graphics.LEFT);
            } else if (this.slotCol + i == names.length) {
                g.setColor(0xa08840);
                g.drawLine(30 + dx, 64 + i * 18, 210 + dx, 64 + i * 18);
            }
        }
        if (this.slotDelay > 0) {
            // From 40, steps of 4 give 10 frames of standing still before the text shows.
            this.slotDelay -= 4;
        } else {
            // The text is wrapped once and kept until slotCache is set back to null.
            if (this.slotCache == null) {
                String text = entry(names, extras, this.scrollPos);
                // The gap has no entry and wraps as empty text.
                this.slotCache = TextUtil.wrapText(text == null ? "" : text, UiMetrics.font, 180, "~");
            }
            g.setColor(0xffffff);
            for (int i = 0; i < this.slotCache.size(); i++) {
                g.drawString((String) this.slotCache.elementAt(i), 30 + dx, 170 + i * UiMetrics.fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // The entry at a list position: names, then one gap (null), then extras.
    private static String entry(String[] names, String[] extras, int position) {
        if (position < names.length) {
            return names[position];
        }
        // With 3 names and 2 extras, positions 0-2 are names, 3 is the gap, 4-5 are extras, and 6
        // on give null.
        position -= names.length + 1;
        return position >= 0 && position < extras.length ? extras[position] : null;
    }

    /**
     * The results after a game over: the chapter again, or the title.
     */
    public final void drawResult(Graphics g) {
        if (this.resultsOpened) {
            this.resultsOpened = false;
            this.resultIndex = 0;
        }
        int dx = this.resetTimer * 6;
        drawPanel(g, 40, 100, 160, 110, dx, 0);
        g.drawImage(this.noticeImages[1], 120 + dx, 110, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < this.resultImages.length; i++) {
            if (i == this.resultIndex) {
                g.setColor(68, 55, 38);
                g.fillRect(50 + dx, 140 + i * 28, 140, 22);
            }
            g.drawImage(this.resultImages[i], 120 + dx, 144 + i * 28, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The save screen: the two slots with what they hold, the chosen one marked; while saving
     * (confirmStep 1) holdTimer counts to 100.
     */
    public final void drawConfirm(Graphics g) {
        if (this.saveScreenOpened) {
            this.saveScreenOpened = false;
            this.choice = 0;
            this.confirmStep = 0;
            this.holdTimer = 0;
        }
        try {
            if (this.savingImage == null) {
                this.savingImage = Image.createImage("/shenmiren/baocunzhong.png");
                this.savedImage = Image.createImage("/shenmiren/baocunwanbi.png");
            }
        } catch (Exception e) {
        }
        drawPanel(g, 30, 70, 180, 170, 0, 0);
        for (int i = 0; i < 2; i++) {
            int y = 84 + i * 50;
            g.setColor(i == this.choice ? 0xffcc00 : 0xa08840);
            g.drawRect(40, y, 159, 40);
            // A slot with no name has no saved info, so only its frame is drawn.
            if ((i == 0 ? this.slot1Name : this.slot2Name) != null) {
                drawNumber(g, 48, y + 8, i == 0 ? this.row1Value : this.row2Value);
                drawNumber(g, 76, y + 8, (i == 0 ? this.count : this.row2Count) + 1);
                drawNumber(g, 92, y + 8, i == 0 ? this.timeValue : this.row2Time);
                g.setColor(0xffffff);
                g.drawString(i == 0 ? this.slot1Name : this.slot2Name, 48, y + 20, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (this.confirmStep == 1) {
            if (this.holdTimer < 100) {
                // Steps of 4 reach 100 in 25 frames; the bar is then 120 pixels wide.
                this.holdTimer += 4;
            }
            g.drawImage(this.holdTimer < 100 ? this.savingImage : this.savedImage, 120, 196, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffcc00);
            g.fillRect(60, 222, this.holdTimer * 120 / 100, 3);
        }
    }

    /**
     * The settings: the music volume, 10 a step with left and right; the left soft key mutes.
     */
    public final void drawSettings(Graphics g) {
        int dx = this.resetTimer * 6;
        drawPanel(g, 55, 100, 130, 100, dx, 0);
        g.drawImage(this.settingImages[0], 120 + dx, 110, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.settingImages[1], 120 + dx, 135, Graphics.TOP | Graphics.HCENTER);
        drawNumberRight(g, 124 + dx, 170, SoundManager.volume);
        g.drawImage(this.digitImages[11], 124 + dx, 170, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.arrowImages[0], 80 + dx, 170, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(this.arrowImages[1], 160 + dx, 170, Graphics.TOP | Graphics.LEFT);
        // The clip shows the bar image in proportion to the volume: 50 shows 58 of 116 pixels.
        g.setClip(62 + dx, 0, SoundManager.volume * 116 / 100, 320);
        g.drawImage(this.settingImages[2], 120 + dx, 155, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, 240, 320);
    }

    public final void handleSettingsKey(int keyCode) {
        switch (keyCode) {
            case -7:
                this.requestBack = true;
                return;
            case -6:
                SoundManager.volume = 0;
                GameManager.instance.soundEnabled = false;
                GameManager.instance.sound.stop();
                return;
            case -3:
            case 52:
                if (SoundManager.volume > 0) {
                    // Volume moves in steps of 10 and is clamped to 0..100; reaching 0 also turns
                    // sound off.
                    SoundManager.volume = Math.max(0, SoundManager.volume - 10);
                    GameManager.instance.sound.refresh();
                    if (SoundManager.volume == 0) {
                        GameManager.instance.soundEnabled = false;
                        GameManager.instance.sound.stop();
                    }
                }
                return;
            case -4:
            case 54:
                if (SoundManager.volume < 100) {
                    // From silence, the track restarts before the volume rises.
                    if (SoundManager.volume == 0) {
                        GameManager.instance.soundEnabled = true;
                        GameManager.instance.sound.play(SoundManager.musicTrack);
                    }
                    SoundManager.volume = Math.min(100, SoundManager.volume + 10);
                    GameManager.instance.sound.refresh();
                }
                return;
            default:
                return;
        }
    }

    /**
     * The guide: the help pages, one at a time.
     */
    public final void drawGuide(Graphics g) {
        if (this.guideImages == null) {
            this.guideImages = new Image[10];
            try {
                loadImages(this.guideImages, "/menu/helpStr");
            } catch (Exception e) {
            }
        }
        if (this.guideOpen) {
            this.guideOpen = false;
            this.guidePage = 0;
        }
        int dx = this.resetTimer * 6;
        drawPanel(g, 20, 50, 200, 220, dx, 0);
        g.drawImage(this.guideImages[this.guidePage], 120 + dx, 70, Graphics.TOP | Graphics.HCENTER);
        drawNumberRight(g, 116 + dx, 240, this.guidePage + 1);
        g.drawImage(this.digitImages[10], 116 + dx, 240, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, 123 + dx, 240, this.guideImages.length);
        g.drawImage(this.arrowImages[0], 80 + dx, 240, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(this.arrowImages[1], 160 + dx, 240, Graphics.TOP | Graphics.LEFT);
    }

    public final void handleGuideKey(int keyCode) {
        switch (keyCode) {
            case -7:
                this.requestBack = true;
                return;
            case -1:
            case 50:
            case -3:
            case 52:
                // Adding 9 mod 10 is one page back with wrap-round; both steps assume the 10 guide
                // pages.
                this.guidePage = (this.guidePage + 9) % 10;
                return;
            case -2:
            case 56:
            case -4:
            case 54:
                this.guidePage = (this.guidePage + 1) % 10;
                return;
            default:
                return;
        }
    }

    /**
     * The story scene nextScene in a box at the bottom. Its text is missing: it stands in by the
     * scene's number.
     */
    public final void drawScroll(Graphics g) {
        // The box is two lines tall and ends 15 pixels above the bottom of the 320-pixel screen.
        int top = 320 - (UiMetrics.fontHeight << 1) - 15;
        // The text is laid out once per scene number; setting shownScene to -1 forces a new
        // layout.
        if (this.shownScene != this.nextScene) {
            this.shownScene = this.nextScene;
            TextScroller.layoutText(15, top, 210, UiMetrics.fontHeight << 1, new StringBuffer("#").append(this.nextScene).toString());
            TextScroller.phase = 0;
            TextScroller.scrollEnded = false;
        }
        // Set on every draw; only the scene's end in forwardKey clears it.
        this.hudHidden = true;
        g.setColor(0x14110d);
        g.fillRect(10, top - 6, 220, (UiMetrics.fontHeight << 1) + 16);
        g.setClip(10, top - 4, 220, (UiMetrics.fontHeight << 1) + 12);
        TextScroller.render(g);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * A key for the story scene: it finishes the line, or turns on, or ends the scene.
     */
    public final void forwardKey(int keyCode) {
        // Key code 1000 is ignored, and keys count only once the current scene has been laid out.
        if (keyCode != 1000 && this.shownScene == this.nextScene) {
            TextScroller.scrollUp(keyCode);
            if (TextScroller.scrollEnded) {
                this.sceneBusy = false;
                this.hudHidden = false;
                this.shownScene = -1;
            }
        }
    }


    // ---- walking level
    // The hero, in both stages.
    public PlayerState player = new PlayerState();
    private java.util.Random generator = new java.util.Random();
    // The mark over the enemies (a hit, a warning) shows while this is set; drawHitMark clears it.
    public boolean markShown;
    private int markTicks;
    // An enemy has begun to die: the walking level shakes the screen and moves the story on.
    public boolean shakeActive;
    // The story scene of the first dazed enemy or boss (scene 7) has been started.
    public boolean cutsceneStarted;
    // Cleared (-1) by the enemies when a finishing move ends; nothing reads them.
    public int activeBossId, activeBossSlot;
    // itemMessage shows over the level while showReward is set.
    public boolean showReward;
    public String itemMessage = "";
    // One effect at a time: its kind (-1 none), world position and the frames it has left.
    public int effectKind = -1, effectX, effectY, effectFrames;
    // Frame of an enemy's health bar, fire over a burning enemy; marks, key icons and effects.
    public Image healthBarFrame;
    public Image[] fireImages = new Image[4];
    /**
     * The effects sprite loads with this object, so a missing file fails the constructor.
     */
    public AnimatedSprite effects = new AnimatedSprite("/spx/texiao.sprite", "/spx/texiao.png");

    {
        try {
            this.healthBarFrame = Image.createImage("/app/xuetiao.png");
            for (int i = 0; i < this.fireImages.length; i++) {
                this.fireImages[i] = Image.createImage(new StringBuffer("/app/huo").append(i).append(".png").toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * A number from 0 to n - 1.
     */
    public final int random(int n) {
        // n must be positive; Random.nextInt throws otherwise.
        return this.generator.nextInt(n);
    }

    /**
     * Plays effect kind (effects action 5 + kind) at world point (x, y) for the given frames.
     */
    public final void spawnEffect(int kind, int x, int y, int frames) {
        this.effectKind = kind;
        this.effectX = x;
        this.effectY = y;
        this.effectFrames = frames;
    }

    /**
     * The mark (effects action kind) over an enemy; after 12 drawings it ends for all of them.
     */
    public final void drawHitMark(Graphics g, int x, int y, int kind) {
        drawMark(g, x, y, kind);
        // The count is shared by all enemies, so the mark ends after 12 drawings in total, not 12
        // per enemy.
        if (++this.markTicks >= 12) {
            this.markTicks = 0;
            this.markShown = false;
        }
    }

    /**
     * The frame around the key that finishes a dazed enemy.
     */
    public final void drawKeyFrame(Graphics g, int x, int y) {
        drawMark(g, x, y, 1);
    }

    /**
     * The key (0, 1, 2: keys 1, 3, 7) that finishes a dazed enemy.
     */
    public final void drawKeyIcon(Graphics g, int x, int y, int key) {
        // The key icons are effects actions 2 to 4.
        drawMark(g, x, y, 2 + key);
    }

    private void drawMark(Graphics g, int x, int y, int action) {
        this.effects.setSequence(action);
        this.effects.setPosition(x, y);
        this.effects.draw(g);
        this.effects.nextFrame();
    }

    /**
     * Whether the backpack has an empty cell from (row, col) on.
     */
    public final boolean canAddItem(int id, int row, int col) {
        // id is not looked at: any empty cell counts, even for the two-cell item 12.
        for (int i = row * 4 + col; i < this.player.gridSize; i++) {
            if (this.player.slotGrid[i / 4][i % 4] == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the item in the backpack's first empty cell.
     */
    public final void addItem(int id) {
        // With no empty cell this does nothing.
        for (int i = 0; i < this.player.gridSize; i++) {
            if (this.player.slotGrid[i / 4][i % 4] == -1) {
                this.player.slotGrid[i / 4][i % 4] = id;
                return;
            }
        }
    }

    /**
     * Ends a finishing move: the marks over the enemies go.
     */
    public final void clearMarks() {
        this.markShown = false;
        this.markTicks = 0;
    }

    // ---- puzzles
    // A puzzle panel slides out: transitionStep runs 0..50 in steps of 10.
    public boolean transitioning;
    public int transitionStep;
    // Set when the water of the pipe puzzle starts to flow.
    public boolean flowStarted;
    // Made by PipePuzzleBoard when first drawn.
    public AnimatedSprite selectorSprite;
    public AnimatedSprite goalSprite = new AnimatedSprite("/spx/zhongdian.sprite", "/spx/zhongdian.png");
    public AnimatedSprite leftSprite = new AnimatedSprite("/spx/liangce.sprite", "/spx/liangce.png");
    /**
     * Shares the left sprite's image and frames and has its own mirroring and position.
     */
    public AnimatedSprite rightSprite = new AnimatedSprite(this.leftSprite);
    public AnimatedSprite tileSprite = new AnimatedSprite("/spx/gedian.sprite", "/spx/gedian.png");
    // Lines above and below the message strip of a solved puzzle.
    public Image dividerImage;
    private Image captionImage;

    {
        try {
            this.dividerImage = Image.createImage("/menu/fengexian.png");
            this.captionImage = Image.createImage("/menu/mima.png");
        } catch (Exception e) {
        }
    }

    /**
     * The pipe puzzle's caption, centred on x below y.
     */
    public final void drawCaption(Graphics g, int x, int y) {
        g.drawImage(this.captionImage, x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
