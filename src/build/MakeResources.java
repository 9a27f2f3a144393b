import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's class-path resources from the readable sources beside this file. The build
 * runs it as "java src/build/MakeResources.java target/classes".
 */
public final class MakeResources {

    /** Size and flat colour of the placeholder images /a .. /j. */
    private static final int[][] IMAGES = {
        {96, 80, 0xF01020},   // a: logo
        {64, 64, 0x40C040},   // b: small player
        {128, 64, 0x506070},  // c: tile sheet of map resource 0
        {128, 64, 0x605040},  // d: tile sheet of map resource 1
        {64, 64, 0xC03030},   // e: enemies
        {64, 64, 0xE0C020},   // f: items and HUD
        {64, 64, 0x208020},   // g: large player
        {64, 64, 0x906030},   // h: objects, overlays and shots
        {64, 64, 0x909090},   // i: turrets
        {64, 64, 0xE08020},   // j: debris and beams
    };

    private static final String[] SOUNDS = {
        "thud", "explosion", "hulk_grunt", "punch", "human_scream",
        "pickup", "hulk_transform", "take_hit", "electric_zap", "theme"
    };

    /**
     * args[0] is the output directory and must be given; args[1] is the source directory and
     * defaults to src/build. The level files must be read before writeMap and writeTables, because
     * both look cells up in areas.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        File src = new File(args.length > 1 ? args[1] : "src/build");
        // Creates the output directory and any parents; a directory that already exists is reused.
        out.mkdirs();
        writeStrings(new File(src, "lang.txt"), new File(out, "lang.txt"));
        for (int i = 0; i < IMAGES.length; i++) {
            BufferedImage image = new BufferedImage(IMAGES[i][0], IMAGES[i][1], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < IMAGES[i][1]; y++) {
                for (int x = 0; x < IMAGES[i][0]; x++) {
                    image.setRGB(x, y, IMAGES[i][2]);
                }
            }
            // Image i is written as a PNG under the single letter 'a' + i, with no extension, so
            // index 0 becomes "a" and index 9 becomes "j".
            ImageIO.write(image, "png", new File(out, String.valueOf((char) ('a' + i))));
        }
        // The tone player stands in for a device, so the tunes are empty placeholders.
        for (int i = 0; i < SOUNDS.length; i++) {
            // Each tune is a zero-byte file named after its entry in SOUNDS.
            new FileOutputStream(new File(out, SOUNDS[i] + ".ott")).close();
        }
        // Every levels/levelN.txt from 0 to LEVELS - 1 must exist. Each line of a file becomes one
        // row of that area.
        for (int level = 0; level < LEVELS; level++) {
            List<String> rows = Files.readAllLines(new File(src, "levels/level" + level + ".txt").toPath());
            areas[level] = rows.toArray(new String[0]);
        }
        // /0 holds level 0, /1 holds levels 1..4, 24 * 4 = 96 columns wide, and /s holds the
        // challenge area.
        writeMap(new File(out, "0"), 0, 0);
        writeMap(new File(out, "1"), 1, 4);
        writeMap(new File(out, "s"), 5, 5);
        // This must run before X and Y are written below, since it is what fills them.
        writeTables();
        try (FileOutputStream x = new FileOutputStream(new File(out, "x"))) {
            x.write(X);
        }
        try (DataOutputStream y = new DataOutputStream(new FileOutputStream(new File(out, "y")))) {
            for (int value : Y) {
                // writeShort keeps the low 16 bits, big-endian, so the 157 values take 314 bytes.
                y.writeShort(value);
            }
        }
    }

    /** One string a line, "\n" standing for a line break, each written as a readUTF record. */
    private static void writeStrings(File source, File target) throws IOException {
        // Each line becomes one record, in file order, so a string's place in lang.txt fixes its
        // number.
        List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
        try (DataOutputStream data = new DataOutputStream(new FileOutputStream(target))) {
            for (String line : lines) {
                // A literal backslash-n becomes a real line break. writeUTF adds a two-byte length
                // and throws UTFDataFormatException if a line encodes to more than 65535 bytes.
                data.writeUTF(line.replace("\\n", "\n"));
            }
        }
    }

