import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen 1. It is built before the game data loads, so it reads its one image itself and shows
 * no loading screen. Any key or a tap goes on to the main menu.
 */
public final class TitleScreen implements Screen {

    private Image image;

    public final void update() {
        this.image = Assets.loadImage("/loading.pak", 0);
    }

    public final void tick() {
        if (GameCanvas.isNewPress(-1)) {
            GameCanvas.changeScreen(2);
        }
    }

    public final void paint(Graphics g) {
        GameCanvas.fillBackground(g, 0x000000);
        // The canvas may be painted between building this screen and its update().
        if (this.image != null) {
            Assets.drawImage(g, this.image, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
                    0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
