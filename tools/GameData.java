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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files under src/main/resources/bin from the readable sources in tools/data
 * (texts and levels) and from the tables below (actor types and animations).
 * Run from the project folder: java tools/GameData.java
 */
public class GameData {
    static final String OUT = "src/main/resources/bin/";
    static final String IN = "tools/data/";
    static final int LEVELS = 4;

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        writeImages();
        writeHelpAbout();
        // One byte; any value but '9' keeps the emulator check on.
        write("switch.bin", new byte[]{'1'});
        // Must run before writeAnimations, which reads anims; readLevel needs only the animation
        // id constants.
        defineAnimations();
        List<Level> levels = new ArrayList<>();
        for (int i = 0; i < LEVELS; i++) {
            levels.add(readLevel(i));
        }
        writeClasses();
        writeDialogs();
        writeLevels(levels);
        writeMaps(levels);
        // This also writes header.bin, whose module count exists only once the animation records
        // have been built.
        writeAnimations(levels);
        writeSounds();
        writeScripts(levels);
    }

    // ---------------------------------------------------------------- sounds

    // A valid MIDI file with one empty track: silence.
    static final byte[] SILENT_MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};

    // The music (main.mid and a track for each level) and s.bin, the sound bank: a count, then for
    // each sound its MIME type, length and bytes.
    static void writeSounds() throws IOException {
        for (String track : new String[]{"main", "1", "2", "3", "4", "5"}) {
            // SILENT_MIDI is a 6-byte header chunk (format 0, one track, 96 ticks a quarter note),
            // then a 4-byte track holding only delta 0 and the end-of-track event FF 2F 00.
            write(track + ".mid", SILENT_MIDI);
        }
        Out out = new Out();
        // The count must match the loop below: four entries, all the same silence.
        out.writeShort(4);
        for (int i = 0; i < 4; i++) {
            out.writeUTF("audio/midi");
            out.writeInt(SILENT_MIDI.length);
            out.write(SILENT_MIDI);
        }
        write("s.bin", out.bytes());
    }

    // ---------------------------------------------------------------- pictures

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
            // One frame the size of the whole picture.
            placeholder((String) image[0], new int[][]{{(Integer) image[1], (Integer) image[2]}}, (Boolean) image[3]);
        }
    }

    // A blank picture: each frame, laid out left to right, is an outline in the picture's own colour,
    // filled where the game draws it opaque. Edge pieces of 8 pixels are filled plain.
    static void placeholder(String name, int[][] frames, boolean opaque) throws IOException {
        // height starts at 1 and width is raised to 1, because BufferedImage refuses a zero size;
        // an empty frame list gives a 1 by 1 picture.
        int width = 0;
        int height = 1;
        for (int[] f : frames) {
            width += f[0];
            height = Math.max(height, f[1]);
        }
        BufferedImage image = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The hue comes from the name's hash, so a picture keeps its colour from run to run, since
        // String.hashCode is fixed by the language.
        Color color = Color.getHSBColor((name.hashCode() & 255) / 256f, 0.6f, 0.9f);
        int x = 0;
        for (int[] f : frames) {
            if (opaque) {
                // Wide opaque frames are filled darker so that their outline shows; 8-pixel pieces
                // stay one colour.
                g.setColor(f[0] <= 8 ? color : color.darker().darker());
                g.fillRect(x, 0, f[0], f[1]);
            }
            g.setColor(color);
            if (!opaque || f[0] > 8) {
                // width - 1 and height - 1 keep the outline inside its own frame, so neighbouring
                // frames don't overlap.
                g.drawRect(x, 0, f[0] - 1, f[1] - 1);
            }
            x += f[0];
        }
        g.dispose();
        ImageIO.write(image, "png", new File(OUT + name + ".png"));
    }

    // ---------------------------------------------------------------- texts

    static String text(String file) throws IOException {
        // trim drops leading and trailing whitespace, the file's last newline included.
        return new String(Files.readAllBytes(Paths.get(IN + file)), StandardCharsets.UTF_8).trim();
    }

    // help_about.bin: int count and UTF strings for the help, then the same for the about text.
    static void writeHelpAbout() throws IOException {
        Out out = new Out();
        for (String file : new String[]{"help.txt", "about.txt"}) {
            // Each text is written as a count of 1 and one string.
            out.writeInt(1);
            // writeUTF throws UTFDataFormatException above 65535 encoded bytes, so each text must
            // stay below that.
            out.writeUTF(text(file));
        }
        write("help_about.bin", out.bytes());
    }

    // dialog.bin: text styles {colour, font}, then the choices: text, signs, options.
    static void writeDialogs() throws IOException {
        Out out = new Out();
        int[][] styles = {{0, 0}, {3, 1}, {2, 0}, {1, 2}};
        out.writeShort(styles.length);
        for (int[] style : styles) {
            out.writeShort(style[0]);
            out.writeShort(style[1]);
        }
        List<String> choices = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(IN + "choices.txt"), StandardCharsets.UTF_8)) {
            // Only lines with '#' in the first column are comments; blank lines are skipped too.
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                choices.add(line);
            }
        }
        out.writeShort(choices.size());
        for (String line : choices) {
            // The escaped '|' is a literal pipe. "Question|Yes|No" gives the question and 2
            // options; split drops trailing empty parts, and a line without '|' has no options.
            String[] parts = line.split("\\|");
            writeText(out, parts[0].trim());
            out.writeShort(parts.length - 1);
            for (int i = 1; i < parts.length; i++) {
                out.writeUTF(parts[i].trim());
            }
        }
        write("dialog.bin", out.bytes());
    }

    // A text with its signs: {n} new line, {pN} the speaker's pose N, {cN} text style N, {r} plain again.
    // Written as the plain text, then the count of signs and each sign's position, kind and argument.
    static void writeText(Out out, String marked) throws IOException {
        StringBuilder text = new StringBuilder();
        List<int[]> signs = new ArrayList<>();
        for (int i = 0; i < marked.length(); i++) {
            if (marked.charAt(i) == '{') {
                // A '{' with no later '}' makes substring throw, which stops the run.
                int close = marked.indexOf('}', i);
                String sign = marked.substring(i + 1, close);
                // The kind is the letter's place in "npcr": n 0, p 1, c 2, r 3; any other letter
                // gives -1.
                int kind = "npcr".indexOf(sign.charAt(0));
                // The position counts only plain characters: "Hi {c1}you" gives the text "Hi you"
                // and the sign {3, 2, 1}. A sign with no digits has argument 0.
                signs.add(new int[]{text.length(), kind, sign.length() > 1 ? Integer.parseInt(sign.substring(1)) : 0});
                // The loop's ++ then steps past the '}'.
                i = close;
            } else {
                text.append(marked.charAt(i));
            }
        }
        out.writeUTF(text.toString());
        out.writeShort(signs.size());
        for (int[] sign : signs) {
            out.shorts(sign);
        }
    }

    // ---------------------------------------------------------------- scripts

    // Script variables (0-3 kept for the game, 4-7 the level's own) and counters.
    static final int GLOBAL_VARIABLES = 4, LEVEL_VARIABLES = 4, COUNTERS = 4;
    /**
     * An opcode is the word's place in its list, so inserting a word renumbers every later one:
     * var is 3, set 12, repeat 16.
     */
    static final String CONDITIONS = "near touch key var counter choice state dead";
    static final String COMMANDS = "dialog ask camera move action wait stage bonus status level keys arena set add count end repeat look";

    static int opcode(String list, String word) {
        // An unknown word gives -1, which is written as the byte 0xFF.
        return java.util.Arrays.asList(list.split(" ")).indexOf(word);
    }

    // script.bin: the variables' scopes, the counter count and the status texts (a title and a text
    // for each level), then a table of the levels' parts: each level's scripts (conditions, then
    // commands: rows of an opcode and two-byte arguments) and its dialog texts.
    static void writeScripts(List<Level> levels) throws IOException {
        Out out = new Out();
        out.writeShort(GLOBAL_VARIABLES + LEVEL_VARIABLES);
        for (int i = 0; i < GLOBAL_VARIABLES + LEVEL_VARIABLES; i++) {
            out.writeByte(i < GLOBAL_VARIABLES ? 0 : 2);
        }
        out.writeShort(COUNTERS);
        List<String> status = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(IN + "status.txt"), StandardCharsets.UTF_8)) {
            // A status line needs a '|': the title is before the first one and the text after it,
            // and the text may hold more '|'.
            if (!line.startsWith("#") && line.contains("|")) {
                status.add(line.substring(0, line.indexOf('|')).trim());
                status.add(line.substring(line.indexOf('|') + 1).trim());
            }
        }
        // Two strings are kept for each line, so the count is twice the number of lines kept.
        out.writeShort(status.size());
        for (String text : status) {
            out.writeUTF(text);
        }
        List<byte[]> parts = new ArrayList<>();
        for (Level level : levels) {
            Out part = new Out();
            List<String> texts = new ArrayList<>();
            part.writeShort(level.scripts.size());
            for (List<String> script : level.scripts) {
                List<byte[]> conditions = new ArrayList<>();
                List<byte[]> commands = new ArrayList<>();
                for (String line : script) {
                    String[] words = line.split("\\s+");
                    boolean condition = words[0].equals("if");
                    // "if var 7 0" names the condition in word 1 and puts its arguments from word
                    // 2; a command names itself in word 0.
                    int first = condition ? 2 : 1;
                    String name = words[first - 1];
                    Out row = new Out();
                    row.writeByte(opcode(condition ? CONDITIONS : COMMANDS, name));
                    // A dialog takes only words 1 to 4 as numbers; the rest of the line is its
                    // text.
                    int end = name.equals("dialog") ? 5 : words.length;
                    for (int i = first; i < end; i++) {
                        for (String value : words[i].split(",")) {
                            // A comma list gives one short per value, so "3,4" writes 3 and 4.
                            // "@name" is the actor's or script's number in this level; a name that
                            // is not defined gives a null lookup, and unboxing it throws.
                            row.writeShort(value.startsWith("@") ? level.names.get(value.substring(1)) : Integer.parseInt(value));
                        }
                    }
                    if (name.equals("dialog")) {
                        // The dialog's last argument is its text's index in this level's text
                        // list.
                        row.writeShort(texts.size());
                        // The limit of 6 keeps the text whole, spaces included: "dialog 1 2 3 4
                        // Hello there" gives "Hello there". A dialog line of fewer than six words
                        // throws here.
                        texts.add(line.split("\\s+", 6)[5]);
                    }
                    (condition ? conditions : commands).add(row.bytes());
                }
                // Each list is a count, then each row as its length byte and the row itself: an
                // opcode byte and 2 bytes for each argument.
                for (List<byte[]> rows : java.util.Arrays.asList(conditions, commands)) {
                    part.writeShort(rows.size());
                    for (byte[] row : rows) {
                        part.writeByte(row.length);
                        part.write(row);
                    }
                }
            }
            // The texts follow the scripts; dialog rows refer to them by index.
            part.writeShort(texts.size());
            for (String text : texts) {
                writeText(part, text);
            }
            parts.add(part.bytes());
        }
        out.write(table(parts, true));
        write("script.bin", out.bytes());
    }

    // ---------------------------------------------------------------- actor types

    // Type: name, class id, class flags (1 target, 8 falls and collides, 16 pushable, 32 platform),
    // animation, draw layer, the data flags of its actors (1 faces left, 2 off, 4 always on, 8 visible,
    // 0x20 frozen), their state and action, and their class words from 15 on.
    static final Object[][] TYPES = {
        {"hero", 1, 8, 0, 50, 12, 0, 0, new int[]{}},
        {"soldier", 52, 9, 1, 40, 9, 0, 4, new int[]{
            100, 10, 30, 45, 50, 60, 65, 70, 100, 100, 15, 0, 0, 0, 40, 0, 20, 15, 15, 25,
            200, 30, 0, 0, 0, 0, -1, -1, 0, -1, 1, 0, -1, 0, 0, 0}},
        {"item", 34, 0, 2, 30, 8, 1, 0, new int[]{-1}},
        {"section", 3, 0, 3, -1, 2, 0, 0, new int[]{0, 0, 6, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0}},
        {"arenaStart", 200, 0, 3, -1, 2, 0, 0, new int[]{-1}},
        {"casing", 68, 8, 5, 100, 0x24, 0, 76, new int[]{}},
        {"rifleHero", 1, 0, 11, 50, 0x24, 0, 0, new int[]{}},
        {"shotgunHero", 1, 0, 10, 50, 0x24, 0, 0, new int[]{}},
        {"trigger", 1, 0, 3, -1, 0, 0, 0, new int[]{}},
        {"npc", 1, 0, 1, 40, 8, 0, 0, new int[]{}},
        // Level 2's enemies (animations 12-17). Boss words: HP, tracker, boss, path, score, trigger mode, trigger HP, watched actor.
        {"boss", 201, 1, 12, 40, 9, 0, 0, new int[]{600, -1, 1, -1, 50, 1, 0, -1}},
        {"trap", 27, 0, 13, 30, 8, 0, 0, new int[]{}},
        // Drone: a template (always on, frozen) that the soldier's low-HP spawn copies.
        {"drone", 53, 1, 14, 60, 0x24, 0, 0, new int[]{}},
        // Air strike: unused word, speed (pixels a tick), ticks the mark shows.
        {"airStrike", 28, 0, 15, 60, 0x40, 0, 0, new int[]{0, 6, 16}},
        {"roller", 54, 8, 16, 40, 9, 0, 0, new int[]{}},
        {"grenade", 55, 8, 17, 60, 9, 0, 0, new int[]{}},
        // Level objects. zone: camera offsets or hold (15-18), camera zone (19), arena (20) and its actors (21-24);
        // scene: a cut-scene's trigger and director, word 15 its camera mode; platform: mode, speed, distance,
        // direction, wait; crumble: delay (16); laser: mode, sweep, pause, beams, aim y, turn, on, off;
        // barrel: health, 1 gone after blowing up, power, 1 pushes the hero away, dropped actor and its words 1 and 0
        // (19-21); lift: linked actor.
        {"zone", 3, 0, 3, -1, 0, 0, 0, new int[]{0, 0, 6, 12, 1, 1, -1, -1, -1, -1}},
        {"scene", 2, 0, 3, -1, 0, 0, 12, new int[]{0}},
        {"platform", 21, 32, 20, 20, 8, 0, 0, new int[]{1, 1, 64, 3, 20}},
        {"crumble", 22, 0, 21, 20, 8, 0, 0, new int[]{0, 10, 0}},
        {"spring", 23, 32, 22, 20, 8, 0, 0, new int[]{}},
        {"laser", 24, 0, 23, 20, 8, 0, 1, new int[]{0, 40, 10, 3, 100, 3, 20, 20}},
        {"bar", 25, 0, 31, 20, 8, 0, 0, new int[]{}},
        {"barrel", 26, 9, 24, 30, 8, 0, 0, new int[]{20, 1, 0, 1, -1, 0, 0}},
        {"crate", 26, 24, 24, 30, 8, 0, 1, new int[]{1, 0, 0, 0, -1, 0, 0}},
        {"lift", 29, 32, 25, 20, 8, 0, 0, new int[]{-1}},
        {"weight", 4, 0, 26, 25, 8, 0, 0, new int[]{}},
        {"hatch", 30, 32, 27, 20, 8, 0, 0, new int[]{}},
        {"hook", 31, 0, 28, 20, 8, 0, 0, new int[]{}},
        {"rope", 32, 0, 29, 20, 8, 0, 0, new int[]{1}},
        {"cursor", 33, 0, 30, 90, 10, 0, 0, new int[]{}},
    };

    static int typeIndex(String name) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i][0].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no actor type " + name);
    }

    // class.bin: the types, then the patrol paths {motion, repeats, action} and the motions (x, y steps).
    static void writeClasses() throws IOException {
        Out out = new Out();
        out.writeShort(TYPES.length);
        for (Object[] type : TYPES) {
            // Only words 1-4 of a type go here (class id, flags, animation, layer). The name
            // serves typeIndex, and words 5-8 are copied into each actor by readLevel.
            for (int i = 1; i <= 4; i++) {
                out.writeShort((Integer) type[i]);
            }
        }
        // Path 0: walk 40 ticks to the left.
        int[][][] paths = {{{0, 40, 4}}};
        out.writeShort(paths.length);
        for (int[][] path : paths) {
            out.writeShort(path.length);
            for (int[] row : path) {
                out.shorts(row);
            }
        }
        // A path step skips a motion's first pair.
        int[][] motions = {{0, 0, -2, 0}};
        out.writeShort(motions.length);
        for (int[] motion : motions) {
            out.writeShort(motion.length);
            out.shorts(motion);
        }
        write("class.bin", out.bytes());
    }

    // header.bin: animation and sprite module counts, the public (emote) animations, the speaker animation.
    static void writeHeader() throws IOException {
        Out out = new Out();
        out.writeShort(ANIMATION_COUNT);
        out.writeShort(modules.size());
        // The same emote animation is written four times.
        for (int i = 0; i < 4; i++) {
            out.writeShort(EMOTES);
        }
        out.writeShort(PORTRAITS);
        write("header.bin", out.bytes());
    }

    // ---------------------------------------------------------------- levels

    static class Level {
        int number;
        int flags;
        List<String> rows = new ArrayList<>();
        List<int[]> actors = new ArrayList<>();
        /**
         * Actors and scripts share this map, so a script named like an actor replaces it for every
         * @ lookup. All lookups run after the whole file has been read, so names may be used
         * before their line.
         */
        Map<String, Integer> names = new HashMap<>();
        /**
         * A TreeSet gives the ids in ascending order, each once, whatever order they were added
         * in.
         */
        TreeSet<Integer> animations = new TreeSet<>();
        List<List<String>> scripts = new ArrayList<>();
        List<String[]> stageLines = new ArrayList<>();
    }

    // A level file: "flags N", the map rows between "map" and "end", then the actors:
    // "actor name type x y [key=value ...]" with keys flags, state, action, script, box=x1,y1,x2,y2
    // and wNN for a class word; "@name" is that actor's (or script's) number. A script is
    // "script name", its lines ("if condition args" or "command args"), then "endscript".
    static Level readLevel(int number) throws IOException {
        Level level = new Level();
        level.number = number;
        List<String> lines = Files.readAllLines(Paths.get(IN + "level" + number + ".txt"), StandardCharsets.UTF_8);
        List<String[]> actorLines = new ArrayList<>();
        boolean inMap = false;
        List<String> script = null;
        for (String line : lines) {
            // Inside a script every line goes in trimmed until "endscript", even "map" or "actor"
            // lines; blank and '#' lines are dropped.
            if (script != null) {
                if (line.trim().equals("endscript")) {
                    script = null;
                } else if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    script.add(line.trim());
                }
                continue;
            }
            String[] words = line.trim().split("\\s+");
            // Inside the map every line is a row as it stands, blank or '#' lines too, and only a
            // line that is exactly "end", with no spaces, closes it.
            if (!inMap && (line.startsWith("#") || line.trim().isEmpty())) {
                continue;
            } else if (inMap) {
                if (line.equals("end")) {
                    inMap = false;
                } else {
                    level.rows.add(line);
                }
            } else if (words[0].equals("map")) {
                inMap = true;
            } else if (words[0].equals("flags")) {
                level.flags = Integer.parseInt(words[1]);
            } else if (words[0].equals("actor")) {
                // An actor's number is its place among the actor lines only.
                level.names.put(words[1], actorLines.size());
                actorLines.add(words);
            } else if (words[0].equals("script")) {
                level.names.put(words[1], level.scripts.size());
                level.scripts.add(script = new ArrayList<>());
            } else if (words[0].equals("stage") || words[0].equals("key")) {
                // Kept in file order; writeStages files each key line under the last stage line
                // before it.
                level.stageLines.add(words);
            }
        }
        for (String[] words : actorLines) {
            Object[] type = TYPES[typeIndex(words[2])];
            int[] params = (int[]) type[8];
            // 15 fixed words, then the type's class words from word 15.
            int[] data = new int[15 + params.length];
            int x = Integer.parseInt(words[3]);
            int y = Integer.parseInt(words[4]);
            data[0] = typeIndex(words[2]);
            data[2] = (Integer) type[5];
            data[3] = (Integer) type[6];
            // Word 5 is the script: -1 means none unless script= is given.
            data[5] = -1;
            data[7] = (Integer) type[7];
            data[8] = x;
            data[9] = y;
            // The default box is 48 wide and 56 tall around the position: x 100, y 300 gives 76,
            // 252, 124, 308.
            int[] box = {x - 24, y - 48, x + 24, y + 8};
            System.arraycopy(box, 0, data, 10, 4);
            System.arraycopy(params, 0, data, 15, params.length);
            for (int i = 5; i < words.length; i++) {
                // Each option is key=values; an option without '=' makes substring throw.
                String key = words[i].substring(0, words[i].indexOf('='));
                String[] values = words[i].substring(key.length() + 1).split(",");
                // Named keys go to their words. Any other key is one letter and a word number, so
                // "w20=5,6" sets words 20 and 21.
                int word = key.equals("flags") ? 2 : key.equals("state") ? 3 : key.equals("script") ? 5
                    : key.equals("action") ? 7 : key.equals("box") ? 10 : Integer.parseInt(key.substring(1));
                // Writing past the class words grows the data; the words in between stay 0.
                if (word + values.length > data.length) {
                    data = java.util.Arrays.copyOf(data, word + values.length);
                }
                for (int v = 0; v < values.length; v++) {
                    data[word + v] = values[v].startsWith("@") ? level.names.get(values[v].substring(1)) : Integer.parseInt(values[v]);
                }
            }
            level.actors.add(data);
            // Each type's animation is loaded for the level.
            level.animations.add((Integer) type[3]);
        }
        // The hero's weapons, the bullets and effects, and the props are in every level.
        level.animations.add(HERO_RIFLE);
        level.animations.add(HERO_SHOTGUN);
        level.animations.add(EFFECTS);
        level.animations.add(PROPS);
        level.animations.add(EMOTES);
        level.animations.add(PORTRAITS);
        return level;
    }

    // level.bin: a table of the levels' parts, then each: feature flags, the actors' data words, the stages.
    static void writeLevels(List<Level> levels) throws IOException {
        List<byte[]> parts = new ArrayList<>();
        for (Level level : levels) {
            Out out = new Out();
            // The flags take one byte, so only the low 8 bits are kept.
            out.writeByte(level.flags);
            out.writeShort(level.actors.size());
            for (int[] data : level.actors) {
                // All the lengths come first, then all the data, so each actor's words are found
                // by summing the lengths before it.
                out.writeShort(data.length);
            }
            for (int[] data : level.actors) {
                out.shorts(data);
            }
            writeStages(out, level);
            parts.add(out.bytes());
        }
        write("level.bin", table(parts, true));
    }

    // The stages (cut-scenes): "stage LENGTH" (in steps: a frame each, three in slow motion), then its keyframes
    // "key ACTOR TIME ACTION X Y [FLAGS]" (flags: 1 faces left, 2 hidden, 4 off at its time, 8 leaves the
    // stage), each actor's in time order. Written: length, actor count, the actors, then each actor's
    // keyframes of 9 bytes: time (2), action, spare, x (2), y (2), flags.
    static void writeStages(Out out, Level level) throws IOException {
        List<Map<Integer, Out>> stages = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        for (String[] words : level.stageLines) {
            if (words[0].equals("stage")) {
                // A LinkedHashMap keeps the actors in order of first appearance, so the actor list
                // and the keyframe blocks written below line up.
                stages.add(new java.util.LinkedHashMap<>());
                lengths.add(Integer.parseInt(words[1]));
                continue;
            }
            // A key line before any stage line makes get(-1) throw.
            Out keys = stages.get(stages.size() - 1).computeIfAbsent(level.names.get(words[1]), k -> new Out());
            keys.writeShort(Integer.parseInt(words[2]));
            keys.writeByte(Integer.parseInt(words[3]));
            keys.writeByte(0);
            keys.writeShort(Integer.parseInt(words[4]));
            keys.writeShort(Integer.parseInt(words[5]));
            // The flags are optional and default to 0.
            keys.writeByte(words.length > 6 ? Integer.parseInt(words[6]) : 0);
        }
        out.writeShort(stages.size());
        for (int i = 0; i < stages.size(); i++) {
            out.writeShort(lengths.get(i));
            out.writeShort(stages.get(i).size());
            for (int actor : stages.get(i).keySet()) {
                out.writeShort(actor);
            }
            for (Out keys : stages.get(i).values()) {
                // size() counts bytes, not keyframes: 3 keyframes give 27.
                out.writeShort(keys.size());
                out.write(keys.bytes());
            }
        }
    }

    // A count (short), the offsets of the parts (int, one more than the count), then the parts.
    static byte[] table(List<byte[]> parts, boolean shortCount) throws IOException {
        Out out = new Out();
        if (shortCount) {
            out.writeShort(parts.size());
        } else {
            // A byte count keeps only the low 8 bits, so such a table holds at most 255 parts.
            out.writeByte(parts.size());
        }
        // Offsets count from the first part, and the extra last offset is the total. Part i is
        // therefore offset[i+1] - offset[i] bytes long: parts of 10 and 6 bytes give 0, 10, 16.
        int offset = 0;
        for (byte[] part : parts) {
            out.writeInt(offset);
            offset += part.length;
        }
        out.writeInt(offset);
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.bytes();
    }

    // ---------------------------------------------------------------- maps

    // Tiles of the map picture "tiles": ground, platform, ladder, window, brick, death zone.
    static final String TILE_CHARS = "#=HwbX";
    // Collision values as the map file stores them (the game remaps them on loading).
    static int collision(char c) {
        // The map's 'x' and 'L' have no tiles of their own: writeMaps draws them as 'X' and '#',
        // and only their collision sets them apart. 'X', 'w', 'b', '.' and any other character
        // give 0.
        switch (c) {
            case '#': return 12;
            case '=': return 14;
            case 'H': return 3;
            case 'x': return 13;
            case 'L': return 1;
            default: return 0;
        }
    }

    // map.bin, in the layout GameMap.load reads: the number of tile modules, an (empty) table,
    // the levels' layers, then for each drawn layer its tile tables, then the tile modules.
    static void writeMaps(List<Level> levels) throws IOException {
        Out out = new Out();
        out.writeShort(1);
        out.writeByte(0);
        out.writeInt(0);
        List<byte[]> parts = new ArrayList<>();
        for (Level level : levels) {
            // The first row sets the width: a shorter later row makes charAt throw, and the extra
            // characters of a longer row are dropped.
            int width = level.rows.get(0).length();
            int height = level.rows.size();
            Out part = new Out();
            part.writeShort(width);
            part.writeShort(height);
            // 16 by 16, the same as the tile frames drawn below.
            part.writeByte(16);
            part.writeByte(16);
            part.writeByte(0);
            part.writeByte(0);
            byte[] back = new byte[width * height];
            byte[] front = new byte[width * height];
            byte[] tiles = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    char c = level.rows.get(y).charAt(x);
                    int i = y * width + x;
                    boolean scenery = c == 'w' || c == 'b';
                    // Windows and bricks go to the back layer and everything but '.' to the front.
                    // -1 (0xFF) is an empty cell, and so is any character found nowhere in
                    // TILE_CHARS.
                    back[i] = (byte) (scenery ? TILE_CHARS.indexOf(c) : -1);
                    front[i] = (byte) (!scenery && c != '.' ? TILE_CHARS.indexOf(c == 'x' ? 'X' : c == 'L' ? '#' : c) : -1);
                    tiles[i] = (byte) collision(c);
                }
            }
            part.write(back);
            part.write(front);
            part.write(tiles);
            parts.add(part.bytes());
        }
        // A byte count, so at most 255 levels.
        out.write(table(parts, false));
        // The same tile table serves both layers: cell value -> {tile, transform}, tile -> {module, frame}.
        for (int layer = 0; layer < 2; layer++) {
            Out part = new Out();
            part.writeByte(1);
            part.writeShort(0);
            part.writeShort(0);
            part.writeByte(TILE_CHARS.length());
            // Cell value t maps to tile t untransformed, and tile t to frame t of module 0, so a
            // cell's value is its place in TILE_CHARS.
            for (int t = 0; t < TILE_CHARS.length(); t++) {
                part.writeByte(t);
                part.writeByte(0);
            }
            part.writeByte(TILE_CHARS.length());
            for (int t = 0; t < TILE_CHARS.length(); t++) {
                part.writeByte(0);
                part.writeByte(t);
            }
            out.write(table(java.util.Collections.singletonList(part.bytes()), false));
        }
        // Six 16 by 16 frames side by side make a 96 by 16 picture.
        int[][] frames = new int[TILE_CHARS.length()][];
        for (int t = 0; t < frames.length; t++) {
            frames[t] = new int[]{16, 16};
        }
        // tiles is drawn here but not added to modules; its record goes straight into map.bin.
        placeholder("tiles", frames, true);
        byte[] record = moduleRecord("tiles", frames);
        // An int 0, then the record's length and the record.
        out.writeInt(0);
        out.writeInt(record.length);
        out.write(record);
        write("map.bin", out.bytes());
    }

    // ---------------------------------------------------------------- animations

    static final int HERO = 0, SOLDIER = 1, ITEMS = 2, MARKER = 3, EFFECTS = 4, PROPS = 5,
        EMOTES = 6, PORTRAITS = 7, HERO_SHOTGUN = 10, HERO_RIFLE = 11, ANIMATION_COUNT = 32;

    // A sprite module: a picture cut into frames.
    static List<Object[]> modules = new ArrayList<>();
    /**
     * Indexed by animation id; an id with no anim becomes an empty record.
     */
    static Anim[] anims = new Anim[ANIMATION_COUNT];

    static class Step {
        int shape, duration, hit;
        int[] attack;
    }

    static class Action {
        List<Step> steps = new ArrayList<>();
        int[] motion = {0, 0, 0, 0};
    }

    // One animation drawn with one module: its shapes (module frames, each drawn standing on the
    // actor's position and colliding over its whole size), its actions, and the shape of unnamed actions.
    static class Anim {
        String module;
        boolean visible = true;
        List<int[]> shapes = new ArrayList<>();
        Map<Integer, Action> actions = new HashMap<>();
        /**
         * One more than the highest action number; action numbers with no action get an idle step.
         */
        int actionCount;

        Anim shape(int width, int height) {
            return shape(width, height, 0);
        }

        // A shape that reaches below the position by the given pixels (a flyer held by its middle).
        Anim shape(int width, int height, int below) {
            shapes.add(new int[]{width, height, below});
            return this;
        }

        // Steps: shape, duration [, attack box x1 y1 x2 y2 and hit word]; motion: velocity and acceleration.
        Anim action(int number, int[] motion, int[]... steps) {
            Action action = new Action();
            if (motion != null) {
                action.motion = motion;
            }
            for (int[] s : steps) {
                Step step = new Step();
                step.shape = s[0];
                step.duration = s[1];
                if (s.length > 2) {
                    // A step with more than 2 values needs all 7: the four box numbers and the hit
                    // word.
                    step.attack = new int[]{s[2], s[3], s[4], s[5]};
                    step.hit = s[6];
                }
                action.steps.add(step);
            }
            actions.put(number, action);
            // action() can raise actionCount above what anim() set, never lower it.
            actionCount = Math.max(actionCount, number + 1);
            return this;
        }
    }

    static Anim anim(int id, String module, int actions) {
        Anim anim = new Anim();
        anim.module = module;
        anim.actionCount = actions;
        anims[id] = anim;
        return anim;
    }

    static int[] move(int vx, int vy, int ax, int ay) {
        return new int[]{vx, vy, ax, ay};
    }

    static int[] s(int... values) {
        return values;
    }

    // Hit word: the victim's reaction action, frames it is held, push and power (damage, or the effect fired).
    static int hit(int action, int hold, int push, int power) {
        // Action, hold and push take four bits each, and power starts at bit 12. The record keeps
        // 16 bits, so power is 0-15, and any field above 15 spills into the next. hit(11, 2, 4, 5)
        // = 11 + 32 + 1024 + 20480 = 21547.
        return action | hold << 4 | push << 8 | power << 12;
    }

    static void defineAnimations() {
        for (int[] weapon : new int[][]{{HERO, 0}, {HERO_SHOTGUN, 2}, {HERO_RIFLE, 1}}) {
            hero(weapon[0], weapon[1]);
        }
        // Soldier: 0 hurt, 4 walk, 5 melee, 6 run, 7, 8 and 11 shoot, 19 fall, 23 death.
        anim(SOLDIER, "soldier", 24).shape(14, 30).shape(14, 24).shape(30, 10)
            .action(0, null, s(0, 3), s(0, 3))
            .action(4, move(1, 0, 0, 0), s(0, 4), s(0, 4))
            .action(5, null, s(0, 3), s(0, 2, 6, -24, 20, -14, hit(11, 2, 4, 5)), s(0, 3))
            .action(6, move(2, 0, 0, 0), s(0, 3), s(0, 3))
            .action(7, null, s(0, 6), s(0, 1, 14, -21, 16, -20, 0), s(0, 6))
            .action(8, null, s(1, 6), s(1, 1, 14, -15, 16, -14, 0), s(1, 6))
            .action(11, null, s(0, 4), s(0, 1, 14, -21, 16, -20, 0), s(0, 4), s(0, 1, 14, -21, 16, -20, 0), s(0, 4))
            .action(19, move(0, 0, 0, 1), s(0, 4))
            .action(23, null, s(2, 6), s(2, 6));
        anim(ITEMS, "items", 24).shape(12, 12).shape(16, 10).shape(12, 10).shape(6, 6)
            .action(1, null, s(1, 4)).action(4, null, s(1, 4)).action(16, null, s(2, 4))
            .action(10, null, s(0, 4)).action(11, null, s(3, 4)).action(13, null, s(0, 4)).action(14, null, s(3, 4))
            .action(17, null, s(3, 4)).action(19, null, s(0, 4)).action(20, null, s(3, 4))
            .action(22, null, s(0, 4)).action(23, null, s(3, 4));
        Anim marker = anim(MARKER, "marker", 14).shape(0, 0);
        // An invisible animation gets no module and no picture.
        marker.visible = false;
        // Effects: 0 pistol bullet, 1 spark, 2 rifle bullet, 3 pellet, 4 grenade, 5 explosion, 6 enemy bullet.
        anim(EFFECTS, "effects", 7).shape(6, 3).shape(8, 8).shape(8, 3).shape(4, 4).shape(6, 6).shape(28, 28).shape(5, 5)
            .action(0, null, s(0, 2)).action(1, null, s(1, 1), s(1, 1)).action(2, null, s(2, 2))
            .action(3, null, s(3, 2)).action(4, null, s(4, 2)).action(5, null, s(5, 2), s(5, 2), s(5, 2))
            .action(6, null, s(6, 2));
        // Emotes shown over a speaker (a dialog sign {pN} shows emote N-1), and the speakers' portraits.
        anim(EMOTES, "emotes", 4).shape(10, 10).shape(12, 8)
            .action(0, null, s(0, 6), s(1, 6)).action(1, null, s(1, 6), s(0, 6))
            .action(2, null, s(0, 4), s(0, 4)).action(3, null, s(1, 12));
        anim(PORTRAITS, "portraits", 3).shape(40, 40).shape(36, 40).shape(40, 36)
            .action(0, null, s(0, 8)).action(1, null, s(1, 8)).action(2, null, s(2, 8));
        // Props: 76 a cartridge case flying, 77 lying.
        anim(PROPS, "props", 78).shape(2, 2).shape(3, 2)
            .action(76, null, s(0, 2)).action(77, null, s(1, 10));
        enemies();
        levelObjects();
    }

    static final int BOSS = 12, TRAP = 13, DRONE = 14, STRIKE = 15, ROLLER = 16, GRENADE = 17;

    // Level 2's enemies. A hit step's hit word (non-zero) marks it; shots fire pattern 16 + power.
    static void enemies() {
        // fire is 1: non-zero, so its step counts as a hit step, with power 0.
        int fire = hit(1, 0, 0, 0);
        // Boss: 0 at start, 1-4 in turn (1-3 fire), 5 death (explosions).
        anim(BOSS, "boss", 6).shape(40, 56).shape(40, 44)
            .action(0, null, s(0, 8), s(0, 8))
            .action(1, null, s(0, 4), s(0, 2, 20, -44, 22, -42, fire), s(0, 4))
            .action(2, null, s(1, 4), s(1, 2, 20, -20, 22, -18, fire), s(1, 4))
            .action(3, null, s(0, 3), s(0, 2, 20, -30, 22, -28, fire), s(0, 2, 20, -30, 22, -28, fire), s(0, 3))
            .action(4, null, s(0, 6), s(1, 6))
            .action(5, null, s(1, 3), s(1, 3, -20, -40, 20, 0, hit(0, 0, 0, 5)), s(1, 3, -20, -40, 10, -10, hit(0, 0, 0, 5)), s(1, 3));
        // Trap: 0 armed, 1 spikes up (hurts on its hit step).
        anim(TRAP, "trap", 2).shape(32, 4).shape(32, 16)
            .action(0, null, s(0, 8))
            .action(1, null, s(0, 1), s(1, 3, -16, -16, 16, 0, fire), s(1, 3), s(0, 4));
        // Drone: 0 hover, 1 fly, 4 strike, 5 fly back, 6 hurt and death.
        anim(DRONE, "drone", 7).shape(24, 16, 12).shape(24, 20, 14)
            .action(0, null, s(0, 3), s(1, 3))
            .action(1, null, s(0, 2), s(1, 2))
            .action(4, null, s(0, 1), s(1, 2, 0, -14, 34, 2, hit(11, 2, 3, 8)), s(0, 3))
            .action(5, null, s(0, 2), s(1, 2))
            .action(6, null, s(1, 3), s(0, 3), s(1, 3));
        // Air strike: 0 the mark, 1 the missile, 2 the blast.
        anim(STRIKE, "strike", 3).shape(16, 3).shape(6, 12).shape(40, 30)
            .action(0, null, s(0, 2))
            .action(1, null, s(1, 4))
            .action(2, null, s(2, 1), s(2, 2, -20, -30, 20, 0, hit(11, 3, 4, 12)), s(2, 3));
        anim(ROLLER, "roller", 1).shape(16, 16)
            .action(0, move(2, 0, 0, 0), s(0, 4));
        // Grenade: 0 thrown (bounces), 1 blast.
        anim(GRENADE, "grenade", 2).shape(6, 6).shape(36, 30)
            .action(0, move(3, -6, 0, 1), s(0, 2), s(0, 2))
            .action(1, null, s(1, 1), s(1, 2, -18, -30, 18, 0, hit(11, 2, 4, 15)), s(1, 3));
    }

    // The level objects' animations (20-31), by the actions their classes set.
    static void levelObjects() {
        anim(20, "platform", 1).shape(48, 8).action(0, null, s(0, 4));
        // Crumbling platform: 0 still, 1 shaking, 2 falling.
        anim(21, "crumble", 3).shape(48, 15).shape(46, 14)
            .action(0, null, s(0, 4)).action(1, null, s(1, 2), s(0, 2)).action(2, move(0, 0, 0, 1), s(1, 4));
        anim(22, "spring", 2).shape(16, 8).shape(16, 14)
            .action(0, null, s(0, 4)).action(1, null, s(1, 2), s(1, 2), s(0, 2));
        // Laser emitter: 1 on, 2 warming up, 3 firing; a beam burns by its frame's power.
        int burn = hit(11, 0, 0, 10);
        anim(23, "emitter", 4).shape(10, 10)
            .action(1, null, s(0, 4, 0, 0, 0, 0, burn)).action(2, null, s(0, 2), s(0, 2)).action(3, null, s(0, 4, 0, 0, 0, 0, burn));
        // Barrel (0 still, 2 hit, 4 blowing up: the blast hurts and fires the explosion) and crate (1).
        int[] blast = {-20, -34, 20, 0, hit(11, 2, 4, 5)};
        anim(24, "barrel", 5).shape(18, 28).shape(24, 24).shape(28, 28)
            .action(0, null, s(0, 4)).action(1, null, s(1, 4)).action(2, null, s(0, 2), s(2, 1), s(0, 2))
            .action(4, null, s(2, 2), s(2, 2, blast[0], blast[1], blast[2], blast[3], blast[4]), s(2, 4));
        // Lift: 0 waiting, 1 to 4 its run; the linked actor sits on the box above it.
        Anim lift = anim(25, "lift", 5).shape(32, 8).shape(32, 6);
        for (int a = 0; a < 5; a++) {
            // Actions 2 and 3 use the thinner shape, and action 2 lasts 8 ticks.
            int shape = a == 2 || a == 3 ? 1 : 0;
            lift.action(a, null, s(shape, a == 2 ? 8 : 4, -4, -44, 4, -40, 0));
        }
        anim(26, "weight", 1).shape(12, 12).action(0, null, s(0, 4));
        // Hatch: even actions closed, odd ones opening.
        Anim hatch = anim(27, "hatch", 8).shape(32, 16).shape(32, 4);
        for (int a = 0; a < 8; a += 2) {
            hatch.action(a, null, s(0, 4)).action(a + 1, null, s(1, 6), s(1, 6));
        }
        anim(28, "pole", 1).shape(4, 64).action(0, null, s(0, 4));
        anim(29, "rope", 1).shape(2, 8).action(0, null, s(0, 4));
        anim(30, "cursor", 1).shape(10, 10).action(0, null, s(0, 4));
        anim(31, "bar", 1).shape(80, 36).action(0, null, s(0, 4));
    }

    // The hero's moves with the level objects (Actions rows 14-26).
    static void heroMoves(Anim hero) {
        int[] kick = {6, -26, 20, -12, hit(0, 1, 2, 5)};
        // Letting go of a bar, ledge or rope (the drop of row 6) falls.
        hero.action(14, move(0, 2, 0, 1), s(2, 3))
            .action(34, null, s(4, 6))
            .action(51, move(2, 0, 0, 0), s(2, 4), s(0, 4))
            .action(52, move(-2, 0, 0, 0), s(0, 4), s(2, 4))
            .action(53, move(0, 1, 0, 0), s(4, 4), s(4, 4))
            .action(54, move(0, 3, 0, 0), s(4, 4))
            .action(55, null, s(2, 3))
            .action(56, move(3, -8, 0, 1), s(2, 6))
            .action(57, null, s(4, 6))
            .action(58, move(2, 0, 0, 0), s(4, 3), s(4, 3))
            .action(59, null, s(4, 1), s(4, 2, kick[0], kick[1], kick[2], kick[3], kick[4]), s(4, 2))
            .action(60, null, s(4, 4))
            .action(61, null, s(0, 4))
            .action(62, move(-2, 0, 0, 0), s(0, 3), s(2, 3))
            .action(63, move(2, 0, 0, 0), s(0, 3), s(2, 3))
            .action(64, null, s(1, 4))
            .action(65, null, s(1, 4))
            .action(66, null, s(0, 4))
            .action(67, null, s(0, 4))
            .action(68, null, s(0, 4))
            .action(69, null, s(1, 6), s(1, 6))
            .action(70, null, s(1, 3), s(0, 3))
            .action(71, null, s(2, 4), s(0, 4))
            .action(72, null, s(4, 2), s(0, 2))
            .action(73, null, s(0, 3), s(4, 3))
            .action(74, move(1, 0, 0, 0), s(4, 4), s(0, 4))
            .action(75, null, s(4, 1), s(4, 2, kick[0], kick[1], kick[2], kick[3], kick[4]), s(4, 2))
            .action(76, move(0, 4, 0, 0), s(4, 4))
            .action(77, null, s(4, 4))
            .action(78, null, s(4, 4))
            .action(79, null, s(4, 3))
            .action(80, null, s(4, 6))
            .action(81, move(0, -2, 0, 0), s(4, 3), s(0, 3))
            .action(82, move(0, 3, 0, 0), s(4, 3))
            .action(83, null, s(4, 6))
            .action(84, null, s(4, 3), s(2, 3))
            .action(85, null, s(4, 3), s(2, 3))
            .action(86, null, s(4, 3), s(0, 3))
            .action(87, null, s(4, 3), s(0, 3));
    }

    // The hero with one weapon; shot frames fire the effect pattern of that weapon. An action's first
    // frame is seen by the game a tick after it is set, so a first frame that fires lasts two ticks.
    static void hero(int id, int bullet) {
        int[] shot = {16, -23, 18, -22, hit(0, 0, 0, bullet)};
        int[] grenade = {8, -30, 10, -28, hit(0, 0, 0, 3)};
        int[] kick = {6, -26, 20, -12, hit(0, 1, 2, 5)};
        // 90 actions cover the highest number used here, 89; heroMoves' numbers, up to 87, fit
        // inside.
        Anim hero = anim(id, id == HERO ? "hero" : id == HERO_RIFLE ? "hero_rifle" : "hero_shotgun", 90)
            .shape(14, 32).shape(16, 22).shape(14, 28).shape(30, 10).shape(14, 34)
            .action(0, null, s(0, 6), s(0, 6))
            .action(1, null, s(1, 3), s(0, 3))
            .action(2, null, s(0, 6))
            .action(3, move(3, 0, 0, 0), s(0, 3), s(2, 3))
            .action(4, move(3, 0, 0, 0), s(0, 3), s(2, 3))
            .action(5, move(3, 0, 0, 0), s(0, 3), s(2, 3))
            .action(6, move(3, 0, 0, 0), s(2, 3))
            .action(7, move(4, 0, 0, 0), s(2, 3), s(0, 3))
            .action(8, move(3, 0, 0, 0), s(1, 1), s(1, 2, kick[0], kick[1], kick[2], kick[3], kick[4]), s(1, 3))
            .action(9, null, s(1, 6))
            .action(10, null, s(0, 4), s(1, 4), s(3, 12))
            .action(11, null, s(0, 4))
            .action(12, move(0, -12, 0, 1), s(2, 2))
            .action(13, move(0, -12, 0, 1), s(2, 3))
            .action(14, null, s(2, 3))
            .action(15, move(0, -6, 0, 1), s(2, 3))
            .action(16, null, s(2, 3))
            .action(17, null, s(2, 3))
            .action(18, move(0, 0, 0, 1), s(2, 3))
            .action(19, null, s(2, 2, grenade[0], grenade[1], grenade[2], grenade[3], grenade[4]), s(2, 3))
            .action(20, null, s(1, 2), s(0, 2))
            .action(21, null, s(0, 1), s(1, 2))
            .action(22, move(1, 0, 0, 0), s(1, 4))
            .action(23, null, s(1, 4))
            .action(24, null, s(1, 2, shot[0], shot[1] + 10, shot[2], shot[3] + 10, shot[4]), s(1, 3))
            .action(25, move(3, 0, 0, 0), s(1, 3), s(1, 3))
            .action(26, null, s(1, 3))
            .action(27, null, s(1, 2, grenade[0], grenade[1] + 10, grenade[2], grenade[3] + 10, grenade[4]), s(1, 3))
            .action(28, null, s(1, 2))
            .action(29, null, s(1, 4))
            .action(35, null, s(0, 1), s(0, 2, kick[0], kick[1], kick[2], kick[3], kick[4]), s(0, 3))
            .action(36, null, s(0, 1), s(0, 2, kick[0], kick[1], kick[2], kick[3], kick[4]), s(0, 3))
            .action(37, null, s(0, 2, shot[0], shot[1], shot[2], shot[3], shot[4]), s(0, 3))
            .action(38, null, s(0, 2, shot[0], shot[1], shot[2], shot[3], shot[4]), s(0, 3))
            .action(88, null, s(0, 2), s(0, 1, grenade[0], grenade[1], grenade[2], grenade[3], grenade[4]), s(0, 3))
            .action(89, null, s(0, 2), s(1, 2), s(0, 2));
        heroMoves(hero);
    }

    /**
     * A name already listed reuses the first module and its frames; a later anim with other shapes
     * under the same name is neither redrawn nor given its own frames.
     */
    static int moduleIndex(String name, int[][] frames) throws IOException {
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i)[0].equals(name)) {
                return i;
            }
        }
        modules.add(new Object[]{name, frames});
        placeholder(name, frames, false);
        return modules.size() - 1;
    }

    // A sprite module record: picture name, then each frame's x, y, width, height in the picture.
    static byte[] moduleRecord(String name, int[][] frames) throws IOException {
        Out out = new Out();
        out.writeUTF(name);
        out.writeShort(frames.length);
        int x = 0;
        for (int[] f : frames) {
            // Frames lie side by side from x 0, as placeholder draws them.
            out.shorts(new int[]{x, 0, f[0], f[1]});
            x += f[0];
        }
        return out.bytes();
    }

    // One animation record, in the layout ActorData reads.
    static byte[] animationRecord(Anim anim) throws IOException {
        int[][] shapeFrames = anim.shapes.toArray(new int[0][]);
        // Invisible animations get module -1 and draw nothing.
        int module = anim.visible ? moduleIndex(anim.module, shapeFrames) : -1;
        // Frames: one for each shape and attack box used.
        List<String> frameKeys = new ArrayList<>();
        List<int[]> attackBoxes = new ArrayList<>();
        // Box 0 is the empty box used by steps without an attack.
        attackBoxes.add(new int[4]);
        List<Integer> frameShapes = new ArrayList<>();
        List<Integer> frameAttacks = new ArrayList<>();
        Out seq = new Out();
        int words = 0;
        Out lengths = new Out();
        Out motions = new Out();
        Step idle = new Step();
        idle.duration = 4;
        for (int a = 0; a < anim.actionCount; a++) {
            Action action = anim.actions.get(a);
            List<Step> steps = action != null ? action.steps : java.util.Collections.singletonList(idle);
            lengths.writeShort(steps.size());
            for (Step step : steps) {
                int box = 0;
                if (step.attack != null) {
                    box = attackBoxes.size();
                    // The search starts at 1, so an attack of four zeros (the emitter's burn) gets
                    // a box of its own, not box 0.
                    for (int b = 1; b < attackBoxes.size(); b++) {
                        if (java.util.Arrays.equals(attackBoxes.get(b), step.attack)) {
                            box = b;
                        }
                    }
                    if (box == attackBoxes.size()) {
                        attackBoxes.add(step.attack);
                    }
                }
                // A frame is a distinct pair of shape and box, numbered in the order first used.
                String key = step.shape + "/" + box;
                if (!frameKeys.contains(key)) {
                    frameKeys.add(key);
                    frameShapes.add(step.shape);
                    frameAttacks.add(box);
                }
                // The frame number takes bits 0-9 and the duration starts at bit 10: frame 3 for 6
                // ticks writes 3 + 6144 = 6147. Durations above 63 lose bits in the 16-bit short.
                seq.writeShort(frameKeys.indexOf(key) | step.duration << 10);
                seq.writeShort(step.hit);
                // Two words for each step: the frame word and the hit word.
                words += 2;
            }
            // Five bytes for each action: velocity and acceleration as signed bytes (-128 to 127),
            // then 0. Undefined actions write zeros.
            int[] motion = action != null ? action.motion : new int[4];
            for (int m : motion) {
                motions.writeByte(m);
            }
            motions.writeByte(0);
        }
        Out out = new Out();
        out.writeShort(anim.actionCount);
        out.write(lengths.bytes());
        out.writeShort(words);
        out.write(seq.bytes());
        out.writeShort(frameKeys.size());
        for (int f = 0; f < frameKeys.size(); f++) {
            out.writeByte(anim.visible ? 1 : 0);
        }
        out.writeShort(anim.visible ? frameKeys.size() : 0);
        if (anim.visible) {
            for (int f = 0; f < frameKeys.size(); f++) {
                int[] shape = shapeFrames[frameShapes.get(f)];
                // The shape number starts at bit 18, then come the x offset -width/2 and the y
                // offset below - height, each in 9 bits of two's complement (-256 to 255). Shape
                // 0, 14 by 32, gives 505 << 9 | 480 = 259040.
                out.writeInt(frameShapes.get(f) << 18 | (-shape[0] / 2 & 511) << 9 | (shape[2] - shape[1] & 511));
            }
        }
        for (int f = 0; f < frameKeys.size(); f++) {
            out.writeByte(frameShapes.get(f));
            out.writeByte(frameAttacks.get(f));
        }
        out.writeShort(shapeFrames.length);
        for (int[] shape : shapeFrames) {
            // The collision box is: left -width/2, top below - height, right width - width/2,
            // bottom below. 15 by 30 gives -7, -30, 8, 0, still 15 wide.
            out.shorts(new int[]{-shape[0] / 2, shape[2] - shape[1], shape[0] - shape[0] / 2, shape[2]});
        }
        out.writeShort(attackBoxes.size());
        for (int[] box : attackBoxes) {
            out.shorts(box);
        }
        out.write(motions.bytes());
        out.writeByte(anim.visible ? 1 : 0);
        if (anim.visible) {
            out.writeShort(module);
            out.writeByte(0);
        }
        out.writeShort(anim.visible ? shapeFrames.length : 0);
        for (int f = 0; anim.visible && f < shapeFrames.length; f++) {
            // Shape f is drawn with frame f of the picture.
            out.writeInt(f);
        }
        return out.bytes();
    }

    // animation.bin: each level's animation list, the animations (a table of parts), the sprite modules (the same).
    static void writeAnimations(List<Level> levels) throws IOException {
        List<byte[]> records = new ArrayList<>();
        for (Anim anim : anims) {
            // A missing id writes an empty part, so its two offsets are equal.
            records.add(anim == null ? new byte[0] : animationRecord(anim));
        }
        Out out = new Out();
        out.writeShort(levels.size());
        for (Level level : levels) {
            out.writeShort(level.animations.size());
            for (int id : level.animations) {
                // Ascending, from the TreeSet.
                out.writeShort(id);
            }
        }
        out.write(table(records, true));
        List<byte[]> moduleRecords = new ArrayList<>();
        for (Object[] module : modules) {
            moduleRecords.add(moduleRecord((String) module[0], (int[][]) module[1]));
        }
        out.write(table(moduleRecords, true));
        write("animation.bin", out.bytes());
        // Runs after the records, because building them fills modules, whose size header.bin
        // holds.
        writeHeader();
    }

    // ---------------------------------------------------------------- output

    static class Out extends DataOutputStream {
        Out() {
            // DataOutputStream writes big-endian.
            super(new ByteArrayOutputStream());
        }

        void shorts(int[] values) throws IOException {
            for (int v : values) {
                // writeShort keeps the low 16 bits: 65536 is written as 0, with no error.
                writeShort(v);
            }
        }

        byte[] bytes() {
            // A copy of everything written so far.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static void write(String name, byte[] data) throws IOException {
        // Replaces any file of that name; the stream is closed even if writing fails.
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }
}
