package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: an image cut into rectangular frames, read as its image name and the frames'
 * x, y, width and height.
 */
public final class SpriteModule {
    private String imageName;
    private short[] rects;
    private Image image;

    public static final SpriteModule read(DataInputStream in) throws IOException {
        SpriteModule module = new SpriteModule();
        module.imageName = in.readUTF();
        // Four shorts per frame: x, y, width, height.
        module.rects = new short[in.readShort() * 4];
        for (int i = 0; i < module.rects.length; i++) {
            module.rects[i] = in.readShort();
        }
        // The picture is loaded as soon as the module is read.
        module.prepare(true);
        return module;
    }

    // Loads the picture, or lets it go.
    public final void prepare(boolean load) {
        // Letting go keeps the frames, so a later prepare(true) can load the picture again by
        // name.
        if (!load) {
            image = null;
        } else if (image == null) {
            image = DrawUtil.loadImage(imageName);
        }
    }

    /**
     * Drops the frames too; frame sizes and drawing then need frames borrowed again through
     * computeHitMask.
     */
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

    // A costume module drawn in place of its base part takes the base part's frames.
    public final void computeHitMask(SpriteModule base, int palette) {
        // The base's frame array is shared, not copied.
        if (rects == null) {
            rects = base.rects;
        }
    }

    // The game's transform codes: 0-3 turn by 0, 90, 180, 270 degrees; 4 mirrors, 5-7 mirror and turn by 180, 90, 270.
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
            Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270};

    // Drawn at its top left corner, clipped to where it lands.
    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        if (image != null) {
            // Only the low three bits are used, so code 9 draws like code 1.
            int turn = TRANSFORMS[transform & 7];
            int width = rects[frame * 4 + 2];
            int height = rects[frame * 4 + 3];
            // Sprite's transform values 4 to 7 are the quarter turns, which swap width and height
            // on screen.
            g.setClip(x, y, turn >= 4 ? height : width, turn >= 4 ? width : height);
            // The clip starts at x and y, so it fits the drawn frame only with a top-left anchor.
            g.drawRegion(image, rects[frame * 4], rects[frame * 4 + 1], width, height, turn, x, y, anchor);
            // What is drawn next (the texts over the actors) is not clipped to this frame.
            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }
    }
}
