import javax.microedition.lcdui.Graphics;

/**
 * Screen 2, the main menu (menu group 0). GameCanvas handles every item but new game and the
 * way back to the title.
 */
public final class GameScreen implements Screen {

    // loadGameAssets leaves the loading target at 20; the menu takes it on to 100.
    public final void update() {
        GameCanvas.buildMenu(0, 20, 100);
    }

    public final void tick() {
        switch (GameCanvas.updateMenu()) {
            case -2: {
                // Back at the root: the title.
                GameCanvas.changeScreenNow(1);
                break;
            }
            case 3: {
                // New game starts at stage 0.
                GameCanvas.setByteOne(0, 0);
                GameCanvas.changeScreen(6);
                break;
            }
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        Assets.drawFrames(g, GameCanvas.menuImageA, GameCanvas.menuImageB, 0, 0,
                GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawMenu(g);
    }
}
