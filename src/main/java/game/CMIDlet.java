/*
 * Hosts the game as a MIDlet. It shows one GameCanvas, created on the first start and reused on
 * later starts. On destroy it clears GameCanvas.running and notifies the platform only once.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    private GameCanvas canvas;
    private boolean destroyed;

    public CMIDlet() {
        instance = this;
    }

    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        if (!destroyed) {
            destroyed = true;
            notifyDestroyed();
        }
    }
}