    // ------------------------------------------------------------------
    //  Maps and game data (/0, /1, /s, /x, /y)
    // ------------------------------------------------------------------

    /** Story levels 0..4 and the challenge (5), each an area of W x H tiles in levels/. */
    private static final int LEVELS = 6, W = 24, H = 22;

    /**
     * Map characters and their tile ids: floor, wall, door, breakable wall and fire. A lower-case
     * letter is floor with a name that the lists below use.
     */
    private static final String TILE_CHARS = ".#DB^";
    /**
     * This array runs parallel to TILE_CHARS. Any character not in TILE_CHARS, named cells
     * included, gets TILE_IDS[0], which is floor.
     */
    private static final int[] TILE_IDS = {1, 2, 6, 7, 68};

    /** Flags of the tile ids: 1 solid, 0x40 burns. Every other id is plain floor. */
    private static final int[][] TILE_FLAGS = {{2, 1}, {6, 1}, {7, 1}, {68, 0x40}, {69, 0x40}};

    /**
     * One array of rows per level, filled by main before any map or table is built.
     */
    private static final String[][] areas = new String[LEVELS][];
    /**
     * The per-level lists grow from 0 through cursor, and the fixed tables start at 2718. The last
     * fixed table ends at 4739, the final byte.
     */
    private static final byte[] X = new byte[4740];
    /**
     * 0..127 hold the sine table. The level list starts follow in groups of six, one slot per
     * level: checkpoints at 128..132 (levels 0..4 only), items at 133..138, regions at 139..144,
     * triggers at 145..150 and spawners at 151..156.
     */
    private static final int[] Y = new int[157];
    /**
     * The next free index in X for list(), starting at 0.
     */
    private static int cursor;

    /** Levels 1..4 stand side by side in map /1; the others have a map each. */
    private static int left(int level) {
        // For example, level 3 starts at column (3 - 1) * 24 = 48, while levels 0 and 5 start at
        // 0.
        return level >= 1 && level <= 4 ? (level - 1) * W : 0;
    }

    /** Map x of the named cell. */
    private static int x(int level, char name) {
        // If a name appears more than once, the first row that holds it wins, and within that row
        // the leftmost copy wins.
        for (String row : areas[level]) {
            if (row.indexOf(name) >= 0) {
                return left(level) + row.indexOf(name);
            }
        }
        throw new IllegalArgumentException("level " + level + " names no cell " + name);
    }

    /**
     * The row inside the area, which is also the map row, because areas only ever sit side by
     * side. Only the first H rows are searched.
     */
    private static int y(int level, char name) {
        for (int row = 0; row < H; row++) {
            if (areas[level][row].indexOf(name) >= 0) {
                return row;
            }
        }
        throw new IllegalArgumentException("level " + level + " names no cell " + name);
    }

    /** Width, height, both tile layers, 128 flag bytes and the mirror bits, as loadLevel reads them. */
    private static void writeMap(File target, int first, int last) throws IOException {
        // For map /1 this is (4 - 1 + 1) * 24 = 96. writeByte keeps only the low 8 bits, so the
        // width must stay at most 255.
        int width = (last - first + 1) * W;
        try (DataOutputStream map = new DataOutputStream(new FileOutputStream(target))) {
            map.writeByte(width);
            map.writeByte(H);
            for (int row = 0; row < H; row++) {
                for (int level = first; level <= last; level++) {
                    // Row r of each level follows the previous one, so every row must be exactly W
                    // characters long or the columns shift.
                    for (char c : areas[level][row].toCharArray()) {
                        int kind = TILE_CHARS.indexOf(c);
                        map.writeByte(kind < 0 ? TILE_IDS[0] : TILE_IDS[kind]);
                    }
                }
            }
            // The overlay layer is empty.
            map.write(new byte[width * H]);
            // The flags are indexed by tile id, so every id in TILE_FLAGS must be below 128. Ids
            // that are not listed stay 0.
            byte[] flags = new byte[128];
            for (int[] flag : TILE_FLAGS) {
                flags[flag[0]] = (byte) flag[1];
            }
            map.write(flags);
            // H * 2 rows of ceil(width / 8) bytes, all zero. A width of 96 gives 22 * 2 * 12 = 528
            // bytes, and a width of 24 gives 132.
            map.write(new byte[H * 2 * (((width - 1) >> 3) + 1)]);
        }
    }

