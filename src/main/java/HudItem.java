import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item of the overlay GameCanvas draws over every screen and hit-tests taps against: a menu
 * entry, an arrow, a soft key or an invisible tap area. Menu entries have ids 0 to -24 (item code
 * n has id -n); every other id is one of the constants below, all above 0 and distinct.
 */
public final class HudItem {

    public static final byte TYPE_PREV = 1;
    public static final byte TYPE_NEXT = 2;
    public static final byte TYPE_PRIMARY = 3;
    public static final byte TYPE_SECONDARY = 4;
    // Never given to an item: updateMenu's "nothing tapped". It must stay above 0, as ids of 0
    // and below count as a tap on a menu entry.
    public static final byte TYPE_NONE = 5;
    public static final byte LEFT = 6;
    public static final byte RIGHT = 7;
    public static final byte CONFIRM = 8;
    public static final byte CANCEL = 9;
    public static final byte TOGGLE_PAUSE = 10;
    public static final byte OPEN_MENU = 11;
    public static final byte CONTINUE = 12;
    public static final byte QUIT = 13;

    public byte id;
    public short x;
    public short y;
    public short width;
    public short height;
    // Drawn and tappable only while true.
    public boolean enabled = true;
    // Sprite transform the image is drawn with: 0 as is, 2 mirrored.
    public int align;
    private Image image;
    private String text;

    public HudItem(int id, Image image) {
        this.id = (byte) id;
        this.image = image;
    }

    // A null text draws nothing, which makes a plain tap area.
    public HudItem(int id, String text) {
        this.id = (byte) id;
        this.text = text;
    }

    public final void setPosition(int width, int height) {
        this.width = (short) width;
        this.height = (short) height;
    }

    /**
     * Places the item, at its current size, inside the box by a Graphics anchor: 36 bottom-left,
     * 40 bottom-right, 3 centred, 10 right edge at x, 6 left edge at x, 17 top-centre.
     */
    public final void setBounds(int x, int y, int boundsWidth, int boundsHeight, int anchor) {
        this.x = (short) Assets.alignX(x, boundsWidth, this.width, anchor);
        this.y = (short) Assets.alignY(y, boundsHeight, this.height, anchor);
    }

    // The image or the text is centred in the item's rectangle.
    public final void paint(Graphics g) {
        if (!this.enabled) {
            return;
        }
        if (this.image != null) {
            Assets.drawImage(g, this.image, this.x, this.y, this.width, this.height, this.align,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.text != null) {
            g.setFont(Assets.font);
            g.setColor(0xFFFFFF);
            g.drawString(this.text, Assets.alignX(this.x, this.width, Assets.textWidth(this.text), 3),
                    Assets.alignY(this.y, this.height, Assets.spacing, 3), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A positive n inserts n empty slots at index at; a negative n removes -n items there.
     */
    public static HudItem[] grow(HudItem[] array, int at, int n) {
        return (HudItem[]) Assets.resize(array, array.length, new HudItem[array.length + n], at, n);
    }
}
