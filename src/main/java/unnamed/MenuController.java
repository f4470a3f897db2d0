package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The logos at start (scene 0), the exit screen (scene 8) and the more-games screen (scene 29).
 */
public final class MenuController {
    /**
     * Frames each logo stays on screen.
     */
    private static final int LOGO_FRAMES = 25;
    /**
     * Frames before the exit screen ends the game.
     */
    private static final int EXIT_FRAMES = 20;
    private static Image[] logos;
    private static int logoIndex;
    private static int frames;

    /**
     * All state is static, so constructing this reloads the logos and restarts at the first one.
     */
    public MenuController() {
        logos = new Image[]{DrawUtil.loadImage("logo_1"), DrawUtil.loadImage("logo_2"), DrawUtil.loadImage("logo_3")};
        logoIndex = 0;
        frames = 0;
    }

    // Each logo stays until its time is up or a key is pressed; after the last comes the sound question.
    public static final void updateLogo(int keyCode) {
        ++frames;
        if (frames >= LOGO_FRAMES || keyCode != 0) {
            // Cleared so the key that skipped one logo does not also skip the next.
            GameCanvas.lastKeyCode = 0;
            frames = 0;
            if (++logoIndex >= logos.length) {
                // Logos are dropped here. paintLogo needs them, so it must not run after the
                // switch to scene 22.
                logos = null;
                GameCanvas.setScene(22);
            }
        }
    }

    public static final void paintLogo(Graphics g) {
        GameCanvas.fillScreen(g, 16777215);
        // A null image leaves the screen plain white.
        if (logos[logoIndex] != null) {
            g.drawImage(logos[logoIndex], Config.centerX, Config.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static final void enter() {
        frames = 0;
        GameCanvas.lastKeyCode = 0;
    }

    public static final void exit() {
        Input.reset();
    }

    // More games goes back to the menu on the right soft key; the exit screen ends the game.
    public static final void updateInfo(int keyCode, boolean moreGames) {
        ++frames;
        if (moreGames) {
            // abs lets both 7 and -7 match.
            if (Math.abs(keyCode) == 7) {
                GameCanvas.setScene(2);
            }
        } else if (frames >= EXIT_FRAMES || keyCode != 0) {
            GameCanvas.running = false;
        }
    }

    public static final void paintInfo(Graphics g, boolean moreGames) {
        GameCanvas.fillScreen(g, 0);
        if (moreGames) {
            DrawUtil.drawOutlinedText(g, "TH\u00caM TRO\u0300 CH\u01a0I", Config.centerX, 40, Graphics.TOP | Graphics.HCENTER, 16776960, -1);
            DrawUtil.drawLines(DrawUtil.wrapText("Ha\u0303y \u0111o\u0301n \u0111o\u0323c nh\u01b0\u0303ng tro\u0300 ch\u01a1i m\u01a1\u0301i cu\u0309a chu\u0301ng t\u00f4i!", Config.font, 200), 20, 100, 16777215, -1, Graphics.TOP | Graphics.LEFT);
            GameCanvas.paintBottomLabels(g, null, null, Config.softKeyLabels[1], 16777215);
        } else {
            DrawUtil.drawOutlinedText(g, "He\u0323n g\u0103\u0323p la\u0323i!", Config.centerX, Config.centerY, Graphics.BOTTOM | Graphics.HCENTER, 16777215, -1);
        }
    }
}
