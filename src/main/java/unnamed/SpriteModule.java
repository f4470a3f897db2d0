package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: an image cut into rectangular frames.
 */
public final class SpriteModule {
    private String imageName;
    private short[] rects;
    private Image image;

    public static final SpriteModule read(DataInputStream in) throws IOException {
        SpriteModule module = new SpriteModule();
        module.imageName = in.readUTF();
        module.rects = new short[in.readShort() * 4];
        for (int i = 0; i < module.rects.length; i++) {
            module.rects[i] = in.readShort();
        }
        return module;
    }

    public final void prepare(boolean load) {
        image = load ? DrawUtil.loadImage(imageName) : null;
    }

    public final void release() {
        image = null;
        rects = null;
    }

    public final int frameWidth(int frame) {
        return rects[frame * 4 + 2];
    }

    public final int frameHeight(int frame) {
        return rects[frame * 4 + 3];
    }

    public final void computeHitMask(SpriteModule base, int palette) {
        if (rects == null) {
            rects = base.rects;
        }
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        if (image != null) {
            g.drawRegion(image, rects[frame * 4], rects[frame * 4 + 1], rects[frame * 4 + 2], rects[frame * 4 + 3], transform, x, y, anchor);
        }
    }
}
