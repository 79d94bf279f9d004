/**
 * Rectangles of a sprite template, four ints each (x, y, width, height), x and y being the
 * top-left corner relative to the sprite centre. Rect 0 is the body and hit box; rects 1.. are
 * mount points (where shots, parts and links are placed) and may be 0 x 0.
 */
public final class Shape {

    public int count;
    private int[] rects;

    public Shape(int[] rects) {
        this.rects = rects;
        this.count = rects.length / 4;
    }

    public final int offsetX(int i) {
        return this.rects[i * 4];
    }

    public final int offsetY(int i) {
        return this.rects[i * 4 + 1];
    }

    public final int widthOf(int i) {
        return this.rects[i * 4 + 2];
    }

    public final int heightOf(int i) {
        return this.rects[i * 4 + 3];
    }
}
