import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.device.ui.EventDispatcher;

/**
 * Runs the real MIDlet in MicroEmulator (headless, in this JVM) and drives it the way a player
 * does: keys and taps on GameCanvas, then waiting for the game's own state to follow. GameCanvas
 * keeps static state, so the game starts once per JVM.
 */
final class Phone {

    // MIDP key codes as GameCanvas.keyCodeToMask reads them.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts GameMIDlet; Headless puts --rms memory first, so extra args may override it. */
    static void start(String... extra) {
        String[] base = {"--resizableDevice", "240", "320", "--propertiesjad", "game.jad",
                "--appclassloader", "system", "GameMIDlet"};
        String[] args = new String[extra.length + base.length];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(base, 0, args, extra.length, base.length);
        org.microemu.app.Headless.main(args);
        waitFor("the title screen", () -> at(1));
        // Before any loading thread runs (the title loads nothing), so no two threads repaint yet.
        SafeDispatcher safe = new SafeDispatcher();
        Thread thread = new Thread(safe, EventDispatcher.EVENT_DISPATCHER_NAME);
        thread.setDaemon(true);
        thread.start();
        try {
            Field f = Display.class.getDeclaredField("eventDispatcher");
            f.setAccessible(true);
            f.set(Display.getDisplay(Assets.midlet), safe);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * MicroEmulator 2.0.4's EventDispatcher.put reads scheduledPaintEvent twice while its event
     * thread clears it under another lock, so a repaint can die of a NullPointerException. The
     * game repaints from its loop and its loading thread at once: that kills one of them now and
     * then (loading never ends, or the loop's catch-all quits the game). Puts here take the lock
     * the event thread clears the field under; every other path takes it before the dispatcher.
     */
    private static final class SafeDispatcher extends EventDispatcher {

        private final Object lock = get(EventDispatcher.class, this, "serviceRepaintsLock");

        @Override
        public void put(Event event) {
            synchronized (lock) {
                super.put(event);
            }
        }
    }

    // --- reading the game -------------------------------------------------------------------

    static Object get(Class<?> c, Object target, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object canvas(String name) {
        return get(GameCanvas.class, null, name);
    }

    /** Calls a private method by name (and argument count) on a game object or class. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The screen GameCanvas runs: 1 title, 2 main menu, 6 stage, 10 stage select, 0 none. */
    static int screen() {
        Object s = canvas("currentScreen");
        return s instanceof TitleScreen ? 1 : s instanceof GameScreen ? 2 : s instanceof StageScreen ? 6
                : s instanceof OptionsScreen ? 10 : 0;
    }

    private static int busyFrame;

    /**
     * Settled: no screen change, transition or loading under way, so input reaches the screen.
     * The loop clears a pending sub-state before it runs the screen's update(), so a frame must
     * pass after the last busy one.
     */
    static boolean ready() {
        if (GameCanvas.loading || GameCanvas.transitionState != 0 || (Integer) canvas("nextScreenId") >= 0
                || (Integer) canvas("pendingScreenId") >= 0) {
            busyFrame = Assets.frameCounter;
            return false;
        }
        return Assets.frameCounter - busyFrame >= 2;
    }

    static boolean at(int screen) {
        return ready() && screen() == screen;
    }

    static boolean at(int screen, int subState) {
        return at(screen) && GameCanvas.currentScreenId == subState;
    }

    static StageScreen stage() {
        return (StageScreen) canvas("currentScreen");
    }

    static Sprite player() {
        return stage().renderer.layers[4][3];
    }

    /** The item code under the main or in-game menu's cursor. */
    static int menuItem() {
        return GameCanvas.menuTable[(Byte) canvas("selectedGroup")][(Byte) canvas("selectedItem")];
    }

    static int volume() {
        return GameCanvas.getByteZero(0);
    }

    // --- waiting and input ------------------------------------------------------------------

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 30000);
    }

    static boolean waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                if (what != null) {
                    fail("timed out waiting for " + what + " (screen " + screen() + ", sub-state "
                            + GameCanvas.currentScreenId + ", ready " + ready() + ")");
                }
                return false;
            }
            sleep(2);
        }
        return true;
    }

    static void frames(int n) {
        int end = Assets.frameCounter + n;
        long timeout = System.currentTimeMillis() + 30000;
        while (Assets.frameCounter - end < 0) {
            if (System.currentTimeMillis() > timeout) {
                fail("timed out waiting for " + n + " frames");
            }
            sleep(2);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds a key for two frames once the game takes input. */
    static void press(int key) {
        waitFor("the game to take input", Phone::ready);
        GameCanvas.instance.keyPressed(key);
        frames(2);
        GameCanvas.instance.keyReleased(key);
    }

    /**
     * Presses a key until the condition holds: a press made while a transition or loading
     * starts is discarded, so it is made again (only while nothing came of it).
     */
    static void press(int key, String what, BooleanSupplier until) {
        for (int i = 0; i < 5; i++) {
            press(key);
            if (waitFor(null, until, 3000)) {
                return;
            }
        }
        fail("key " + key + " never led to " + what);
    }

    static void tap(int x, int y, String what, BooleanSupplier until) {
        for (int i = 0; i < 5; i++) {
            waitFor("the game to take input", Phone::ready);
            GameCanvas.instance.pointerPressed(x, y);
            frames(2);
            GameCanvas.instance.pointerReleased(x, y);
            if (waitFor(null, until, 3000)) {
                return;
            }
        }
        fail("tap at " + x + "," + y + " never led to " + what);
    }

    static void tap(HudItem item, String what, BooleanSupplier until) {
        tap(item.x + item.width / 2, item.y + item.height / 2, what, until);
    }

    /** Moves the menu cursor right to the item and selects it with fire. */
    static void choose(int item, String what, BooleanSupplier until) {
        for (int i = 0; menuItem() != item; i++) {
            if (i > 8) {
                fail("no menu item " + item);
            }
            int before = (Byte) canvas("selectedItem");
            press(RIGHT, "the cursor to move", () -> (Byte) canvas("selectedItem") != before);
        }
        press(FIRE, what, until);
    }

    /** From the main menu: new game, then waits until the ship has flown in and play runs. */
    static void newGame() {
        choose(3, "a stage", () -> at(6, 1));
        waitFor("the ship's entry", () -> player().step != 10);
    }

    /**
     * Runs code on MicroEmulator's event thread, which also paints, so what it changes is never
     * seen half done. The world is changed only while the stage is paused (no tick moves it).
     */
    static void onUi(Runnable body) {
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Assets.midlet).callSerially(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        try {
            if (!done.await(20, TimeUnit.SECONDS)) {
                fail("the event thread did not run the code");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /** Pauses play (left soft key), changes the frozen world, then resumes. */
    static void whilePaused(Runnable change) {
        press(SOFT_LEFT, "the pause", () -> at(6, 3));
        onUi(change);
        press(SOFT_LEFT, "play to resume", () -> at(6, 1));
    }
}
