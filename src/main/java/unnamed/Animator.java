package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animator extends Animation {

    private int posX;
    public int posY;

    /**
     * Create an animation at a position with a given action.
     *
     * @param d      shared animation data
     * @param x      X position
     * @param y      Y position
     * @param action initial action id
     */
    public Animator(ActorData d, int x, int y, int action) {
        super(d);
        this.posX = x;
        this.posY = y;
        setAction(action);
    }

    /**
     * Create an animation at a position.
     *
     * @param d  shared animation data
     * @param x  X position
     * @param y  Y position
     */
    public Animator(ActorData d, int x, int y) {
        super(d);
        this.posX = x;
        this.posY = y;
    }

    /**
     * Update the position.
     *
     * @param x X position
     * @param y Y position
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Draw this animation relative to the camera.
     * Converts world position to screen by subtracting Camera offset.
     *
     * @param g Graphics context
     */
    public final void drawClipped(Graphics g, short[] clip) {
        boolean flipped = direction == -1;
        drawWithOverrides(g, actionId, sequenceIndex, posX - Camera.cameraX, posY - Camera.cameraY, flipped, clip);
    }

    /**
     * Draw at the current position.
     *
     * @param g Graphics context
     */
    public final void draw(Graphics g) {
        boolean flipped = direction == -1;
        drawWithOverrides(g, actionId, sequenceIndex, posX, posY, flipped, null);
    }
}
