/*
 * Checks that the resources the game's code refers to exist and match what the code expects of
 * them. The first test joins the main source text, finds every quoted path that starts with a
 * slash, and expands each numbered prefix into concrete file names before reading them from the
 * classpath. Other tests build and draw every sprite, check each map file's length and cell values
 * against its header, and read widths and heights from PNG headers. walkingMaps takes TerrainMap's
 * private stageSteps table by reflection, so the map list follows the code's own stage table.
 */
package J2ME;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.AnimatedSprite;
import unnamed.TerrainMap;

public class ResourceTest {
    /**
     * Concatenates every file in the two main source directories as UTF-8 text, so regexes can
     * search all the code at once. The paths are relative, so the test must run from the project
     * root; File.listFiles returns null for a missing directory, and the loop then throws.
     */
    private static String sources() throws Exception {
        StringBuilder all = new StringBuilder();
        for (String dir : new String[] {"src/main/java/J2ME", "src/main/java/unnamed"}) {
            for (File file : new File(dir).listFiles()) {
                all.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            }
        }
        return all.toString();
    }

    /**
     * Returns null for an absent resource instead of throwing, and callers use that null to mean
     * missing. The buffer is sized by available(), and readFully either fills all of it or throws
     * EOFException.
     */
    private static byte[] read(String path) throws Exception {
        InputStream in = ResourceTest.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        byte[] bytes = new byte[in.available()];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    /** The maps that TerrainMap loads, one for each walking stage. */
    private static List<String> walkingMaps() throws Exception {
        // stageSteps is read as a static int[][] indexed by world and then stage, and a null row
        // adds no maps for that world. Numbers in the names are 1-based, so rows {a} and {b, c}
        // give /map/1-1.map, /map/2-1.map and /map/2-2.map.
        Field field = TerrainMap.class.getDeclaredField("stageSteps");
        field.setAccessible(true);
        int[][] steps = (int[][]) field.get(null);
        List<String> maps = new ArrayList<String>();
        for (int world = 0; world < steps.length; world++) {
            for (int stage = 0; steps[world] != null && stage < steps[world].length; stage++) {
                maps.add("/map/" + (world + 1) + "-" + (stage + 1) + ".map");
            }
        }
        return maps;
    }

    /**
     * Appends prefix + n + ext for each number to the list already kept under prefix. Two calls
     * with one prefix therefore add to the same list: /spx/diren gets its .sprite names and then
     * its .png names.
     */
    private static void series(Map<String, List<String>> series, String prefix, String ext, int... numbers) {
        List<String> paths = series.containsKey(prefix) ? series.get(prefix) : new ArrayList<String>();
        for (int n : numbers) {
            paths.add(prefix + n + ext);
        }
        series.put(prefix, paths);
    }

    /**
     * Returns 0 through last inclusive, so upTo(3) is {0, 1, 2, 3}; upTo(-1) is empty.
     */
    private static int[] upTo(int last) {
        int[] numbers = new int[last + 1];
        for (int i = 0; i <= last; i++) {
            numbers[i] = i;
        }
        return numbers;
    }

    @Test
    public void everyPathThatTheCodeNamesOrNumbersIsOnTheClasspath() throws Exception {
        String code = sources();
        // The series that the code numbers from a literal prefix, as far as its loops and arrays go.
        Map<String, List<String>> series = new HashMap<String, List<String>>();
        series(series, "/menu/num", ".png", upTo(11));
        series(series, "/menu/jiantou", ".png", upTo(3));
        series(series, "/menu/biaotou", ".png", upTo(2));
        series(series, "/menu/anjian", ".png", upTo(6));
        series(series, "/menu/xuanxiang", ".png", upTo(5));
        series(series, "/menu/shezhi", ".png", upTo(2));
        series(series, "/menu/helpStr", ".png", upTo(9));
        series(series, "/menu/jieshu", ".png", upTo(2));
        series(series, "/menu/ditu", ".png", 0);
        series(series, "/kuaijie/tishi", ".png", 0, 1, 2, 10, 11, 12, 13, 14, 15, 16, 27);
        series(series, "/kuaijie/caozuo", ".png", upTo(5));
        series(series, "/kuaijie/jieguo", ".png", upTo(1));
        series(series, "/kuaijie/biaoqian", ".png", upTo(2));
        series(series, "/kuaijie/kuaijiecaidan_", ".png", upTo(6));
        series(series, "/daoju/daoju", ".png", upTo(23));
        series(series, "/daoju/name", ".png", upTo(23));
        series(series, "/app/huo", ".png", upTo(3));
        series(series, "/pintu/pintu", ".png", upTo(6));
        series(series, "/shudu/shudu", ".png", upTo(9));
        series(series, "/guanka3/gonglu_", ".png", upTo(17));
        series(series, "/spx/diren", ".sprite", 1, 2, 3, 4, 5, 6);
        series(series, "/spx/diren", ".png", 1, 2, 3, 4, 5, 6);
        // This puts 3-1, 3-2 and 3-6 under "/map/3-", the key a literal "/map/3-" in the code
        // looks up.
        series(series, "/map/3-", ".map", 1, 2, 6);
        // The walking stages', and GameScreen's stages 1 to 4 of world 3 (worldId 2).
        List<String> maps = walkingMaps();
        for (int stage = 1; stage <= 4; stage++) {
            maps.add("/map/3-" + stage + ".map");
        }
        // put replaces any earlier list under "/map/", so every map a literal "/map/" prefix can
        // reach must be in maps.
        series.put("/map/", maps);
        // The vehicle stage's level tiles, and the music tracks that are played.
        Matcher ids = Pattern.compile("levelImageIds = \\{([^}]*)\\}").matcher(code);
        ids.find();
        for (String id : ids.group(1).split(",\\s*")) {
            series(series, "/guanka1/name-", ".png", Integer.parseInt(id));
        }
        // Only calls with a literal integer argument match, so sound.play(3) adds /sound/3.mid and
        // a call with a variable argument adds nothing.
        for (Matcher track = Pattern.compile("sound\\.play\\((\\d+)\\)").matcher(code); track.find(); ) {
            series(series, "/sound/", ".mid", Integer.parseInt(track.group(1)));
        }
        // The walking level's tiles: every tile that a drawn layer of its maps holds.
        for (String map : walkingMaps()) {
            byte[] data = read(map);
            // Bytes 0 to 2 count the drawn layers, the width and the height, and two skipped bytes
            // follow, so the drawn tiles fill bytes 5 to 5 + n*w*h - 1. With n 2, w 10 and h 12
            // that is bytes 5 through 244. A missing map adds no tiles here; the literal check
            // reports the map itself.
            for (int i = 5; data != null && i < 5 + data[0] * data[1] * data[2]; i++) {
                // Bytes are signed, so a negative value is taken as an empty cell and needs no
                // tile image.
                if (data[i] >= 0) {
                    series(series, "/guanka2/name-", ".png", data[i]);
                }
            }
        }
        // LinkedHashSet keeps first-seen order and drops repeats, so each missing path appears
        // once in the failure message.
        Set<String> missing = new LinkedHashSet<String>();
        for (Matcher literal = Pattern.compile("\"(/\\w[^\"]*)\"").matcher(code); literal.find(); ) {
            String path = literal.group(1);
            // A literal that ends in a known extension is a whole path; anything else is a prefix
            // and is looked up as a series.
            List<String> paths = path.matches(".*\\.(png|sprite|map|mid)") ? Collections.singletonList(path) : series.get(path);
            if (paths == null) {
                missing.add(path + "? (a series this test does not know)");
            }
            for (int i = 0; paths != null && i < paths.size(); i++) {
                if (read(paths.get(i)) == null) {
                    missing.add(paths.get(i));
                }
            }
        }
        // Comparing the set's text with "[]" makes a failure print every missing path.
        assertEquals("[]", missing.toString());
    }

    @Test
    public void everySpriteLoadsWithTheActionsAndFramesThatItsCallersReachAndCutsItsImage() throws Exception {
        GameHarness.start();
        // name, actions, then action:frames for the frames that the callers test or set.
        String[] needs = {"caidan 2", "texiao 7", "xuanzekuang 1 0:8", "baozha 1 0:5", "liangce 3",
                "zhongdian 2", "gedian 1", "zhujiao 11 3:3 4:3 5:3", "motuodiren1 3 1:9 2:13",
                "motuodiren2 4 1:7 2:7 3:7", "bossche 8 3:4", "daodan 1", "shoulei 2", "hedanche 1",
                "zhujiaoche 5", "zhadan 2", "fennu 1", "diren1 12 3:5 4:5 5:3", "diren2 13 2:3 3:6 4:7",
                "diren3 10", "diren4 14", "diren5 11 10:7", "diren6 12 3:5"};
        // Holds each sprite name the code quotes as /spx/<name>.sprite. Every entry of needs
        // removes its name, so any name left over is a sprite the code loads that needs does not
        // cover.
        Set<String> named = new LinkedHashSet<String>();
        for (Matcher path = Pattern.compile("\"/spx/(\\w+)\\.sprite\"").matcher(sources()); path.find(); ) {
            named.add(path.group(1));
        }
        Graphics g = Image.createImage(240, 320).getGraphics();
        List<String> shortOnes = new ArrayList<String>();
        for (String need : needs) {
            String[] parts = need.split(" ");
            named.remove(parts[0]);
            AnimatedSprite sprite = new AnimatedSprite("/spx/" + parts[0] + ".sprite", "/spx/" + parts[0] + ".png");
            // A sprite with too few actions skips its frame checks. The loop condition below also
            // stops after the first short action, so setSequence is never asked for a missing
            // index and the entry is added once.
            if (sprite.getSequenceCount() < Integer.parseInt(parts[1])) {
                shortOnes.add(need);
            }
            for (int i = 2; i < parts.length && !shortOnes.contains(need); i++) {
                sprite.setSequence(Integer.parseInt(parts[i].split(":")[0]));
                if (sprite.getFrameCount() < Integer.parseInt(parts[i].split(":")[1])) {
                    shortOnes.add(need);
                }
            }
            // Every frame, as drawn and mirrored, lies within the image (drawRegion checks it).
            for (int action = 0; action < sprite.getSequenceCount(); action++) {
                sprite.setSequence(action);
                for (int frame = 0; frame < sprite.getFrameCount(); frame++) {
                    sprite.resetAnim(frame);
                    sprite.setPosition(120, 160);
                    sprite.draw(g);
                    sprite.setTransform(2);
                    sprite.draw(g);
                    sprite.setTransform(0);
                }
            }
        }
        assertEquals("sprites named in the code but not here", "[]", named.toString());
        assertEquals("sprites short of actions or frames", "[]", shortOnes.toString());
    }

    @Test
    public void everyMapHoldsTheLayersThatItsHeaderCountsOverAScreenWithTilesAndEnemiesTheCodeHas() throws Exception {
        List<String> maps = walkingMaps();
        for (int stage : new int[] {1, 2, 3, 4, 6}) {
            maps.add("/map/3-" + stage + ".map");
        }
        List<String> wrong = new ArrayList<String>();
        for (String map : maps) {
            // drawn layers n, width, height, two bytes loadMap skips, then n + 2 layers of tiles
            byte[] data = read(map);
            // cells is the count of cells in one layer.
            int cells = data[1] * data[2];
            // The length must be exactly 5 + (n + 2) * cells, so n 2 with 10 x 12 cells needs 485
            // bytes. At 32 pixels a cell, the map must be at least 8 cells wide (256 >= 240) and
            // 10 high (320). A map that fails skips the index checks below, which could otherwise
            // run past the array.
            if (data.length != 5 + (data[0] + 2) * cells || data[1] * 32 < 240 || data[2] * 32 < 320) {
                wrong.add(map);
                continue;
            }
            // TerrainMap has 16 tile images and 6 kinds of enemy (marker layer n); GameScreen draws
            // all but the last three layers from its 30 + 18 tile images.
            boolean walking = !map.startsWith("/map/3-");
            // Walking maps check all n drawn layers against 16 tile images. World 3's maps check
            // only n - 1 layers, against 48.
            for (int i = 0; i < (walking ? data[0] : data[0] - 1) * cells; i++) {
                if (data[5 + i] >= (walking ? 16 : 48)) {
                    wrong.add(map + " tile " + i);
                }
            }
            for (int i = 0; walking && i < cells; i++) {
                // The marker layer sits right after the drawn layers, at 5 + n * cells. Any value
                // below 7 passes, and since bytes are signed, so does a negative one.
                if (data[5 + data[0] * cells + i] >= 7) {
                    wrong.add(map + " enemy " + i);
                }
            }
        }
        assertEquals("[]", wrong.toString());
    }

    @Test
    public void theImagesThatTheLayoutMeasuresHaveItsSizes() throws Exception {
        // path and width x height (0: any): the backdrops cover the screen (the menus' one is tiled
        // every 240 pixels), the volume bar is clipped to 116 pixels, map tiles fill 32-pixel cells.
        List<String> entries = new ArrayList<String>(Arrays.asList("/menu/beijing.png 240x320",
                "/guanka1/yuanjing.png 240x320", "/guanka2/yuanjing.png 240x320", "/menu/shezhi2.png 116x0"));
        // Every name-N.png and gonglu_N.png in the three source resource folders must be 32 x 32.
        // The files are listed from disk, not from the classpath.
        for (String dir : new String[] {"guanka1", "guanka2", "guanka3"}) {
            for (String name : new File("src/main/resources/" + dir).list()) {
                if (name.matches("(name-|gonglu_)\\d+\\.png")) {
                    entries.add("/" + dir + "/" + name + " 32x32");
                }
            }
        }
        List<String> wrong = new ArrayList<String>();
        for (String entry : entries) {
            // Splitting on a space or an x turns "/menu/shezhi2.png 116x0" into the path, "116"
            // and "0". An entry's path must therefore contain no letter x.
            String[] parts = entry.split("[ x]");
            byte[] png = read(parts[0]);
            // In a PNG file, IHDR holds the width big-endian at bytes 16 to 19 and the height at
            // 20 to 23. Only the low two bytes are read, so sizes up to 65535 come out right: 0x00
            // 0xF0 gives 240.
            int width = (png[18] & 0xff) << 8 | png[19] & 0xff;
            int height = (png[22] & 0xff) << 8 | png[23] & 0xff;
            // && binds before ||, so the width must always match, while a height mismatch counts
            // only when the expected height is not 0.
            if (width != Integer.parseInt(parts[1]) || height != Integer.parseInt(parts[2]) && !parts[2].equals("0")) {
                wrong.add(entry + " is " + width + "x" + height);
            }
        }
        assertEquals("[]", wrong.toString());
    }
}