    /** Appends bytes to the per-level lists and returns where they start. */
    private static int list(int... values) {
        int start = cursor;
        put(cursor, values);
        cursor += values.length;
        return start;
    }

    private static void put(int address, int... values) {
        for (int value : values) {
            // The cast keeps the low 8 bits, so -1 is stored as 0xFF and any value above 127
            // wraps.
            X[address++] = (byte) value;
        }
    }

    /** A trigger: box, tile copy (srcX -1: none) and kind with its parameter. */
    private static int[] trigger(int x, int y, int w, int h, int srcX, int srcY, int copyW, int copyH,
            int dstX, int dstY, int kind, int param) {
        // Twelve values per record, the same length as a region record.
        return new int[] {x, y, w, h, srcX, srcY, copyW, copyH, dstX, dstY, kind, param};
    }

    /** A trigger with no tile copy. */
    private static int[] trigger(int x, int y, int w, int h, int kind, int param) {
        // The copy destination defaults to the box's own corner.
        return trigger(x, y, w, h, -1, 0, 1, 1, x, y, kind, param);
    }

    /** A message trigger on the named cell. */
    private static int[] message(int level, char name, int id) {
        return trigger(x(level, name), y(level, name), 1, 1, 17, id);
    }

    /** A band across the area on the named cell's row. */
    private static int[] band(int level, char name, int rows, int kind, int param) {
        // The band covers columns 1..W-2 of the area and ends on the named cell's row. For
        // example, a cell on row 20 with rows 2 gives rows 19..20.
        return trigger(left(level) + 1, y(level, name) + 1 - rows, W - 2, rows, kind, param);
    }

    /** A door two tiles thick above the named cell: the code opens the top, the copy the bottom. */
    private static int[] door(int level, char name) {
        int x = x(level, name), y = y(level, name);
        // The copy reads the named cell and writes the tile one row above it.
        return trigger(x, y, 1, 1, x, y, 1, 1, x, y - 1, 0, 0);
    }

    /** Trigger or region records, the list ended by -1. */
    private static int records(int[]... records) {
        // Records are stored back to back, with a single -1 after the last one. With no records
        // the list is just -1.
        int start = cursor;
        for (int[] record : records) {
            list(record);
        }
        list(-1);
        return start;
    }

    /** Item list: a type, its cells, -1; the list ends with one more -1. */
    private static int items(int level, String typesAndNames) {
        // In each entry, the first character is a digit giving the type, and the rest are cell
        // names. For example, "1h" gives 1, x of h, y of h, -1. A double space yields an empty
        // entry, and charAt(0) then throws.
        int start = cursor;
        for (String entry : typesAndNames.split(" ")) {
            list(entry.charAt(0) - '0');
            for (char name : entry.substring(1).toCharArray()) {
                list(x(level, name), y(level, name));
            }
            list(-1);
        }
        list(-1);
        return start;
    }

    /** A spawn region: entry box, spawners, the box the enemies keep to, reward cell (0: none). */
    private static int[] region(int level, char entry, int firstSpawner, int lastSpawner, int top, int rows,
            int rewardX, int rewardY) {
        // The entry box is one row tall on the entry cell's row. top and rows are absolute map
        // rows.
        return new int[] {left(level) + 1, y(level, entry), W - 2, 1, firstSpawner, lastSpawner,
            left(level) + 1, top, W - 2, rows, rewardX, rewardY};
    }

    /** A spawner on the named cell, walking out downwards, with no door tiles. */
    private static int[] spawner(int level, char name, int script) {
        return new int[] {x(level, name), y(level, name), 4, script, 9};
    }

