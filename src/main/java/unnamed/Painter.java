/*
 * Keeps the state of on-screen windows and per-frame screen effects, driven once a frame. update
 * moves the shake, letterbox and transition forward. paintWindows grows each opening window by one
 * step and sets windowReady once all are open. paintEffects then draws the queued world lines, the
 * bars and the transition cover on top. Windows live in four fixed slots whose first value counts
 * the frames left to open, so 0 means fully open and negative values mean closed or hidden. The
 * shake works by nudging Camera.cameraX and cameraY directly.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Windows with their soft keys, and the screen effects: shake, lines queued in world space,
 * letterbox bars, slow motion and the time modes, and the scrolling transition.
 */
public final class Painter {
    public static final int defaultStyle = 0;
    // Window fill colours (ARGB) by style.
    private static final int[] styleColors = {-1073729472};
    // Each window: {frames still to open (-1 closed), x, y, width, height}.
    public static int[][] windowRects = new int[4][5];
    /**
     * Total opening frames of each window, so paintWindows can turn the falling countdown into a
     * step that rises from 0.
     */
    private static int[] windowSteps = new int[4];
    private static int[] windowStyles = new int[4];
    private static int[] windowKeys = new int[4];
    /**
     * The window whose soft keys paintSoftKeys shows; -1 for none.
     */
    public static int mainWindow = -1;
    public static int popupWindow = -1;
    /**
     * True only after a paintWindows pass in which no open window was still growing; every create,
     * close or hide resets it to false.
     */
    public static boolean windowReady;
    public static int[] settings;

    public static int shakeX;
    public static int shakeY;
    public static int cooldown;
    /**
     * Shake amplitude: each shaking frame picks both offsets in -shakePower..shakePower.
     */
    private static int shakePower;
    private static Vector segments = new Vector();
    public static boolean slowMotion;
    public static int mode = -1;
    /**
     * Below 2 the bars grow, from 2 up they shrink; starting at 3 means no bars.
     */
    private static int letterboxPhase = 3;
    private static int letterboxHeight;
    private static int[] scrollArea;
    /**
     * Rows of scrollArea already uncovered, or -1 when no transition runs.
     */
    private static int transitionStep = -1;

    static {
        // A new int array is all zeros, which would read as fully open windows, so every slot is
        // marked closed first.
        closeAll();
    }

    // Opens a window that grows to full size over the given frames; softKeys: 1 left, 2 right.
    public static final int createWindow(int x, int y, int width, int height, int frames, int style, int softKeys) {
        // Takes the first slot not open (closed or hidden); when all four are open the loop stops
        // at the last slot, which is then overwritten.
        int window = 0;
        while (window < windowRects.length - 1 && windowRects[window][0] >= 0) {
            ++window;
        }
        // The countdown and its total start equal, so the first paint draws step 0.
        windowRects[window][0] = frames;
        windowRects[window][1] = x;
        windowRects[window][2] = y;
        windowRects[window][3] = width;
        windowRects[window][4] = height;
        windowSteps[window] = frames;
        windowStyles[window] = style;
        windowKeys[window] = softKeys;
        windowReady = false;
        return window;
    }

    public static final void closeWindow(int window) {
        if (window >= 0) {
            windowRects[window][0] = -1;
        }
        windowReady = false;
    }

    // Keeps the window's place but stops showing it.
    public static final void hideWindow(int window) {
        if (window >= 0) {
            windowKeys[window] = 0;
            windowRects[window][0] = -2;
        }
        windowReady = false;
    }

    public static final void closeAll() {
        for (int i = 0; i < windowRects.length; i++) {
            windowRects[i][0] = -1;
        }
        mainWindow = -1;
        popupWindow = -1;
        windowReady = false;
    }

    public static final void paintWindows(Graphics g) {
        boolean ready = true;
        for (int i = 0; i < windowRects.length; i++) {
            int[] rect = windowRects[i];
            if (rect[0] >= 0) {
                // The step is how many frames have passed since opening, counting from 0; a window
                // whose countdown is 0 gets -1 and is drawn at full size.
                drawPanel(g, rect[1], rect[2], rect[3], rect[4], rect[0] == 0 ? -1 : windowSteps[i] - rect[0], windowStyles[i]);
                if (rect[0] > 0) {
                    --rect[0];
                    ready = false;
                }
            }
        }
        windowReady = ready;
    }

