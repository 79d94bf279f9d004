/*
 * Keeps an ordered list of images addressed by frame index and draws one chosen frame, either
 * directly at its top-left corner or through the Assets helpers. The constructor starts with an
 * empty array. Frame indices are not range-checked, so a bad index throws
 * ArrayIndexOutOfBoundsException.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageStrip {

    public Image[] frames;

    public final int frameWidth(int n) {
        return this.frames[n].getWidth();
    }

    public final int frameHeight(int n) {
        return this.frames[n].getHeight();
    }

    private void reset() {
        this.frames = new Image[0];
    }

    public final void addFrame(Image image) {
        int n = this.frames.length;
        Image[] oldFrames = this.frames;
        // Each append allocates an array one longer and copies the old frames into it, so adding n
        // frames copies about n²/2 references.
        this.frames = new Image[n + 1];
        System.arraycopy(oldFrames, 0, this.frames, 0, n);
        this.frames[n] = image;
    }

    public final void drawAt(Graphics g, int frame, int x, int y) {
        g.drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int frame, int x, int y, int anchor) {
        Assets.drawImage(g, this.frames[frame], x, y, anchor);
    }

    public final void drawRegion(Graphics g, int frame, int x1, int y1,
            int regionW, int regionH, int x2, int y2) {
        Assets.drawRegion(g, this.frames[frame], x1, y1, regionW, regionH, x2, y2);
    }

    public ImageStrip() {
        this.reset();
    }
}
