import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas runs: update() once when its sub-state (currentScreenId) changes,
 * tick() every frame, paint(Graphics) for each repaint.
 */
public interface Screen {

    void update();

    void tick();

    void paint(Graphics g);
}