    // A framed translucent panel; step >= 0 draws it part open (grown from its centre).
    public static final void drawPanel(Graphics g, int x, int y, int width, int height, int step, int style) {
        if (step >= 0) {
            int steps = step + 1;
            // Size grows as steps/(steps+1): for width 100, step 0 shows 50 and step 3 shows 80;
            // the full width comes only with step -1.
            int shownWidth = width * steps / (steps + 1);
            int shownHeight = height * steps / (steps + 1);
            x += (width - shownWidth) / 2;
            y += (height - shownHeight) / 2;
            width = shownWidth;
            height = shownHeight;
        }
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        DrawUtil.fillQuad(g, x, y, width, height, styleColors[style]);
        // Without border images only the fill is drawn.
        Image[] corners = GameCanvas.borderImages;
        if (corners == null || corners[0] == null) {
            return;
        }
        int size = corners[0].getWidth();
        // Edge tiles fill the span between the corners; the corners, drawn last, cover any tile
        // that runs past.
        for (int edgeX = x + size; edgeX < x + width - size; edgeX += GameCanvas.tEdgeImages[0].getWidth()) {
            g.drawImage(GameCanvas.tEdgeImages[0], edgeX, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameCanvas.tEdgeImages[1], edgeX, y + height, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int edgeY = y + size; edgeY < y + height - size; edgeY += GameCanvas.lEdgeImages[0].getHeight()) {
            g.drawImage(GameCanvas.lEdgeImages[0], x, edgeY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameCanvas.lEdgeImages[1], x + width, edgeY, Graphics.TOP | Graphics.RIGHT);
        }
        g.drawImage(corners[0], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(corners[2], x + width, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(corners[1], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(corners[3], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static final void paintSoftKeys(Graphics g) {
        // Soft keys appear only once the main window has fully opened.
        if (mainWindow < 0 || windowRects[mainWindow][0] != 0) {
            return;
        }
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        if ((windowKeys[mainWindow] & 1) != 0) {
            DrawUtil.drawOutlinedText(g, Config.softKeyLabels[0], 5, Config.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 16777215, 0);
        }
        if ((windowKeys[mainWindow] & 2) != 0) {
            DrawUtil.drawOutlinedText(g, Config.softKeyLabels[1], Config.screenWidth - 5, Config.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 0);
        }
    }

    public static final int[] loadSettings() {
        // Made on first use; later calls return the same array.
        if (settings == null) {
            settings = new int[8];
        }
        return settings;
    }

    public static final void reset() {
        segments.removeAllElements();
        setShake(0, 0);
        shakeX = 0;
        shakeY = 0;
        slowMotion = false;
        mode = -1;
        letterboxPhase = 3;
        letterboxHeight = 0;
        transitionStep = -1;
    }

    // Once a frame, before the world is drawn.
    public static final void update() {
        // Offsets are applied as a change from last frame's, so the camera carries only the
        // current offset and gets it back when shaking stops: old 3, new -2 moves the camera by
        // -5.
        int oldX = shakeX;
        int oldY = shakeY;
        if (cooldown > 0) {
            // Cooldown drops by 60 each frame, so setShake(p, 300) shakes for 5 frames.
            cooldown -= 60;
            shakeX = DrawUtil.randomInRange(-shakePower, shakePower);
            shakeY = DrawUtil.randomInRange(-shakePower, shakePower);
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        Camera.cameraX += shakeX - oldX;
        Camera.cameraY += shakeY - oldY;
        // Bars move 4 pixels a frame, so closing or opening the full 32 takes 8 frames.
        if (letterboxPhase < 2 && letterboxHeight < 32) {
            letterboxHeight += 4;
        } else if (letterboxPhase >= 2 && letterboxHeight > 0) {
            letterboxHeight -= 4;
        }
        // The step advances by scrollArea's speed; with height 80 and speed 8, a transition
        // started at 0 ends after 10 frames.
        if (transitionStep >= 0 && scrollArea != null && (transitionStep += scrollArea[4]) >= scrollArea[3]) {
            transitionStep = -1;
        }
    }

    public static final void paintEffects(Graphics g) {
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // Lines are queued in world coordinates and shifted by the camera here.
        for (int i = 0; i < segments.size(); i++) {
            int[] line = (int[]) segments.elementAt(i);
            g.setColor(line[0]);
            g.drawLine(line[1] - Camera.cameraX, line[2] - Camera.cameraY, line[3] - Camera.cameraX, line[4] - Camera.cameraY);
        }
        // Cleared after drawing, so each queued line is drawn once and must be queued again to
        // stay on screen.
        segments.removeAllElements();
        if (letterboxHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, Config.screenWidth, letterboxHeight);
            g.fillRect(0, Config.screenHeight - letterboxHeight, Config.screenWidth, letterboxHeight);
        }
        if (transitionStep >= 0) {
            g.setColor(0);
            // Black covers the area from the current step down to its bottom, so the picture is
            // uncovered from the top: with y 0, height 80 and step 20, rows 20 to 80 stay black.
            g.fillRect(scrollArea[0], scrollArea[1] + transitionStep, scrollArea[2], scrollArea[3] - transitionStep);
        }
    }

    public static final void setShake(int power, int millis) {
        shakePower = power;
        cooldown = millis;
    }

    // A line in world space, drawn with the next frame's effects.
    public static final void drawSegment(int color, int x1, int y1, int x2, int y2) {
        segments.addElement(new int[]{color, x1, y1, x2, y2});
    }

    public static final void setEnabled(boolean slow) {
        slowMotion = slow;
    }

    public static final void setMode(int timeMode) {
        mode = timeMode;
    }

    // Phase 0 closes the bars over the picture, phase 3 opens them again.
    public static final void setLetterbox(int phase) {
        letterboxPhase = phase;
    }

    // While a transition uncovers the screen the map stays hidden.
    public static final boolean isMapHidden() {
        return transitionStep >= 0;
    }

    // The area a transition uncovers, and how many lines a frame.
    public static final void setScrollArea(int x, int y, int width, int height, int speed, boolean loop) {
        // Kept as {x, y, width, height, speed}; update and paintEffects read these by index.
        scrollArea = new int[]{x, y, width, height, speed};
    }

    public static final void startTransition(byte type) {
        // The value given becomes the starting step, so 0 uncovers from the very top of the area.
        transitionStep = type;
    }
}
