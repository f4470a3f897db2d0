/*
 * Loads help and about strings from a resource and draws one of them as wrapped, scrollable text
 * inside a framed box. All state is static: setSize must run before draw to set the box geometry,
 * and draw recomputes scrollMax from the drawn text height on every frame. handleKey and scrollBy
 * then keep scrollOffset between -scrollMax and 0 in 20-pixel steps. loadSwitch separately reads a
 * one-byte setting into switchOn.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Help and about screen showing text from help_about.bin.
 */
public final class HelpScreen {

    public static String[] helps;
    public static String[] aboutStrings;
    public static String resourcePath = "/bin/help_about.bin";
    /**
     * Stays true unless loadSwitch reads the byte '9'.
     */
    public static boolean switchOn = true;
    public static boolean flagOff = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    /**
     * Vertical text shift in pixels: 0 at the top and negative when scrolled down.
     */
    public static int scrollOffset = 0;
    /**
     * Text height minus visible height, set by draw. It is zero or negative when the text fits,
     * which turns scrolling off.
     */
    public static int scrollMax = 0;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    public static final void loadResources() {
        loadStrings();
        loadSwitch();
    }

    public static final void loadStrings() {
        // The resource holds an int count and that many UTF strings for help, then the same layout
        // for about.
        DataInputStream input = new DataInputStream("1".getClass().getResourceAsStream(HelpScreen.resourcePath));
        try {
            HelpScreen.helps = new String[input.readInt()];
            System.out.println(new StringBuffer().append("helps len =").append(HelpScreen.helps.length).toString());
            for (int i = 0; i < HelpScreen.helps.length; i++) {
                HelpScreen.helps[i] = input.readUTF();
                System.out.println(new StringBuffer().append("helps[").append(i).append("]=").append(HelpScreen.helps[i]).toString());
            }
            HelpScreen.aboutStrings = new String[input.readInt()];
            System.out.println(new StringBuffer().append("strAbout len =").append(HelpScreen.aboutStrings.length).toString());
            for (int i = 0; i < HelpScreen.aboutStrings.length; i++) {
                HelpScreen.aboutStrings[i] = input.readUTF();
                System.out.println(new StringBuffer().append("strAbout[").append(i).append("]=").append(HelpScreen.aboutStrings[i]).toString());
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True if either class named by the byte arrays can be loaded, or if the runtime reports
     * exactly 8000000 bytes of total memory.
     */
    public static final boolean matchesRuntimeSignature() {
        boolean matched = false;
        try {
            if (Class.forName(new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112,
                    108, 101, 116})) != null) {
                matched = true;
            }
        } catch (ClassNotFoundException _ex) {
        }
        try {
            if (!matched && Class.forName(new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108,
                    97, 116, 111, 114})) != null) {
                matched = true;
            }
        } catch (ClassNotFoundException _ex) {
        }
        if (!matched && Runtime.getRuntime().totalMemory() == 8000000L) {
            matched = true;
        }
        return matched;
    }

    public static final void loadSwitch() {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));
            // Only the character '9' as the first byte turns the switch off.
            HelpScreen.switchOn = in.readByte() != '9';
        } catch (Exception _ex) {
            // If the read fails, the message is printed and switchOn keeps its current value.
            System.out.println(">>ERROR! \uff01\uff01\uff01\uff01\u5bfc\u5165\u68c0\u6d4b\u6587\u4ef6\u5f02\u5e38\uff01\uff01\uff01\uff01\u68c0\u67e5\u6b64\u6587\u4ef6");
        }
    }

    public static final boolean handleKey(int key) {
        if (key == 0) {
            return false;
        }
        // Clears the canvas's stored key so the same press is not handled twice.
        GameCanvas.lastKeyCode = 0;
        // When scrolling is active, scroll keys are used up here and do not close the screen.
        if (HelpScreen.scrollMax > 0 && HelpScreen.scrollBy(key)) {
            return false;
        }
        // Math.abs makes a key code and its negation act the same. Only code 7 returns true, after
        // resetting the scroll.
        if (Math.abs(key) == 7) {
            HelpScreen.scrollOffset = 0;
            return true;
        }
        return false;
    }

    private static boolean scrollBy(int key) {
        switch (Math.abs(key)) {
            case Canvas.KEY_NUM2:
            case 1:
                // Scrolls up, clamped at 0 so the text cannot move below its top.
                HelpScreen.scrollOffset += 20;
                if (HelpScreen.scrollOffset >= 0) {
                    HelpScreen.scrollOffset = 0;
                }
                return true;

            case Canvas.KEY_NUM8:
            case 2:
                // Scrolls down with a clamp. With scrollMax 50, offset -40 snaps to -50 and offset
                // -20 moves to -40.
                if (-HelpScreen.scrollOffset >= HelpScreen.scrollMax - 20) {
                    HelpScreen.scrollOffset = -HelpScreen.scrollMax;
                } else {
                    HelpScreen.scrollOffset -= 20;
                }
                return true;

        }
        return false;
    }

    public static final void setSize(int width, int height) {
        HelpScreen.screenWidth = width;
        HelpScreen.screenHeight = height;
        HelpScreen.menuX = 10;
        HelpScreen.menuY = 10;
        // A 10-pixel margin on each side, plus 40 extra pixels at the bottom for the label:
        // 240x320 gives a box at 10,10 sized 220x270.
        HelpScreen.menuWidth = HelpScreen.screenWidth - 20;
        HelpScreen.menuHeight = HelpScreen.screenHeight - 50;
    }

    public static final void draw(Graphics g, int page) {
        g.setColor(0);
        g.setClip(0, 0, HelpScreen.screenWidth, HelpScreen.screenHeight);
        g.fillRect(0, 0, HelpScreen.screenWidth, HelpScreen.screenHeight);
        // Page 0 shows the first help string; any other page shows the first about string.
        String text = page == 0 ? HelpScreen.helps[0] : HelpScreen.aboutStrings[0];
        int[] bounds = {HelpScreen.menuX + 5, HelpScreen.menuY + 5, HelpScreen.menuWidth - 10, HelpScreen.menuHeight - 10};
        // The outline is drawn 5 pixels outside bounds, so it traces the menu rectangle itself.
        HelpScreen.drawFrame(g, bounds);
        if (HelpScreen.scrollMax > 0) {
            // drawScrollBar changes bounds in place, moving the top down 15 and shrinking the
            // height by 30. The text area is therefore smaller while the bar is shown.
            HelpScreen.drawScrollBar(g, bounds);
        }
        bounds[2] -= 10;
        bounds[3] -= 10;
        // The height of the wrapped text minus the visible height becomes the new scroll range.
        HelpScreen.scrollMax = HelpScreen.drawWrappedText(g, text, HelpScreen.scrollOffset, bounds, Graphics.HCENTER | Graphics.TOP, 0xffcf00, -1) - bounds[3];
        g.drawString("Quay la\u0323i", HelpScreen.screenWidth, HelpScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static void drawFrame(Graphics g, int[] b) {
        g.setColor(0xffffff);
        g.drawLine(b[0] - 5, b[1] - 5, (b[0] - 5) + b[2] + 10, b[1] - 5);
        g.drawLine(b[0] - 5, b[1] - 5, b[0] - 5, (b[1] - 5) + b[3] + 10);
        g.drawLine(b[0] - 5, (b[1] - 5) + b[3] + 10, (b[0] - 5) + b[2] + 10, (b[1] - 5) + b[3] + 10);
        g.drawLine((b[0] - 5) + b[2] + 10, b[1] - 5, (b[0] - 5) + b[2] + 10, (b[1] - 5) + b[3] + 10);
    }

    private static void drawScrollBar(Graphics g, int[] b) {
        g.setColor(0xffff00);
        b[1] += 15;
        b[3] -= 30;
        g.drawRect(b[0] + b[2] - 5, b[1], 8, b[3]);
        // The thumb position is |offset| * (track - fontHeight) / scrollMax: a track of 100, a
        // font of 16, offset -25 and scrollMax 50 give 42.
        g.fillRect(b[0] + b[2] - 5, b[1] + Math.abs(HelpScreen.scrollOffset * (b[3] - g.getFont().getHeight()) / HelpScreen.scrollMax), 8, g.getFont().getHeight());
        // Arrow triangles sit just above and just below the track.
        g.fillTriangle(b[0] + b[2] - 1, b[1] - 10, b[0] + b[2] - 6, b[1] - 2, b[0] + b[2] + 4, b[1] - 2);
        g.fillTriangle(b[0] + b[2] - 1, b[1] + b[3] + 10, b[0] + b[2] - 6, b[1] + b[3] + 3, b[0] + b[2] + 4, b[1] + b[3] + 3);
    }

    /**
     * Wraps text by pixel width inside anchor {x, y, width, height}, shifted by y and clipped to
     * the anchor. It returns the total height of the drawn lines at fontHeight+2 per line, so 5
     * lines with a 14-pixel font return 80.
     */
    public static final int drawWrappedText(Graphics g, String text, int y, int[] anchor, int align, int fillColor, int strokeColor) {
        int w = 0;
        int yy = anchor[1];
        int limit = anchor[2];
        int start = 0;
        int retHeight = 0;
        String line = null;
        HelpScreen.saveClip(g);
        g.setClip(anchor[0], anchor[1], anchor[2], anchor[3]);
        for (int i = 0; i < text.length(); i++) {
            w += g.getFont().charWidth(text.charAt(i));
            // '&' and '|' force a line break
            if ((text.charAt(i) == '&' || text.charAt(i) == '|') && i != text.length() - 1) {
                // The line ends before the marker and the marker itself is not drawn. The line is
                // drawn while the following character is processed, because continue skips the
                // draw below.
                line = text.substring(start, (i - 1) + 1);
                start = i + 1;
                w = 0;
                continue;
            }

            if (w > limit) {
                // Steps back one character so the one that overflowed starts the next line when
                // the loop comes back to it.
                --i;
                line = text.substring(start, i + 1);
                w = 0;
                start = i + 1;
            } else if (i == text.length() - 1) {
                int tempEnd = i;
                if (text.charAt(i) != '&' && text.charAt(i) != '|') {
                    line = text.substring(start, tempEnd + 1);
                } else {
                    line = text.substring(start, tempEnd);
                }
                w = 0;
            }

            if (line != null) {
                int align_x = HelpScreen.computeAnchor(anchor, align)[0];
                // A non-negative stroke colour draws four copies offset by one pixel as an
                // outline; -1 turns this off.
                if (strokeColor >= 0) {
                    g.setColor(strokeColor);
                    g.drawString(line, align_x + 1, yy + y, align);
                    g.drawString(line, align_x - 1, yy + y, align);
                    g.drawString(line, align_x, (yy + 1) + y, align);
                    g.drawString(line, align_x, (yy - 1) + y, align);
                }
                g.setColor(fillColor);
                g.drawString(line, align_x, yy + y, align);
                yy += g.getFont().getHeight() + 2;
                retHeight = yy;
                line = null;
            }
        }
        HelpScreen.restoreClip(g);
        return retHeight - anchor[1];
    }

    public static final void saveClip(Graphics g) {
        // The clip is kept in static fields, so a nested save would overwrite it before it is
        // restored.
        HelpScreen.clipX = g.getClipX();
        HelpScreen.clipY = g.getClipY();
        HelpScreen.clipWidth = g.getClipWidth();
        HelpScreen.clipHeight = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        g.setClip(HelpScreen.clipX, HelpScreen.clipY, HelpScreen.clipWidth, HelpScreen.clipHeight);
    }

    public static final int[] computeAnchor(int[] anchor, int alignment) {
        int[] result = new int[2];
        result[0] = anchor[0];
        result[1] = anchor[1];
        // x stays at the left edge, moves by half the width for HCENTER or the full width for
        // RIGHT, and y moves down by the height for BOTTOM: {15,15,200,..} with HCENTER gives x
        // 115.
        if ((alignment & Graphics.BOTTOM) != 0) {
            result[1] += anchor[3];
        }
        if ((alignment & Graphics.HCENTER) != 0) {
            result[0] += anchor[2] >> 1;
        } else if ((alignment & Graphics.RIGHT) != 0) {
            result[0] += anchor[2];
        }
        return result;
    }
}
