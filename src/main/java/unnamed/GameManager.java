/*
 * Holds the single game manager that starts the game, owns the saved data and switches between
 * screens. The constructor publishes the static instance, starts the canvas on its own thread,
 * opens or creates the record store, and sets the saved-slot flags. It then builds PlayScreen and
 * the puzzle objects, fills two saved score rows, and shows scene 0. Scenes call switchScene
 * through the static instance, and the fields keep the screens that are reused across switches.
 */
package unnamed;

import J2ME.GameView;
import J2ME.MyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameManager {
    /**
     * Set first in the constructor; objects built later reach the manager and its gameData through
     * it.
     */
    public static GameManager instance = null;
    private LogoScene logoScene;
    private SoundSettingScreen soundScene;
    private StartScene startScene;
    private TitleScreen titleScene;
    private SettingsScene pauseScene;
    private HelpScreen optionsScene;
    private CreditsScene creditsScene;
    public TerrainMap levelScene;
    public GameScreen vehicleScene;
    public PipePuzzleBoard pipePuzzle;
    public SudokuBoard sudoku;
    public SlidingPuzzle slidingPuzzle;
    public GameEngine loadingScene;
    private EndScreen endScene;
    public GameView canvas;
    private Display display;
    MyMIDlet midlet;
    public boolean soundEnabled;
    public SoundManager sound;
    public RecordStorage saveStore;
    public PlayScreen gameData;
    public int sceneCounter;

    /**
     * Khoi tao he thong game: setup display, nap save va khoi dong scene dau tien.
     */
    public GameManager(MyMIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        if (this.display == null) {
            this.display = midlet.m_display;
        }
        if (this.canvas == null) {
            this.canvas = new GameView();
            this.display.setCurrent(this.canvas);
            // The canvas is set current and its thread is started before any save is read or any
            // scene is set.
            new Thread(this.canvas).start();
        }
        // A missing store is created with five records, each holding the string "0", which the
        // reads below treat as empty. RMS numbers records from 1, so these become records 1 to 5.
        if (!GameManager.recordStoreExists("NHJT")) {
            try {
                RecordStore.deleteRecordStore("NHJT");
            } catch (RecordStoreException recordStoreException) {
                // empty catch block
            }
            this.saveStore = new RecordStorage("NHJT");
            byte[] arrby = "0".getBytes();
            this.saveStore.appendRecord(arrby, 0, arrby.length);
            arrby = "0".getBytes();
            this.saveStore.appendRecord(arrby, 0, arrby.length);
            arrby = "0".getBytes();
            this.saveStore.appendRecord(arrby, 0, arrby.length);
            arrby = "0".getBytes();
            this.saveStore.appendRecord(arrby, 0, arrby.length);
            arrby = "0".getBytes();
            this.saveStore.appendRecord(arrby, 0, arrby.length);
        } else {
            this.saveStore = new RecordStorage("NHJT");
        }
        // Any value other than "0" in record 1 sets slot1Saved, and any such value in record 2
        // sets slot2Saved. These are static flags, set before PlayScreen is built.
        byte[] data = this.saveStore.readRecord(1);
        String extraCheck = new String(data, 0, data.length);
        if (!extraCheck.equals("0")) {
            PlayScreen.slot1Saved = true;
        }
        data = this.saveStore.readRecord(2);
        if (!new String(data, 0, data.length).equals("0")) {
            PlayScreen.slot2Saved = true;
        }
        // PlayScreen must exist before records 4 and 5 are copied into it.
        this.gameData = new PlayScreen();
        this.pipePuzzle = new PipePuzzleBoard();
        this.sudoku = new SudokuBoard();
        this.slidingPuzzle = new SlidingPuzzle();
        // Records 4 and 5 each hold either "0" or three ints followed by a UTF string, read in
        // that order. Such a record is at least 14 bytes (3 × 4 plus a 2-byte length), so it never
        // equals "0". Both reads share one try: a short record 4 prints the trace, keeps the
        // fields already read and skips record 5.
        try {
            byte[] extraLevel = this.saveStore.readRecord(4);
            if (!new String(extraLevel, 0, extraLevel.length).equals("0")) {
                ByteArrayInputStream levelInput = new ByteArrayInputStream(extraLevel);
                DataInputStream scoreData = new DataInputStream(levelInput);
                GameManager.instance.gameData.row1Value = scoreData.readInt();
                GameManager.instance.gameData.count = scoreData.readInt();
                GameManager.instance.gameData.timeValue = scoreData.readInt();
                GameManager.instance.gameData.slot1Name = scoreData.readUTF();
                scoreData.close();
                levelInput.close();
            }
            byte[] playerStats = this.saveStore.readRecord(5);
            if (!new String(playerStats, 0, playerStats.length).equals("0")) {
                ByteArrayInputStream input = new ByteArrayInputStream(playerStats);
                DataInputStream dataStream = new DataInputStream(input);
                GameManager.instance.gameData.row2Value = dataStream.readInt();
                GameManager.instance.gameData.row2Count = dataStream.readInt();
                GameManager.instance.gameData.row2Time = dataStream.readInt();
                GameManager.instance.gameData.slot2Name = dataStream.readUTF();
                dataStream.close();
                input.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The logo scene shown here moves on to scene 1 by itself.
        this.switchScene(0);
    }

    /**
     * Chuyen sang scene theo id (tao moi hoac dung lai) va gan vao canvas.
     */
    public final void switchScene(int sceneId) {
        // Ids not listed are ignored. Cases 0, 1, 2, 6 and 12 always build a new screen, while 3,
        // 4, 5, 7, 8 and 13 reuse the kept instance and build one only when the field is null.
        switch (sceneId) {
            case 0: {
                this.logoScene = new LogoScene();
                this.canvas.setScene(this.logoScene);
                return;
            }
            case 1: {
                this.logoScene = null;
                this.soundScene = new SoundSettingScreen();
                this.canvas.setScene(this.soundScene);
                return;
            }
            case 2: {
                this.soundScene = null;
                this.startScene = new StartScene();
                this.canvas.setScene(this.startScene);
                return;
            }
            // Dropping these references means the next visit to options, credits, the map or the
            // vehicle screen builds a fresh one, so credits again slides in from -180. Sound 0
            // starts only when the title screen itself is newly built.
            case 3: {
                this.startScene = null;
                this.levelScene = null;
                this.pauseScene = null;
                this.optionsScene = null;
                this.creditsScene = null;
                this.levelScene = null;
                this.vehicleScene = null;
                if (this.titleScene == null) {
                    this.titleScene = new TitleScreen();
                    GameManager.instance.sound.play(0);
                }
                this.canvas.setScene(this.titleScene);
                return;
            }
            case 12: {
                this.endScene = new EndScreen();
                this.canvas.setScene(this.endScene);
                return;
            }
            case 6: {
                this.pauseScene = new SettingsScene();
                this.canvas.setScene(this.pauseScene);
                return;
            }
            case 4: {
                if (this.optionsScene == null) {
                    this.optionsScene = new HelpScreen();
                }
                this.canvas.setScene(this.optionsScene);
                return;
            }
            case 5: {
                if (this.creditsScene == null) {
                    this.creditsScene = new CreditsScene();
                }
                this.canvas.setScene(this.creditsScene);
                return;
            }
            case 7: {
                this.titleScene = null;
                this.pauseScene = null;
                this.optionsScene = null;
                this.creditsScene = null;
                this.pauseScene = null;
                this.vehicleScene = null;
                // The map and vehicle cases each clear the other, so going between 7 and 8
                // rebuilds the target and stops the sound first.
                if (this.levelScene == null) {
                    GameManager.instance.sound.stop();
                    this.levelScene = new TerrainMap();
                }
                this.canvas.setScene(this.levelScene);
                return;
            }
            case 8: {
                this.titleScene = null;
                this.pauseScene = null;
                this.optionsScene = null;
                this.creditsScene = null;
                this.pauseScene = null;
                this.levelScene = null;
                if (this.vehicleScene == null) {
                    GameManager.instance.sound.stop();
                    this.vehicleScene = new GameScreen();
                }
                this.canvas.setScene(this.vehicleScene);
                return;
            }
            case 13: {
                // No case here clears loadingScene, so the same instance is shown on each switch
                // to 13.
                if (this.loadingScene == null) {
                    this.loadingScene = new GameEngine();
                }
                this.canvas.setScene(this.loadingScene);
                return;
            }
        }
    }

    /**
     * Kiem tra record store da ton tai hay chua.
     */
    private static boolean recordStoreExists(String name) {
        boolean exists = true;
        RecordStore recordstore = null;
        try {
            // Opening without the create flag makes a missing store raise
            // RecordStoreNotFoundException, which gives false. Any other exception leaves the
            // result true.
            recordstore = RecordStore.openRecordStore(name, false);
        }
        catch (RecordStoreNotFoundException e) {
            exists = false;
        }
        catch (Exception e) {
            // loi khac: coi nhu store van ton tai
        }
        finally {
            try {
                // Any exception on close is ignored, including the case where the open failed and
                // recordstore is still null.
                recordstore.closeRecordStore();
            }
            catch (Exception exception) {}
        }
        return exists;
    }
}
