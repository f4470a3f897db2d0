/*
 * Moves a camera over the map so that a focus point (centerX, centerY) sits one third of the way
 * in from the left edge and halfway down the screen. Callers set the focus with setCenter and then
 * call moveCamera each frame. moveCamera clamps the wanted position to the map, and to clampBounds
 * first when bounded is set. It then snaps or eases toward that position and publishes the result
 * as cameraX/cameraY and as the viewBounds rectangle that other code tests against. In the flag 2
 * or 4 modes it also scrolls MapView's shared background offset.
 */
package unnamed;

public final class Camera {
    public static int centerX;
    public static int centerY;
    public static int cameraX;
    public static int cameraY;
    /**
     * Left, top, right and bottom of the visible area in map pixels, rewritten on every moveCamera
     * call.
     */
    public static short[] viewBounds;
    /**
     * Left, top, right and bottom limits used only while bounded is true; the map edges are still
     * enforced afterwards, so these can only narrow the range.
     */
    public static short[] clampBounds;
    public static boolean bounded;
    public static Actor target;

    static {
        centerX = Config.screenWidth / 2;
        centerY = Config.screenHeight / 2;
        viewBounds = new short[4];
        clampBounds = new short[4];
    }

    public static final void moveCamera(boolean smooth) {
        int dx;
        int targetX = centerX - Config.screenWidth / 3;
        int targetY = centerY - Config.screenHeight / 2;
        int oldCameraX = cameraX;
        // Valid camera positions run from 0 to one less than map size minus screen size; e.g. a
        // 1600-pixel-wide map on a 240-pixel screen allows 0 to 1359.
        if (!bounded) {
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX >= GameCanvas.mapView.game.pixelWidth - Config.screenWidth) {
                targetX = GameCanvas.mapView.game.pixelWidth - Config.screenWidth - 1;
            }
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY >= GameCanvas.mapView.game.pixelHeight - Config.screenHeight) {
                targetY = GameCanvas.mapView.game.pixelHeight - Config.screenHeight - 1;
            }
        } else {
            if (targetX < clampBounds[0]) {
                targetX = clampBounds[0];
            }
            if (targetX >= clampBounds[2] - Config.screenWidth) {
                targetX = clampBounds[2] - Config.screenWidth - 1;
            }
            if (targetY < clampBounds[1]) {
                targetY = clampBounds[1];
            }
            if (targetY >= clampBounds[3] - Config.screenHeight) {
                targetY = clampBounds[3] - Config.screenHeight - 1;
            }
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX >= GameCanvas.mapView.game.pixelWidth - Config.screenWidth) {
                targetX = GameCanvas.mapView.game.pixelWidth - Config.screenWidth - 1;
            }
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY >= GameCanvas.mapView.game.pixelHeight - Config.screenHeight) {
                targetY = GameCanvas.mapView.game.pixelHeight - Config.screenHeight - 1;
            }
        }
        if (smooth) {
            dx = targetX - cameraX;
            int dy = targetY - cameraY;
            int adx = dx >= 0 ? dx : -dx;
            int ady = dy >= 0 ? dy : -dy;
            // Limit the step along the longer axis to 30 and keep the direction (8.8 fixed-point slope).
            if (adx > ady) {
                if (adx > 30) {
                    // Example: dx 100 and dy 50 give slope 128, so the step becomes 30 by 15, and
                    // the camera then moves half of that, 15 by 7.
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = (dx * slope) >> 8;
                }
            } else if (adx < ady && ady > 30) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = (dy * slope) >> 8;
            }
            // Only half the capped step is applied per call, so the camera closes in over several
            // frames while the focus point stays where it was set.
            cameraX += dx / 2;
            cameraY += dy / 2;
        } else {
            cameraX = targetX;
            cameraY = targetY;
            // Snapping recomputes the focus from the clamped position, so the focus matches where
            // the camera really is rather than the requested point.
            centerX = targetX + (Config.screenWidth / 3);
            centerY = targetY + (Config.screenHeight / 2);
        }
        viewBounds[0] = (short) cameraX;
        viewBounds[1] = (short) cameraY;
        viewBounds[2] = (short) (cameraX + Config.screenWidth);
        viewBounds[3] = (short) (cameraY + Config.screenHeight);
        if (GameCanvas.hasFlag((byte) 2) || GameCanvas.hasFlag((byte) 4)) {
            // The background moves opposite to the camera at half speed, or by the whole amount
            // for moves under 2 pixels so that small steps are not lost to integer halving; e.g. a
            // 10-pixel move right subtracts 5. The remainder keeps its sign, so the offset can be
            // negative.
            dx = Math.abs(oldCameraX - cameraX) < 2 ? oldCameraX - cameraX : (oldCameraX - cameraX) / 2;
            MapView.backgroundOffset += dx;
            MapView.backgroundOffset %= MapView.backgroundImage.getWidth();
        }
    }

    public static final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }
}
