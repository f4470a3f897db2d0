import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files under src/main/resources/bin from the readable sources in tools/data.
 * Run from the project folder: java tools/GameData.java
 */
public class GameData {
    static final String OUT = "src/main/resources/bin/";
    static final String IN = "tools/data/";

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        writeImages();
        writeHelpAbout();
        // One byte; any value but '9' keeps the emulator check on.
        write("switch.bin", new byte[]{'1'});
    }

    // Placeholder art: name, width, height, opaque.
    static final Object[][] IMAGES = {
        {"logo_1", 120, 60, true}, {"logo_2", 120, 60, true}, {"logo_3", 120, 60, true},
        {"BackGround", 240, 320, true}, {"UIshuxing", 240, 320, true}, {"loading", 240, 320, true},
        {"Marrow", 8, 10, false}, {"PB1", 200, 8, true}, {"PB2", 200, 8, false},
        {"UI1", 240, 30, false}, {"SelectBox", 26, 23, false}, {"Weapons1", 75, 20, false},
        {"Weapons2", 100, 21, false}, {"BulletCount", 32, 16, false}, {"LNumbers", 100, 12, false},
        {"danger", 84, 60, false}, {"face", 50, 30, false}, {"money", 16, 16, false}, {"hp", 16, 16, false},
        {"suzi", 100, 12, false}, {"shop", 16, 16, false}, {"menu", 16, 16, false}, {"shoulei", 16, 16, false},
        {"fengshu", 16, 16, false}, {"border", 8, 8, true}, {"L_edge", 8, 8, true}, {"T_edge", 8, 8, true},
        {"arrow", 8, 8, false}, {"num1", 100, 10, false}, {"num2", 100, 10, false},
        {"midlayer0", 240, 100, false}, {"midlayer1", 240, 100, false}, {"midlayer3", 240, 100, false},
    };

    static void writeImages() throws IOException {
        for (Object[] image : IMAGES) {
            placeholder((String) image[0], (Integer) image[1], (Integer) image[2], (Boolean) image[3]);
        }
    }

    // A blank picture: an outline in a colour of its own, filled only where the game draws it opaque.
    static void placeholder(String name, int width, int height, boolean opaque) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color color = Color.getHSBColor((name.hashCode() & 255) / 256f, 0.6f, 0.9f);
        if (opaque) {
            g.setColor(color.darker().darker());
            g.fillRect(0, 0, width, height);
        }
        g.setColor(color);
        g.drawRect(0, 0, width - 1, height - 1);
        g.dispose();
        ImageIO.write(image, "png", new File(OUT + name + ".png"));
    }

    // help_about.bin: int count and UTF strings for the help, then the same for the about text.
    static void writeHelpAbout() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String file : new String[]{"help.txt", "about.txt"}) {
            out.writeInt(1);
            out.writeUTF(new String(Files.readAllBytes(Paths.get(IN + file)), StandardCharsets.UTF_8).trim());
        }
        write("help_about.bin", bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }
}
