import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It runs GameCanvas's game loop on its own thread and ends the
 * MIDlet when the loop returns.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    private boolean started = false;

    protected void startApp() {
        if (started) {
            return;
        }
        started = true;
        Assets.midlet = this;
        GameCanvas.pendingText = getAppProperty("MIDlet-Name") + " " + getAppProperty("MIDlet-Version");
        new GameCanvas();
        new Thread(this).start();
    }

    public void run() {
        GameCanvas.instance.tick();
        notifyDestroyed();
    }

    protected void pauseApp() {
        GameCanvas.instance.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.finished = true;
    }
}
