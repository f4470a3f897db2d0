package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text drawn in a box, scrolled sideways.
 */
public final class Box {

    // Draws the text at scrollX inside the clip box; returns the text width.
    public static final int drawScrollingText(Graphics g, String text, int scrollX, int x, int y, int width, int height, int anchor) {
        g.setClip(x, y, width, height);
        g.setFont(Config.font);
        g.drawString(text, x + scrollX, y, anchor);
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        return Config.font.stringWidth(text);
    }
}
