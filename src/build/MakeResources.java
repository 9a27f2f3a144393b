import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        File src = new File(args.length > 1 ? args[1] : "src/build");
        out.mkdirs();
        writeStrings(new File(src, "lang.txt"), new File(out, "lang.txt"));
        for (int i = 0; i < IMAGES.length; i++) {
            BufferedImage image = new BufferedImage(IMAGES[i][0], IMAGES[i][1], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < IMAGES[i][1]; y++) {
                for (int x = 0; x < IMAGES[i][0]; x++) {
                    image.setRGB(x, y, IMAGES[i][2]);
                }
            }
            ImageIO.write(image, "png", new File(out, String.valueOf((char) ('a' + i))));
        }
        // The tone player stands in for a device, so the tunes are empty placeholders.
        for (int i = 0; i < SOUNDS.length; i++) {
            new FileOutputStream(new File(out, SOUNDS[i] + ".ott")).close();
        }
    }

    /** One string a line, "\n" standing for a line break, each written as a readUTF record. */
    private static void writeStrings(File source, File target) throws IOException {
        List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
        try (DataOutputStream data = new DataOutputStream(new FileOutputStream(target))) {
            for (String line : lines) {
                data.writeUTF(line.replace("\\n", "\n"));
            }
        }
    }
}
