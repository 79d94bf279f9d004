import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play field: ten sprite layers drawn in order 0..9, the tile map drawn under one of them,
 * the sprite templates, the camera and the spawns of the loaded level not yet handed out.
 * <p>
 * templates.txt and level&lt;n&gt;.txt are read with a small parser: numbers are separated by
 * white space, '#' starts a comment that runs to the end of the line, and a number is an
 * optional '-' followed by decimal digits or by 0x and hex digits.
 */
public final class Collision {

    public Sprite[][] layers = new Sprite[10][];
    // Template i has kind i.
    public Sprite[] templates = new Sprite[0];
    public Camera camera = new Camera();
    public final int tileWidth = 16;
    public final int tileHeight = 16;
    public int worldWidth;
    public int worldHeight;
    // map[row][col] is a tile index, row 0 at the top of the world.
    private short[][] map;
    // The map is drawn just before this sprite layer.
    private int mapLayer;
    // tiles[n] is tiles.pak entry n, loaded for the digits the map uses.
    private Image[] tiles;
    // Spawns not yet handed out, each {template, col, row, mirror, param}.
    private short[][] spawns = new short[0][];
    // The text being parsed and the parse position in it.
    private byte[] text;
    private int pos;

    /**
     * Reads the templates from /templates.txt. Each is: layer durability, nImages and that many
     * sprites.pak entries (the strip), nRects and x y w h for each (the shape), nStates and for
     * each state nFrames and that many strip frames.
     */
    public Collision() {
        clear();
        read("/templates.txt");
        Assets.loadPak("/sprites.pak");
        while (more()) {
            int layer = next();
            int durability = next();
            ImageStrip strip = new ImageStrip();
            for (int n = next(); n > 0; n--) {
                strip.addFrame(Assets.loadImage(next()));
            }
            int[] rects = new int[next() * 4];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = next();
            }
            int[][] frames = new int[next()][];
            for (int s = 0; s < frames.length; s++) {
                frames[s] = new int[next()];
                for (int f = 0; f < frames[s].length; f++) {
                    frames[s][f] = next();
                }
            }
            Sprite template = new Sprite(templates.length, layer, strip, frames, new Shape(rects));
            template.timers[0] = durability;
            templates = Sprite.resize(templates, templates.length, 1);
            templates[templates.length - 1] = template;
        }
        Assets.unloadPak();
        text = null;
    }

    public final void add(int layer, Sprite s) {
        layers[layer] = Sprite.resize(layers[layer], layers[layer].length, 1);
        layers[layer][layers[layer].length - 1] = s;
    }

    // Does nothing when s is not in the layer.
    public final void remove(int layer, Sprite s) {
        for (int i = layers[layer].length - 1; i >= 0; i--) {
            if (layers[layer][i] == s) {
                removeAt(layer, i);
                return;
            }
        }
    }

    public final void removeAt(int layer, int i) {
        layers[layer] = Sprite.resize(layers[layer], i, -1);
    }

    public final void clear() {
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Sprite[0];
        }
    }

    /**
     * Reads /level&lt;stage&gt;.txt: cols and rows, then rows map lines of cols digits each
     * (blank and comment lines between them are skipped), then spawns of five numbers
     * (template col row mirror param) to the end. Keeps the spawns and returns the map, moving
     * Assets.targetProgress from from to to as the rows are read.
     */
    public final short[][] readLevel(int stage, int from, int to) {
        Assets.targetProgress = from;
        read("/level" + stage + ".txt");
        int cols = next();
        int rows = next();
        short[][] result = new short[rows][cols];
        for (int r = 0; r < rows; r++) {
            more();
            for (int c = 0; c < cols; c++) {
                check(pos < text.length && text[pos] >= '0' && text[pos] <= '9');
                result[r][c] = (short) (text[pos++] - '0');
            }
            // A longer line would shift everything after it.
            check(pos == text.length || text[pos] <= ' ');
            Assets.targetProgress = from + (to - from) * (r + 1) / rows;
        }
        spawns = new short[0][];
        while (more()) {
            short[] spawn = new short[5];
            for (int i = 0; i < 5; i++) {
                spawn[i] = (short) next();
            }
            spawns = (short[][]) Assets.resize(spawns, spawns.length, new short[spawns.length + 1][], spawns.length, 1);
            spawns[spawns.length - 1] = spawn;
        }
        text = null;
        return result;
    }

    /**
     * Keeps the map, drawn under sprite layer layer, sizes the world (and the camera's) from it
     * and loads the tile images the map uses from /tiles.pak.
     */
    public final void loadLayers(short[][] map, int layer) {
        this.map = map;
        this.mapLayer = layer;
        worldWidth = map[0].length * tileWidth;
        worldHeight = map.length * tileHeight;
        camera.worldWidth = worldWidth;
        camera.worldHeight = worldHeight;
        tiles = new Image[10];
        Assets.loadPak("/tiles.pak");
        for (int r = 0; r < map.length; r++) {
            for (int c = 0; c < map[r].length; c++) {
                if (tiles[map[r][c]] == null) {
                    tiles[map[r][c]] = Assets.loadImage(map[r][c]);
                }
            }
        }
        Assets.unloadPak();
    }

    /**
     * Hands over, and forgets, the spawns whose pixel position (the centre of their tile) lies
     * inside the box.
     */
    public final short[][] collectSpawns(int x, int y, int w, int h) {
        int n = 0;
        for (int i = 0; i < spawns.length; i++) {
            if (inside(spawns[i], x, y, w, h)) {
                n++;
            }
        }
        short[][] taken = new short[n][];
        if (n > 0) {
            short[][] rest = new short[spawns.length - n][];
            int t = 0;
            int k = 0;
            for (int i = 0; i < spawns.length; i++) {
                if (inside(spawns[i], x, y, w, h)) {
                    taken[t++] = spawns[i];
                } else {
                    rest[k++] = spawns[i];
                }
            }
            spawns = rest;
        }
        return taken;
    }

    private boolean inside(short[] spawn, int x, int y, int w, int h) {
        return Assets.inRect(spawn[1] * tileWidth + (tileWidth >> 1), spawn[2] * tileHeight + (tileHeight >> 1), x, y, w, h);
    }

    /**
     * Draws the visible tiles and every visible sprite of layers 0..9, its current frame
     * centred on its position, through the camera and its shake.
     */
    public final void paint(Graphics g) {
        camera.nextShake();
        int left = camera.offsetX - camera.joltX;
        int top = camera.offsetY - camera.joltY;
        // A jolt can uncover screen beyond the world's edge.
        if (camera.joltX != 0 || camera.joltY != 0) {
            g.setColor(0);
            g.fillRect(0, 0, camera.viewWidth, camera.viewHeight);
        }
        for (int l = 0; l < layers.length; l++) {
            if (l == mapLayer) {
                paintMap(g, left, top);
            }
            Sprite[] list = layers[l];
            for (int i = 0; i < list.length; i++) {
                Sprite s = list[i];
                if (s.visible) {
                    Image image = s.strip.frames[s.frames[s.state][s.subState]];
                    Assets.drawImage(g, image, s.x - left - (image.getWidth() >> 1), s.y - top - (image.getHeight() >> 1), s.mode);
                }
            }
        }
    }

    // left and top are the world position drawn at the screen's top-left corner.
    private void paintMap(Graphics g, int left, int top) {
        int lastRow = Math.min(map.length - 1, (top + camera.viewHeight - 1) / tileHeight);
        int lastCol = Math.min(map[0].length - 1, (left + camera.viewWidth - 1) / tileWidth);
        for (int r = Math.max(0, top) / tileHeight; r <= lastRow; r++) {
            for (int c = Math.max(0, left) / tileWidth; c <= lastCol; c++) {
                g.drawImage(tiles[map[r][c]], c * tileWidth - left, r * tileHeight - top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Whether the hit boxes of a and b, grown by ma and mb pixels on every side, intersect.
     * flag is unused.
     */
    public static boolean overlaps(Sprite a, int ma, Sprite b, int mb, boolean flag) {
        int ax = a.x + a.hitOffsetX - ma;
        int ay = a.y + a.hitOffsetY - ma;
        int bx = b.x + b.hitOffsetX - mb;
        int by = b.y + b.hitOffsetY - mb;
        return ax < bx + b.width() + 2 * mb && bx < ax + a.width() + 2 * ma
                && ay < by + b.height() + 2 * mb && by < ay + a.height() + 2 * ma;
    }

    // Reads the whole resource for the parser.
    private void read(String name) {
        text = Assets.readResource(name);
        pos = 0;
    }

    // Skips white space and comments; true when anything is left.
    private boolean more() {
        while (pos < text.length) {
            if (text[pos] == '#') {
                while (pos < text.length && text[pos] != '\n') {
                    pos++;
                }
            } else if (text[pos] <= ' ') {
                pos++;
            } else {
                return true;
            }
        }
        return false;
    }

    private int next() {
        more();
        int sign = 1;
        if (pos < text.length && text[pos] == '-') {
            sign = -1;
            pos++;
        }
        int radix = 10;
        if (pos + 1 < text.length && text[pos] == '0' && (text[pos + 1] == 'x' || text[pos + 1] == 'X')) {
            radix = 16;
            pos += 2;
        }
        int start = pos;
        int value = 0;
        int digit;
        while (pos < text.length && (digit = Character.digit((char) text[pos], radix)) >= 0) {
            value = value * radix + digit;
            pos++;
        }
        check(pos > start);
        return sign * value;
    }

    private void check(boolean ok) {
        if (!ok) {
            throw new RuntimeException("bad data at byte " + pos);
        }
    }
}
