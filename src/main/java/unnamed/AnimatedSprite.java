package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: frames cut from one image, grouped into actions (sequences of frames).
 *
 * The .sprite file is binary, big-endian shorts (DataInputStream.readShort):
 *   frameCount, then for each frame: x, y, w, h, ax, ay
 *     (a rectangle of the PNG; (ax, ay) is the anchor inside it, drawn at the sprite's x, y;
 *     a mirrored frame flips about the anchor)
 *   actionCount, then for each action: length, then length frame indexes (at least one)
 */
public final class AnimatedSprite {
    private Image image;
    private short[][] frames;
    private short[][] actions;
    // Per action: 0 draws the frames as they are, 2 mirrors them.
    private int[] transforms;
    private int action;
    private int frame;
    private int x;
    private int y;

    public AnimatedSprite(String spritePath, String imagePath) {
        try {
            this.image = Image.createImage(imagePath);
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream(spritePath));
            // Each frame is six shorts in file order: x, y, w, h, ax, ay; f[4] and f[5] are the
            // anchor.
            this.frames = new short[data.readShort()][6];
            for (int i = 0; i < this.frames.length; i++) {
                for (int j = 0; j < 6; j++) {
                    this.frames[i][j] = data.readShort();
                }
            }
            this.actions = new short[data.readShort()][];
            for (int i = 0; i < this.actions.length; i++) {
                // Each action gets its own length, so actions may differ in frame count.
                this.actions[i] = new short[data.readShort()];
                for (int j = 0; j < this.actions[i].length; j++) {
                    this.actions[i][j] = data.readShort();
                }
            }
            data.close();
        } catch (Exception e) {
            // Any failure while reading, such as a missing resource or a short file, ends here
            // with only the path as the message.
            throw new RuntimeException(spritePath);
        }
        // Every action starts unmirrored (0) until setTransform changes it.
        this.transforms = new int[this.actions.length];
    }

    /**
     * Shares the image and the frames of other; position and animation are its own.
     */
    public AnimatedSprite(AnimatedSprite other) {
        this.image = other.image;
        this.frames = other.frames;
        this.actions = other.actions;
        // Mirroring is not shared: the copy starts with every action unmirrored.
        this.transforms = new int[this.actions.length];
    }

    public final int getSequenceCount() {
        return this.actions.length;
    }

    /**
     * Only a change of action restarts it at frame 0.
     */
    public final void setSequence(int action) {
        // Setting the current action again keeps the frame, so calling this every frame does not
        // freeze the animation.
        if (action != this.action) {
            this.action = action;
            this.frame = 0;
        }
    }

    public final int getSequence() {
        return this.action;
    }

    public final int getFrameCount() {
        return this.actions[this.action].length;
    }

    public final int getFrame() {
        return this.frame;
    }

    /**
     * frame must be below getFrameCount() of the current action, because draw indexes with it
     * unchecked.
     */
    public final void resetAnim(int frame) {
        this.frame = frame;
    }

    public final void nextFrame() {
        this.frame++;
        // The frame wraps to 0 after the action's last frame, so actions loop.
        if (this.frame >= this.actions[this.action].length) {
            this.frame = 0;
        }
    }

    /**
     * Mirroring of the current action: 0 as drawn, 2 mirrored (Sprite.TRANS_MIRROR).
     */
    public final void setTransform(int transform) {
        // This applies only to the current action; set the action first.
        this.transforms[this.action] = transform;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void draw(Graphics g) {
        short[] f = this.frames[this.actions[this.action][this.frame]];
        int transform = this.transforms[this.action];
        // Mirrored, the anchor lands w - ax from the left. With w 40, ax 10 and x 100, the left
        // edge is 90 unmirrored and 70 mirrored, and the anchor is at 100 in both.
        int left = transform == 0 ? this.x - f[4] : this.x - (f[2] - f[4]);
        g.drawRegion(this.image, f[0], f[1], f[2], f[3], transform, left, this.y - f[5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * After this, draw and the frame queries fail on this sprite; copies made earlier keep their
     * own references to the arrays.
     */
    public final void releaseFrames() {
        this.frames = null;
        this.actions = null;
    }

    public final void release() {
        this.image = null;
    }
}
