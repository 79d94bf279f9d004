/*
 * Shows one of seven entries (0 to 6) that the player steps through with left and right, and
 * confirms or cancels. update loads every image from two paks while raising Assets.targetProgress,
 * then computes positions and registers the touch buttons. Each frame, tick sets redraw flags and
 * reads input, then moves the arrows; paint redraws only the flagged regions but always redraws
 * the footer sides and arrows. The dirty flags are shared: tick and handleInput set them, and
 * drawContent clears them after drawing. An entry above GameCanvas.getByteOne(1) can be viewed but
 * not confirmed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsScreen implements Screen {

    private static final int DIRTY_BG = 1;
    private static final int DIRTY_CONTENT = 2;

    private static final int ARROW_BOUNCE_LIMIT = 3;

    public Image panel;
    public Image background;
    public Image title;
    public Image bar;
    public ImageStrip percentLabels;
    public Image footer;
    public Image[] stageLabels;
    public Image[] valueLabels;
    public Image arrow;
    // Redraw flags, a combination of DIRTY_BG and DIRTY_CONTENT
    public byte dirty;
    public byte selected;
    public int rowY;
    public int valueY;
    public int hintY;
    public int leftX;
    public int arrowY;
    public int arrowBaseX;
    /**
     * Arrow offset, swinging between -3 and 3; reverse selects whether it is currently growing or
     * shrinking.
     */
    public int bounce;
    public boolean reverse;

    public final void update() {
        GameCanvas.soundOn = false;
        GameCanvas.startLoading();
        // Restores the last confirmed selection. It indexes stageLabels and valueLabels, so it must
        // be 0 to 6.
        this.selected = GameCanvas.getByteOne(0);
        Assets.targetProgress = 5;
        this.stageLabels = new Image[7];
        this.valueLabels = new Image[7];
        Assets.loadPak("/menu.pak");
        this.background = Assets.loadImage(25);
        this.panel = Assets.loadImage(26);
        Assets.unloadPak();
        Assets.targetProgress = 15;
        Assets.loadPak("/select.pak");
        this.title = Assets.loadImage(8);
        this.arrow = Assets.loadImage(7);
        this.bar = Assets.loadImage(28);
        Assets.targetProgress = 25;
        this.percentLabels = new ImageStrip();
        // Ten frames, from images 18 to 27; drawContent passes this strip to Assets.drawStripText
        // together with '0' and the decimal text of the percent value.
        for (int i = 18; i <= 27; i++) {
            this.percentLabels.addFrame(Assets.loadImage(i));
        }
        Assets.targetProgress = 50;
        for (int i = 0; i < 7; i++) {
            this.stageLabels[i] = Assets.loadImage(i);
        }
        this.footer = Assets.loadImage(16);
        for (int i = 0; i < 7; i++) {
            // Entries above getByteOne(1) stay null. drawContent and layoutButtons size things
            // from valueLabels[0], so getByteOne(1) must be at least 0.
            this.valueLabels[i] = i > GameCanvas.getByteOne(1) ? null
                    : Assets.loadImage(9);
        }
        Assets.unloadPak();
        this.layout();
        Assets.targetProgress = 90;
        this.layoutButtons();
        Assets.targetProgress = 100;
    }

    private void layout() {
        int contentHeight = GameCanvas.screenHeight - this.title.getHeight()
                - this.footer.getHeight() - this.bar.getHeight();
        // The screen height minus the three fixed images is split into gaps of one eighth.
        // Example: height 320, title 40, footer 50, bar 30 gives contentHeight 200, gap 25, rowY
        // 75, valueY 140 and hintY 195.
        int gap = contentHeight >> 3;
        int remaining = contentHeight - (gap << 1);
        this.rowY = remaining >> 1;
        this.valueY = this.rowY + gap + this.title.getHeight();
        // Shift binds looser than minus, so this centres the footer: width 240 and footer 180 give
        // leftX 30.
        this.leftX = GameCanvas.screenWidth - this.footer.getWidth() >> 1;
        this.hintY = this.valueY + gap + this.bar.getHeight();
        // Centres the arrow plus a 3-pixel margin in the left margin: leftX 30 and arrow width 10
        // give (30 - 13) >> 1 = 8.
        this.arrowBaseX = this.leftX - (3 + this.arrow.getWidth()) >> 1;
        this.arrowY = this.hintY + (this.footer.getHeight() - this.arrow.getHeight() >> 1);
    }

    public final void tick() {
        if (GameCanvas.transitionState != 0 || GameCanvas.paused) {
            // While a transition or pause is active the whole screen is redrawn every frame.
            this.dirty = DIRTY_BG | DIRTY_CONTENT;
        }
        this.handleInput();
        this.animateArrows();
    }

    public final void paint(Graphics g) {
        this.drawContent(g);
        this.drawFooter(g);
    }

    private void drawContent(Graphics g) {
        // Nothing flagged means the previous frame's pixels are still valid, so the whole block is
        // skipped.
        if (this.dirty == 0) {
            return;
        }
        if ((this.dirty & DIRTY_BG) != 0) {
            Assets.fillRect(g, 0, 0, GameCanvas.screenWidth,
                    GameCanvas.screenHeight, -16729345);
            Assets.drawFrames(g, this.background, this.panel, 0, 0,
                    GameCanvas.screenWidth, GameCanvas.screenHeight);
            Assets.drawImage(g, this.bar, this.leftX, this.valueY, 0);
            Assets.drawImage(g, this.footer, this.leftX, this.hintY, 0);
        }
        if ((this.dirty & DIRTY_CONTENT) != 0) {
            Assets.drawImage(g, this.title,
                    GameCanvas.screenWidth - this.title.getWidth() >> 1,
                    this.rowY, 0);
            Assets.drawImage(g, this.stageLabels[this.selected],
                    GameCanvas.screenWidth - this.stageLabels[this.selected].getWidth() >> 1,
                    this.rowY + 6, 0);
            // The stored value is divided by 100 before it is shown, so 4567 displays as 45.
            int value = GameCanvas.getIntOne(this.selected);
            int percent = value / 100;
            if (this.selected > GameCanvas.getByteOne(1)) {
                int labelX = this.leftX + 15;
                int labelY = this.hintY + 22;
                // The label area is cleared to the background colour before drawing, so a narrower
                // label doesn't leave parts of the previous one.
                Assets.fillRect(g, labelX, labelY, this.valueLabels[0].getWidth(),
                        this.valueLabels[0].getHeight(), -16729345);
                if (this.valueLabels[this.selected] != null) {
                    Assets.drawImage(g, this.valueLabels[this.selected],
                            labelX + (this.valueLabels[0].getWidth()
                                    - this.valueLabels[this.selected].getWidth() >> 1),
                            labelY + (this.valueLabels[0].getHeight()
                                    - this.valueLabels[this.selected].getHeight() >> 1),
                            0);
                }
            } else {
                Assets.drawImage(g, this.valueLabels[this.selected], this.leftX + 15, this.hintY + 22, 0);
                // Clears the part of the value row to the right of the bar, so the previous digits
                // are erased before the new text is drawn.
                Assets.fillRect(g, this.leftX + this.bar.getWidth(), this.valueY,
                        this.footer.getWidth() - this.bar.getWidth(), this.bar.getHeight(), -16729345);
                Assets.drawStripText(g, this.percentLabels, '0', 0,
                        "" + percent,
                        this.leftX, this.valueY, this.footer.getWidth(),
                        this.bar.getHeight(), 40);
            }
        }
        // Clearing here means content is only repainted after handleInput or a transition sets a
        // flag again.
        this.dirty = 0;
    }

    private void drawFooter(Graphics g) {
        // The sides of the footer row are cleared on every paint, so the moving arrows leave no
        // trail even when dirty is 0.
        int inset = this.panel.getHeight();
        Assets.fillRect(g, inset, this.hintY, this.leftX - inset,
                this.footer.getHeight(), -16729345);
        Assets.fillRect(g, this.leftX + this.footer.getWidth(), this.hintY, this.leftX - inset, this.footer.getHeight(), -16729345);
        // Arrows appear only where a further move is possible, so the left one is hidden at 0 and
        // the right one at 6. Their offsets use bounce with opposite signs, so the two arrows
        // swing outward and inward together.
        if (this.selected > 0) {
            Assets.drawImage(g, this.arrow, this.arrowBaseX - this.bounce,
                    this.arrowY, 0);
        }
        if (this.selected < 6) {
            Assets.drawImage(g, this.arrow,
                    this.leftX + this.footer.getWidth() + this.arrowBaseX + this.bounce,
                    this.arrowY, 2);
        }
    }

    private void animateArrows() {
        // Starting from 0, bounce drops to -3, then climbs to 3, then falls back, in steps of one
        // per tick.
        if (this.reverse) {
            ++this.bounce;
            if (this.bounce >= ARROW_BOUNCE_LIMIT) {
                this.reverse = false;
            }
            return;
        }
        --this.bounce;
        if (this.bounce <= -ARROW_BOUNCE_LIMIT) {
            this.reverse = true;
        }
    }

    private void handleInput() {
        if (GameCanvas.isNewPress(16400) || GameCanvas.isSelectedId(HudItem.LEFT)) {
            this.dirty |= DIRTY_CONTENT;
            // The selection is clamped to 0 to 6, matching the seven stage labels.
            this.selected = (byte) (this.selected > 0 ? this.selected - 1
                    : this.selected);
        } else if (GameCanvas.isNewPress(32832)
                || GameCanvas.isSelectedId(HudItem.RIGHT)) {
            this.dirty |= DIRTY_CONTENT;
            this.selected = (byte) (this.selected < 6 ? this.selected + 1
                    : this.selected);
        }
        if (GameCanvas.isNewPress(262176) || GameCanvas.isNewPress(65536)
                || GameCanvas.isSelectedId(HudItem.CONFIRM)) {
            // Confirmation is ignored for entries above getByteOne(1); an accepted one is stored
            // as the new starting selection before changing screen.
            if (this.selected <= GameCanvas.getByteOne(1)) {
                GameCanvas.setByteOne(0, this.selected);
                GameCanvas.changeScreen(6);
            }
        } else if (GameCanvas.isNewPress(1179648)
                || GameCanvas.isSelectedId(HudItem.CANCEL)) {
            // Cancel switches immediately with changeScreenNow, while confirm goes through
            // changeScreen.
            GameCanvas.changeScreenNow(2);
        }
    }

    private final void layoutButtons() {
        int bx = this.arrowBaseX;
        int by = this.hintY;
        int w = GameCanvas.screenWidth - (this.arrowBaseX << 1);
        int h = this.footer.getHeight();
        HudItem left = new HudItem(HudItem.LEFT, (String) null);
        HudItem right = new HudItem(HudItem.RIGHT, (String) null);
        HudItem confirm = new HudItem(HudItem.CONFIRM, (String) null);
        int slotW = Assets.textWidth("<<") + 6;
        // The left, right and confirm regions all lie over the footer row, inside the same bounds
        // of width w centred between the arrow bases.
        GameCanvas.addSpriteAt(left, slotW, Assets.spacing, bx, this.hintY, w, h, 6);
        GameCanvas.addSpriteAt(right, slotW, Assets.spacing, bx, this.hintY, w, h, 10);
        GameCanvas.addSpriteAt(confirm, this.valueLabels[0].getWidth(), this.valueLabels[0].getHeight(), bx, by, w, h, 17);

        // menu.pak is reopened here because update unloaded it before loading select.pak.
        Assets.loadPak("/menu.pak");
        Image selectIcon = Assets.loadImage(23);
        Image cancelIcon = Assets.loadImage(24);
        Assets.unloadPak();

        // The corner icon reuses the CONFIRM id, so handleInput treats a tap on it the same as the
        // confirm region over the footer.
        HudItem softLeft = new HudItem(HudItem.CONFIRM, selectIcon);
        HudItem softRight = new HudItem(HudItem.CANCEL, cancelIcon);
        int iw = selectIcon.getWidth();
        int ih = selectIcon.getHeight();
        int mx = GameCanvas.screenWidth - 2;
        int my = GameCanvas.screenHeight - 2;
        GameCanvas.addSpriteAt(softLeft, iw, ih, 1, 1, mx, my, 36);
        GameCanvas.addSpriteAt(softRight, iw, ih, 1, 1, mx, my, 40);
    }

    public OptionsScreen() {
    }
}
