import javax.microedition.lcdui.Graphics;

/**
 * A box of text wrapped to its width with Assets.font, showing as many lines as its height
 * holds. Up and down scroll it a line at a time.
 */
public final class Dialog {

    // Gap between the border and the text.
    private static final int MARGIN = 3;

    // 3 centres each line; any other mode starts lines at the left.
    public int mode;
    private int width;
    private int height;
    private int textColor;
    private int backColor;
    private int borderColor;
    private String[] lines = new String[0];
    // First line shown.
    private int top;

    /**
     * Colours are ARGB; only their RGB part is used. The last argument is 0 at every call and
     * has no use.
     */
    public Dialog(int mode, int width, int height, int textColor, int backColor, int borderColor,
            int unused) {
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.textColor = textColor & 0xFFFFFF;
        this.backColor = backColor & 0xFFFFFF;
        this.borderColor = borderColor & 0xFFFFFF;
    }

    /**
     * Wraps the text and shows it from its first line. '\n' ends a line (a final one adds no
     * empty line); a line too long for the box breaks at its last space that fits, or inside a
     * word with no such space.
     */
    public final void setText(String text) {
        this.lines = new String[0];
        this.top = 0;
        int lineWidth = this.width - (MARGIN << 1);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            this.wrap(text.substring(start, end), lineWidth);
            start = end + 1;
        }
    }

    public final void show(String text) {
        this.setText(text);
    }

    private void wrap(String paragraph, int lineWidth) {
        while (true) {
            int used = 0;
            int end = 0;
            int space = -1;
            while (end < paragraph.length()) {
                char c = paragraph.charAt(end);
                used += Assets.font.charWidth(c);
                if (used > lineWidth) {
                    break;
                }
                if (c == ' ') {
                    space = end;
                }
                end++;
            }
            if (end == paragraph.length()) {
                this.addLine(paragraph);
                return;
            }
            if (paragraph.charAt(end) == ' ') {
                space = end;
            }
            if (space >= 0) {
                this.addLine(paragraph.substring(0, space));
                paragraph = paragraph.substring(space + 1);
            } else {
                // One character at least, so a box narrower than a letter still moves on.
                end = Math.max(end, 1);
                this.addLine(paragraph.substring(0, end));
                paragraph = paragraph.substring(end);
            }
        }
    }

    private void addLine(String line) {
        int n = this.lines.length;
        this.lines = (String[]) Assets.resize(this.lines, n, new String[n + 1], n, 1);
        this.lines[n] = line;
    }

    // Lines the box shows at once.
    private int rows() {
        return (this.height - (MARGIN << 1)) / Assets.spacing;
    }

    // Up (key 2 or UP) and down (key 8 or DOWN) move the text by one line while there is more.
    public final void update() {
        if (GameCanvas.isNewPress(4096 | 4) && this.top > 0) {
            this.top--;
        }
        if (GameCanvas.isNewPress(8192 | 256) && !this.isDone()) {
            this.top++;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        g.setColor(this.backColor);
        g.fillRect(x, y, this.width, this.height);
        g.setColor(this.borderColor);
        g.drawRect(x, y, this.width - 1, this.height - 1);
        g.setColor(this.textColor);
        g.setFont(Assets.font);
        int end = Math.min(this.lines.length, this.top + this.rows());
        for (int i = this.top; i < end; i++) {
            int lineY = y + MARGIN + (i - this.top) * Assets.spacing;
            if (this.mode == 3) {
                g.drawString(this.lines[i], x + (this.width >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(this.lines[i], x + MARGIN, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // True once the last line is in view.
    public final boolean isDone() {
        return this.top + this.rows() >= this.lines.length;
    }
}
