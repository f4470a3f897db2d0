/*
 * Fixes the 240 by 320 screen geometry, the system fonts with the text metrics taken from them,
 * the text colours and the soft-key labels. The static initializer fills three trigonometry tables
 * once.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Screen size, fonts, text colours and the fixed-point trigonometry tables.
 */
public final class Config {
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    public static final int centerX = screenWidth / 2;
    public static final int centerY = screenHeight / 2;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final int lineHeight = font.getHeight();
    public static final int charWidth = font.charWidth('W');
    // Text style colours; style 0 is always white.
    public static final int[] colors = {255, 255, 65280, 16711680, 16777215};
    public static final String[] softKeyLabels = {"\u0110\u00f4\u0300ng y\u0301", "Quay la\u0323i"};
    public static final int titleX = centerX;
    public static final int titleY = centerY;
    // tan of 0..45 degrees in 32 steps, and sin/cos of 0..90 degrees in 64 steps, all scaled by 4096.
    public static final int[] arcTable = new int[33];
    public static final int[] sinTable = new int[65];
    public static final int[] cosTable = new int[65];

    static {
        for (int i = 0; i < arcTable.length; i++) {
            // Rounds to the nearest integer: i = 16 is 22.5 degrees, and 4096 × 0.4142 = 1696.6,
            // stored as 1697; i = 32 gives 4096.
            arcTable[i] = (int) Math.floor(4096 * Math.tan(i * Math.PI / 128) + 0.5);
        }
        for (int i = 0; i < sinTable.length; i++) {
            sinTable[i] = (int) Math.floor(4096 * Math.sin(i * Math.PI / 128) + 0.5);
            // Since sin(a) = cos(90° − a), entry 64 − i of the cosine table equals sine entry i;
            // for example cosTable[0] takes sinTable[64] = 4096, and cosTable[64] takes
            // sinTable[0] = 0.
            cosTable[64 - i] = sinTable[i];
        }
    }
}
