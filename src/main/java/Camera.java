/**
 * The view onto the world, in world pixels. Collision.loadLayers sets the world size that
 * follow() keeps the view inside, and Collision.paint draws through it.
 */
public final class Camera {

    // Top-left of the view in the world.
    public int offsetX;
    public int offsetY;
    public int viewWidth;
    public int viewHeight;
    int worldWidth;
    int worldHeight;
    // Paint-only offset of the current frame, set by nextShake.
    int joltX;
    int joltY;
    private int shakeX;
    private int shakeY;
    private int shakeFrames;
    private int shakeLeft;

    public final void setBounds(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
    }

    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Moves px percent (horizontally) and py percent (vertically) of the way toward the offset
     * that centres (x, y), kept inside the world: 100 centres at once.
     */
    public final void follow(int x, int y, int px, int py) {
        int targetX = Assets.clamp(x - (this.viewWidth >> 1), 0, Math.max(0, this.worldWidth - this.viewWidth));
        int targetY = Assets.clamp(y - (this.viewHeight >> 1), 0, Math.max(0, this.worldHeight - this.viewHeight));
        this.offsetX += (targetX - this.offsetX) * px / 100;
        this.offsetY += (targetY - this.offsetY) * py / 100;
    }

    // Screen x to world x.
    public final int projectX(int x) {
        return x + this.offsetX;
    }

    public final int projectY(int y) {
        return y + this.offsetY;
    }

    public final int centerX() {
        return this.offsetX + (this.viewWidth >> 1);
    }

    public final int centerY() {
        return this.offsetY + (this.viewHeight >> 1);
    }

    /**
     * Jolts what paint draws for that many painted frames: first by (dx, dy), then to the other
     * side and back with a shrinking size. The offset itself does not move.
     */
    public final void shake(int dx, int dy, int frames) {
        this.shakeX = dx;
        this.shakeY = dy;
        this.shakeFrames = frames;
        this.shakeLeft = frames;
    }

    // Collision.paint calls this once per painted frame to get that frame's joltX and joltY.
    final void nextShake() {
        if (this.shakeLeft > 0) {
            int scale = (this.shakeFrames - this.shakeLeft) % 2 == 0 ? this.shakeLeft : -this.shakeLeft;
            this.joltX = this.shakeX * scale / this.shakeFrames;
            this.joltY = this.shakeY * scale / this.shakeFrames;
            this.shakeLeft--;
        } else {
            this.joltX = 0;
            this.joltY = 0;
        }
    }
}