    private static void writeTables() {
        // 0..127: a quarter sine wave, read back as lookupSin(a) = 1023 - Y[127 - a].
        for (int i = 0; i < 128; i++) {
            // For i = 127 this is 1023, and for i = 0 it rounds to 0, so lookupSin(a) runs from 0
            // at a = 0 up to 1023 at a = 127.
            Y[i] = (int) Math.round(1023 - 1023 * Math.sin((127 - i) * Math.PI / 256));
        }
        for (int level = 0; level < LEVELS; level++) {
            // The start cell of each level is stored as x, y at 4658..4669, with x given in map
            // columns.
            put(4658 + level * 2, x(level, 's'), y(level, 's'));
            // The map bounds of each level are stored as left, top, right, bottom at 4678..4701.
            // Level 2, for example, gives 24, 0, 47, 21.
            put(4678 + level * 4, left(level), 0, left(level) + W - 1, H - 1);
        }
        // A single -1 that every empty list shares.
        int nothing = list(-1);

        // Per level: checkpoint 1 (regions to skip, start cell, facing up, then pairs: slot 4
        // skips that many keys, slot 8 marks that many triggers passed), items, spawn regions,
        // triggers and spawners.

        // Level 0: a key for the door, fire, a checkpoint and the way out.
        Y[128] = list(0, x(0, 'c'), y(0, 'c'), 0, 4, 1, 8, 3, -1);
        Y[133] = items(0, "1h 2g 3e 4k");
        Y[139] = nothing;
        Y[145] = records(message(0, 's', 1), door(0, 'd'), band(0, 'c', 1, 22, 1), band(0, 'x', 2, 17, 9));
        Y[151] = nothing;

        // Level 1: grow, lift and throw, a wall to break, shrink again.
        Y[129] = list(0, x(1, 'c'), y(1, 'c'), 0, 8, 2, -1);
        Y[134] = items(1, "1h 2g 5o");
        Y[140] = nothing;
        // The box is 2 x 2 with its top-left one row above b. It copies b's row, two tiles wide,
        // onto the row above it.
        Y[146] = records(message(1, 's', 4), band(1, 'c', 1, 22, 1),
                trigger(x(1, 'b'), y(1, 'b') - 1, 2, 2, x(1, 'b'), y(1, 'b'), 2, 1, x(1, 'b'), y(1, 'b') - 1, 1, 0),
                band(1, 'x', 2, 17, 9));
        Y[152] = nothing;

        // Level 2: enemies come out of two spawners.
        Y[130] = list(1, x(2, 'c'), y(2, 'c'), 0, 8, 2, -1);
        Y[135] = items(2, "2g 3e 5o");
        Y[141] = records(region(2, 'r', 0, 1, 6, 11, 0, 0));
        Y[147] = records(message(2, 's', 6), band(2, 'c', 1, 22, 1), band(2, 'x', 2, 17, 9));
        // A spawner list has no end marker, so the second spawner must be appended right after
        // this one.
        Y[153] = list(spawner(2, 'p', 0));
        list(spawner(2, 'q', 1));

        // Level 3: a turret to blow up with a thrown object.
        Y[131] = list(0, x(3, 'c'), y(3, 'c'), 0, 8, 2, -1);
        Y[136] = items(3, "2g 3e 5o 6t");
        Y[142] = nothing;
        Y[148] = records(message(3, 's', 12), band(3, 'c', 1, 22, 1), band(3, 'x', 2, 17, 9));
        Y[154] = nothing;

        // Level 4: enemies whose last one leaves the key of the final door.
        Y[132] = list(1, x(4, 'c'), y(4, 'c'), 0, 8, 3, -1);
        Y[137] = items(4, "1h 2g 5o");
        Y[143] = records(region(4, 'r', 0, 1, 8, 10, x(4, 'k'), y(4, 'k')));
        Y[149] = records(message(4, 's', 15), door(4, 'd'), band(4, 'c', 1, 22, 1), band(4, 'x', 2, 17, 9));
        Y[155] = list(spawner(4, 'p', 2));
        list(spawner(4, 'q', 1));

        // Challenge: the start stands in the entry box of one region with two spawners.
        Y[138] = items(5, "5o");
        // The entry box reaches from one row above the start down three rows, so the start lies
        // inside it. The enemies keep to rows 1..H-2.
        Y[144] = list(left(5) + 1, y(5, 's') - 1, W - 2, 3, 0, 1, left(5) + 1, 1, W - 2, H - 2, 0, 0, -1);
        Y[150] = nothing;
        Y[156] = list(spawner(5, 'p', 0));
        list(spawner(5, 'q', 2));
        // This runs after the last level list is added. 2718 is where the fixed script records
        // begin.
        if (cursor > 2718) {
            throw new IllegalStateException("the level lists run into the fixed tables");
        }

        // Script records of the level 2 and 3 specials and the switch set: no tile copy.
        for (int address = 2718; address <= 2766; address += 12) {
            put(address, trigger(0, 0, 1, 1, 7, 0));
        }
        // Sprite frames: pivot x, pivot y, width, height, source x, source y. The art is blank, so
        // every frame of a sheet is a rectangle from its corner, with its pivot at the bottom
        // centre.
        frames(2778, 32, 10, 14);       // enemies
        // This overwrites frame 30 of the sheet, so it must come after frames(2778, ...).
        frame(2778, 30, 4, 1, 8, 3);    // the shadow, centred
        frames(2970, 21, 4, 4);         // enemy overlays
        frames(3096, 5, 3, 3);          // enemy shots
        frames(3126, 7, 4, 5);          // beams
        frames(3168, 5, 10, 8);         // objects
        frames(3198, 8, 6, 6);          // items, the coin icons and the clock icon
        frames(3246, 71, 12, 20);       // large player
        for (int portrait = 0; portrait < 3; portrait++) {
            // The pivot equals the full size.
            frame(3672, portrait, 22, 30, 22, 30);
        }
        frame(3672, 3, 0, 0, 5, 5);     // message box corners and arrows, from their top left
        frame(3672, 4, 0, 0, 5, 5);
        frame(3672, 5, 0, 0, 5, 8);
        frame(3672, 6, 0, 0, 5, 5);
        frame(3672, 7, 0, 0, 5, 5);
        frames(3720, 16, 8, 8);         // turrets and their shots
        frames(3816, 8, 4, 4);          // debris
        frames(3864, 22, 8, 12);        // small player
        frames(3996, 4, 6, 4);          // dust
        frames(4045, 3, 10, 10);        // falling object
        // These two runs fill 4020..4044 and end where the falling-object frames begin at 4045.
        put(4020, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7);
        put(4035, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0);
        // Each -1 stands alone; the bytes around it stay 0.
        put(4063, -1);
        put(4082, -1);
        put(4101, -1);
        put(4110, -1);

        // Spawn scripts: two enemies; one enemy; one shooting enemy.
        put(4121, 2, 2, -1, 3, -1, 1, -1);

        // Message script: message m shows string 40 + m beside portrait 1.
        for (int m = 0; m < 56; m++) {
            // Message m fills 4376 + 4m onward, so m = 55 ends at 4599. Message 1, for example,
            // shows string 41.
            put(4376 + m * 4, m, 1, 40 + m, -1);
        }
        // This fills the gap between the start cells and the bounds, 4670..4677.
        put(4670, 1, 2, 4, 5, 6, 7, 8, 9);
        put(4702, 1, 1, 2, 2, 3, 3, 4, 4, 0, 0);
        put(4712, 0, 2, 6, 2, 3, 5, 9, 5, 41, 43, 47, 43);
        put(4724, 0, 1, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1);
    }

    private static void frames(int base, int count, int width, int height) {
        for (int i = 0; i < count; i++) {
            // Integer halving puts the pivot of an odd width left of centre, so a width of 5 gives
            // a pivot x of 2.
            frame(base, i, width / 2, height, width, height);
        }
    }

    private static void frame(int base, int index, int pivotX, int pivotY, int width, int height) {
        // The source corner is always 0, 0, since the art is blank.
        put(base + index * 6, pivotX, pivotY, width, height, 0, 0);
    }
}
