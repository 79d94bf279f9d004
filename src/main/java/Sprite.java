/**
 * A game object. Collision keeps one template per kind; every live object is a copy() of one.
 * x and y are the centre in pixels, lastX and lastY the same position in 1/256 pixels, and
 * velX and velY are in 1/256 pixels per frame. What the counters, timers, angles, step, param
 * and link hold depends on the kind; StageScreen documents each use.
 */
public final class Sprite {

    public int x;
    public int y;
    public int lastX;
    public int lastY;
    public int velX;
    public int velY;
    public int kind;
    // Layer 0..9 of Collision the object is added to.
    public int layer;
    public short param;
    public short mirror;
    public int state;
    // Frame number within frames[state].
    public int subState;
    // frames[state][subState] is a frame index into strip.
    public int[][] frames;
    public ImageStrip strip;
    public byte step;
    public byte subStep;
    public int ticks;
    // timers[0] is the durability a template starts copies with.
    public int[] timers = new int[3];
    public byte[] counters = new byte[6];
    public short[] angles = new short[4];
    public Sprite link;
    // Drawn by Collision.paint only while true.
    public boolean visible = true;
    public Shape shape;
    // Top-left of the hit box (shape rect 0) relative to the centre.
    public int hitOffsetX;
    public int hitOffsetY;
    // Draw transform: 0 as is, 2 mirrored.
    int mode;

    public Sprite(int kind, int layer, ImageStrip strip, int[][] frames, Shape shape) {
        this.kind = kind;
        this.layer = layer;
        this.strip = strip;
        this.frames = frames;
        this.shape = shape;
        this.hitOffsetX = shape.offsetX(0);
        this.hitOffsetY = shape.offsetY(0);
    }

    /**
     * A new object of this template's kind at (0, 0): strip, frames and shape are shared, the
     * timers (with the durability), counters and angles are copied.
     */
    public final Sprite copy() {
        Sprite s = new Sprite(this.kind, this.layer, this.strip, this.frames, this.shape);
        System.arraycopy(this.timers, 0, s.timers, 0, 3);
        System.arraycopy(this.counters, 0, s.counters, 0, 6);
        System.arraycopy(this.angles, 0, s.angles, 0, 4);
        s.visible = this.visible;
        return s;
    }

    public final void moveTo(int px, int py) {
        setPosition(px << 8, py << 8);
    }

    // fx and fy are in 1/256 pixels.
    public final void setPosition(int fx, int fy) {
        this.lastX = fx;
        this.lastY = fy;
        this.x = fx >> 8;
        this.y = fy >> 8;
    }

    public final void moveBy(int fdx, int fdy) {
        setPosition(this.lastX + fdx, this.lastY + fdy);
    }

    // One frame of movement at the current velocity.
    public final void advance() {
        moveBy(this.velX, this.velY);
    }

    public final void setMode(int m) {
        this.mode = m;
    }

    public final void setState(int s) {
        setFrame(s, 0);
    }

    public final void setFrame(int s, int f) {
        this.state = s;
        this.subState = f;
    }

    // Steps to the next frame of the state, back to frame 0 after the last.
    public final void animate() {
        this.subState = (this.subState + 1) % this.frames[this.state].length;
    }

    /**
     * Steps a one-shot animation: moves to the next frame unless at the last, and answers
     * whether the last frame is reached (at once for a 1-frame state).
     */
    public final boolean isReady() {
        int last = this.frames[this.state].length - 1;
        if (this.subState < last) {
            this.subState++;
        }
        return this.subState == last;
    }

    // Steps forward through frames from..to (to is cut to the last frame), then from again.
    public final void loopFrames(int from, int to) {
        int end = Math.min(to, this.frames[this.state].length - 1);
        this.subState = this.subState < from || this.subState >= end ? from : this.subState + 1;
    }

    // Steps backward from frame from down to frame to, then starts at from again.
    public final void reverseFrames(int from, int to) {
        this.subState = this.subState > from || this.subState <= to ? from : this.subState - 1;
    }

    public final int width() {
        return this.shape.widthOf(0);
    }

    public final int height() {
        return this.shape.heightOf(0);
    }

    /**
     * A positive n inserts n empty slots at index at; a negative n removes -n entries there.
     */
    public static Sprite[] resize(Sprite[] array, int at, int n) {
        return (Sprite[]) Assets.resize(array, array.length, new Sprite[array.length + n], at, n);
    }
}
