/*
 * Checks the game's core rules by calling the stage's and canvas's methods by name through
 * Phone.call. From startPaused onward the stage is kept paused, so no frame changes the world
 * between setup and the assertions. Most tests run their body through Phone.onUi, so setup and the
 * call under test happen on the event thread. fresh resets the ship and empties the layers before
 * each case, while copy, count and find build sprites and inspect them by kind. Methods run in
 * name order. a_ resumes play and pauses again, so later tests still find the stage paused, and b_
 * leaves save group 1 reset and saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the game's jobs rest on, run through the game's own code in a paused stage: the
 * world stays still while a test sets it up on the event thread and calls the code under test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    @BeforeClass
    public static void startPaused() {
        Phone.start();
        Phone.press(Phone.FIRE, "the main menu", () -> Phone.at(2));
        Phone.newGame();
        Phone.press(Phone.SOFT_LEFT, "the pause", () -> Phone.at(6, 3));
    }

    private static StageScreen stage() {
        return Phone.stage();
    }

    /** The ship alone, idle, with 6 lives, no shield, energy or levels, and nothing around it. */
    private static Sprite fresh() {
        StageScreen stage = stage();
        // setOptions is called with 1 until stage.options is empty, so this loop ends only once
        // that call leaves no options.
        while (stage.options.length > 0) {
            Phone.call(stage, "setOptions", 1);
        }
        // Layers 5 to 9 hold what the tests inspect: enemies in 5, the player's shots in 6, items
        // in 8 and effects in 9.
        for (int layer = 5; layer <= 9; layer++) {
            stage.renderer.layers[layer] = new Sprite[0];
        }
        stage.bombCount = 0;
        // Layer 4's first sprite is the shield barrier, and it is hidden to match the zero shield
        // hits set below.
        stage.renderer.layers[4][0].visible = false;
        Sprite ship = Phone.player();
        ship.setState(0);
        ship.step = 0;
        // The later tests read counters 1 to 4 as invincibility frames, power, speed and option
        // level.
        Arrays.fill(ship.counters, (byte) 0);
        // The timers are lives in [0], shield hits in [1] and energy in [2].
        ship.timers[0] = 6;
        ship.timers[1] = 0;
        ship.timers[2] = 0;
        return ship;
    }

    private static Sprite copy(int kind, int x, int y) {
        // The copy is made from the stage's template for the kind and is not added to any layer;
        // callers add it if they need it there.
        Sprite s = stage().renderer.templates[kind].copy();
        s.moveTo(x, y);
        return s;
    }

    private static int count(int layer, int kind) {
        int n = 0;
        for (Sprite s : stage().renderer.layers[layer]) {
            n += s.kind == kind ? 1 : 0;
        }
        return n;
    }

    private static Sprite find(int kind) {
        // Only layer 5, the enemy layer, is searched, and the AssertionError fails the test when
        // the kind is absent.
        for (Sprite s : stage().renderer.layers[5]) {
            if (s.kind == kind) {
                return s;
            }
        }
        throw new AssertionError("no kind " + kind);
    }

    @Test
    public void a_keyCodesSetTheirInputBits() {
        // Each pair is a key code and the input bits it must set. Code -8 sets two bits at once,
        // and the unmapped code 99 sets only the sign bit.
        int[][] codes = {{Phone.UP, 4096}, {Phone.DOWN, 8192}, {Phone.LEFT, 16384}, {Phone.RIGHT, 32768},
                {Phone.FIRE, 262144}, {Phone.SOFT_RIGHT, 131072}, {'5', 32}, {'#', 1024},
                {-8, 67108864 | 2097152}, {99, Integer.MIN_VALUE}};
        for (int[] code : codes) {
            GameCanvas.instance.keyPressed(code[0]);
            int[] seen = new int[1];
            // seen keeps the first nonzero snapshot, so the assertion below checks the bits the
            // press produced.
            Phone.waitFor("key " + code[0], () -> (seen[0] = GameCanvas.pressedSnapshot) != 0);
            assertEquals("bits of key " + code[0], code[1], seen[0]);
            int frame = Assets.frameCounter;
            // Waiting two frames moves past the frame in which the press was new, while the key is
            // still held.
            Phone.waitFor("a later frame", () -> Assets.frameCounter - frame >= 2);
            assertFalse("a press is new for one frame only", GameCanvas.isNewPress(code[1]));
            assertTrue("held down", GameCanvas.isPressedNow(code[1]));
            GameCanvas.instance.keyReleased(code[0]);
            Phone.waitFor("the release of " + code[0], () -> !GameCanvas.isPressedNow(code[1]));
        }
        // A tap sets bit 0x8000000 and records where the pointer landed.
        GameCanvas.instance.pointerPressed(100, 50);
        Phone.waitFor("the tap", () -> GameCanvas.isNewPress(0x8000000));
        assertEquals(100, GameCanvas.getPointerX());
        assertEquals(50, GameCanvas.getPointerY());
        GameCanvas.instance.pointerReleased(100, 50);
        // -6 is the left soft key: it resumes, and pauses again.
        Phone.press(Phone.SOFT_LEFT, "play", () -> Phone.at(6, 1));
        // Pausing again leaves the world frozen for the tests that follow.
        Phone.press(Phone.SOFT_LEFT, "the pause", () -> Phone.at(6, 3));
    }

    @Test
    public void b_saveGroupsResetAndRoundTrip() throws IOException {
        // After a reset, group 1 holds int 0 set to 1 (stage 0 open), byte 2 set to 6 lives and 51
        // zero shorts.
        GameCanvas.resetGroup(1);
        int[] ints = new int[9];
        byte[] bytes = new byte[7];
        for (int i = 0; i < 9; i++) {
            ints[i] = GameCanvas.getIntOne(i);
        }
        for (int i = 0; i < 7; i++) {
            bytes[i] = GameCanvas.getByteOne(i);
        }
        assertArrayEquals("stage 0 open", new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0}, ints);
        assertArrayEquals("6 lives", new byte[] {0, 0, 6, 0, 0, 0, 0}, bytes);
        assertArrayEquals(new short[51], GameCanvas.shortData[1]);
        // Group 0 holds the settings, with volume byte 0 reset to the middle value 2.
        GameCanvas.resetGroup(0);
        assertEquals("volume mid", 2, GameCanvas.getByteZero(0));
        assertEquals(0, GameCanvas.getByteZero(3));
        assertEquals(0, Phone.call(GameCanvas.class, "getIntZero", 0));
        assertEquals("", GameCanvas.stringData[0][11]);

        GameCanvas.setIntOne(8, -123456);
        GameCanvas.shortData[1][50] = -7;
        GameCanvas.setByteOne(6, 2);
        // The record is 9 ints, then 51 shorts, then 7 bytes in DataInputStream order: 36 + 102 +
        // 7 = 145 bytes.
        GameCanvas.saveGroup(1);
        byte[] record = Assets.readSave(1);
        assertEquals("9 ints, 51 shorts, 7 bytes", 9 * 4 + 51 * 2 + 7, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // Int 0 is still 1 from the reset. Skipping ints 1 to 7 (28 bytes) reaches int 8, skipping
        // shorts 0 to 49 (100 bytes) reaches short 50, and skipping bytes 0 to 5 reaches byte 6.
        assertEquals(1, in.readInt());
        in.skipBytes(7 * 4);
        assertEquals(-123456, in.readInt());
        in.skipBytes(50 * 2);
        assertEquals(-7, in.readShort());
        in.skipBytes(6);
        assertEquals(2, in.readByte());
        GameCanvas.saveGroup(0);
        // Each empty string takes two bytes, so group 0 comes to 4 + 4 + 24 = 32 bytes.
        assertEquals("1 int, 4 bytes, 12 empty strings", 4 + 4 + 12 * 2, Assets.readSave(0).length);

        GameCanvas.resetGroup(1);
        // loadGroup returns true and brings back the values that the reset had cleared.
        assertEquals(true, Phone.call(GameCanvas.class, "loadGroup", 1));
        assertEquals(-123456, GameCanvas.getIntOne(8));
        assertEquals(-7, GameCanvas.shortData[1][50]);
        assertEquals(2, GameCanvas.getByteOne(6));
        // Cutting the record to 40 bytes makes loadGroup return false.
        Assets.writeSave(1, Arrays.copyOf(record, 40));
        assertEquals("a short record is refused", false, Phone.call(GameCanvas.class, "loadGroup", 1));
        // Group 1 is reset and saved again so that later tests start from defaults.
        GameCanvas.resetGroup(1);
        GameCanvas.saveGroup(1);
    }

    @Test
    public void c_specialCostsEnergyAndAFullGaugeLaunchesABomb() {
        // {energy, bombs in flight, energy after, kind fired (0: none), its state, bombs after}
        int[][] cases = {{300, 0, 300, 0, 0, 0}, {301, 0, 1, 7, 0, 0}, {599, 0, 299, 7, 0, 0},
                {600, 0, 0, 7, 1, 0}, {650, 0, 50, 7, 1, 0}, {900, 0, 0, 15, 0, 1}, {900, 2, 0, 15, 0, 3},
                {900, 3, 300, 7, 1, 3}};
        // Reading the cases: 300 energy fires nothing. 301 to 599 fire kind 7 in state 0 for 300
        // energy, so 301 leaves 1. 600 to 899 fire state 1 for 600, so 650 leaves 50. At 900
        // energy a kind 15 bomb uses all of it and adds one to bombCount, but with 3 bombs already
        // in flight the state-1 shot fires instead and leaves 300.
        for (int[] c : cases) {
            firePressed(Phone.FIRE, 0, 0, c[0], c[1]);
            String name = "energy " + c[0] + ", bombs " + c[1];
            assertEquals(name, c[2], Phone.player().timers[2]);
            assertEquals(name, c[5], stage().bombCount);
            Sprite[] shots = stage().renderer.layers[6];
            // fresh empties layer 6 for each case, so at most the one new shot is there.
            assertEquals(name, c[3] == 0 ? 0 : 1, shots.length);
            if (c[3] != 0) {
                assertEquals(name, c[3], shots[0].kind);
                assertEquals(name, c[4], shots[0].state);
            }
        }
        // A tap on the ship fires as the key does; a tap beside it does not.
        Camera view = stage().renderer.camera;
        Sprite ship = Phone.player();
        // The ship's world position minus the camera offset gives the screen point for the tap.
        int x = ship.x - view.offsetX;
        int y = ship.y - view.offsetY;
        // A tap 40 pixels beside the ship leaves 650 energy untouched; a tap on the ship spends
        // 600 and leaves 50.
        firePressed(0, x + 40, y, 650, 0);
        assertEquals(650, Phone.player().timers[2]);
        firePressed(0, x, y, 650, 0);
        assertEquals(50, Phone.player().timers[2]);
    }

    /**
     * Presses the key (or taps at x, y when key is 0) and, in the one frame that sees the press,
     * sets the gauge and calls fireSpecial as play would; tried again if that frame was missed.
     */
    private static void firePressed(int key, int x, int y, int energy, int bombs) {
        // 262144 is the FIRE key's bit from a_, and 0x8000000 is the tap bit.
        int bit = key == 0 ? 0x8000000 : 262144;
        boolean[] done = new boolean[1];
        // At most five presses are tried.
        for (int i = 0; i < 5 && !done[0]; i++) {
            if (key == 0) {
                GameCanvas.instance.pointerPressed(x, y);
            } else {
                GameCanvas.instance.keyPressed(key);
            }
            Phone.waitFor("the press", () -> GameCanvas.isNewPress(bit));
            Phone.onUi(() -> {
                // The press counts as new for one frame only, so the check is repeated on the
                // event thread in case that frame passed after waitFor saw it.
                if (GameCanvas.isNewPress(bit)) {
                    // fresh resets the ship first, so the energy set here is the only energy the
                    // ship has.
                    fresh().timers[2] = energy;
                    stage().bombCount = (byte) bombs;
                    Phone.call(stage(), "fireSpecial");
                    done[0] = true;
                }
            });
            if (key == 0) {
                GameCanvas.instance.pointerReleased(x, y);
            } else {
                GameCanvas.instance.keyReleased(key);
            }
            // Waiting for the release keeps a held bit from carrying into the next try or into the
            // caller.
            Phone.waitFor("the release", () -> !GameCanvas.isAnyActive(bit));
        }
        assertTrue("fireSpecial ran in the frame of the press", done[0]);
    }

    @Test
    public void d_shieldTakesHitsBeforeLivesAndTheLastLifeEndsInDeath() {
        Phone.onUi(() -> {
            StageScreen stage = stage();
            Sprite ship = fresh();
            Sprite barrier = stage.renderer.layers[4][0];
            // The ship starts with 2 lives and a 4-hit shield.
            ship.timers[0] = 2;
            ship.timers[1] = 4;
            barrier.visible = true;
            barrier.setState(0);
            // Each hit takes one shield hit, going 4 to 3, 2, 1 and 0. The barrier shows state 1
            // with one hit left and state 0 before that.
            for (int shield = 3; shield >= 0; shield--) {
                Phone.call(stage, "hitPlayer", ship);
                assertEquals(shield, ship.timers[1]);
                if (shield > 0) {
                    assertEquals("barrier state", shield == 1 ? 1 : 0, barrier.state);
                }
            }
            assertFalse("the shield is gone", barrier.visible);
            assertEquals("the shield kept the lives", 2, ship.timers[0]);
            // With no shield, a hit takes a life and grants 20 invincibility frames, and a hit
            // during those frames changes nothing.
            Phone.call(stage, "hitPlayer", ship);
            assertEquals(1, ship.timers[0]);
            assertEquals("invincibility frames", 20, ship.counters[1]);
            Phone.call(stage, "hitPlayer", ship);
            assertEquals("no hit while invincible", 1, ship.timers[0]);

            // Invincibility is cleared and power 2 and speed 1 are set, so the death below has
            // levels to drop.
            ship.counters[1] = 0;
            ship.counters[2] = 2;
            ship.counters[3] = 1;
            Phone.call(stage, "hitPlayer", ship);
            assertEquals(0, ship.timers[0]);
            assertEquals("death pattern", 9, ship.step);
            assertEquals("death animation", 3, ship.state);
            Sprite[] items = stage.renderer.layers[8];
            // The single kind 4 item carries power in counters[0] and speed in counters[1].
            assertEquals("the levels are dropped", 1, items.length);
            assertEquals(4, items[0].kind);
            assertEquals(2, items[0].counters[0]);
            assertEquals(1, items[0].counters[1]);
        });
    }

    @Test
    public void e_pickupsRaiseLevelsUpToTheirLimits() {
        Phone.onUi(() -> {
            StageScreen stage = stage();
            Sprite ship = fresh();
            // The pickups run as follows. One state-0 item leaves energy at 900. Four state-1
            // items stop speed at 3, and three state-2 items stop power at 2. Two state-3 items
            // give option level 1 with a single set of four options. The state-4 item gives a
            // 4-hit shield and shows the barrier.
            for (int state : new int[] {0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 4}) {
                Sprite item = copy(16, ship.x, ship.y);
                item.setState(state);
                pick(ship, item);
            }
            assertEquals("energy", 900, ship.timers[2]);
            assertEquals("speed up to 3", 3, ship.counters[3]);
            assertEquals("power up to 2", 2, ship.counters[2]);
            assertEquals("options", 1, ship.counters[4]);
            assertEquals("one set of four options", 4, stage.options.length);
            assertEquals("four-hit shield", 4, ship.timers[1]);
            assertTrue("the barrier is shown", stage.renderer.layers[4][0].visible);

            ship = fresh();
            // A kind 4 drop restores power from counters[0], speed from counters[1] and option
            // level from counters[2].
            Sprite drop = copy(4, ship.x, ship.y);
            drop.counters[0] = 2;
            drop.counters[1] = 3;
            drop.counters[2] = 1;
            pick(ship, drop);
            assertEquals(2, ship.counters[2]);
            assertEquals(3, ship.counters[3]);
            assertEquals(1, ship.counters[4]);
            assertEquals(4, stage.options.length);

            ship = fresh();
            // State 3 is the ship's death animation, as seen in d_.
            ship.setState(3);
            stage.renderer.add(8, copy(16, ship.x, ship.y));
            Phone.call(stage, "checkPickups", ship);
            assertEquals("a dead ship picks nothing up", 1, stage.renderer.layers[8].length);
            assertEquals(0, ship.timers[2]);
        });
    }

    private static void pick(Sprite ship, Sprite item) {
        stage().renderer.add(8, item);
        Phone.call(stage(), "checkPickups", ship);
        // An empty layer 8 shows that the item was taken.
        assertEquals("picked up", 0, stage().renderer.layers[8].length);
    }

    @Test
    public void f_damageBelowTheTopEdgeAndTheBossSharesItsDurability() {
        Phone.onUi(() -> {
            StageScreen stage = stage();
            Sprite ship = fresh();
            Camera view = stage.renderer.camera;
            // row is the tile row 120 pixels below the top of the view, in 16-pixel rows, so the
            // enemy spawns inside the view.
            short row = (short) ((view.offsetY + 120) / 16);
            Phone.call(stage, "loadLevel", (Object) new short[][] {{31, 7, row, 0, 0}});
            Sprite gunship = stage.renderer.layers[5][0];
            assertEquals("durability from durabilityTable", 35, gunship.timers[0]);
            int y = gunship.y;
            // At the view's top edge, damage returns false and takes nothing.
            gunship.moveTo(gunship.x, view.offsetY);
            assertEquals(false, Phone.call(stage, "damage", gunship, 10));
            assertEquals("no damage above the view", 35, gunship.timers[0]);
            gunship.moveTo(gunship.x, y);
            // 10 damage takes the gunship from 35 to 25, and 25 more kills it: damage returns
            // true, the gunship leaves the layer and the ship gains 30 energy.
            assertEquals(false, Phone.call(stage, "damage", gunship, 10));
            assertEquals(25, gunship.timers[0]);
            assertEquals(true, Phone.call(stage, "damage", gunship, 25));
            assertEquals(0, count(5, 31));
            assertEquals("energy for the kill", 30, ship.timers[2]);

            // Kind 47 spawns with a kind 48 tail and four kind 49 links, all sharing
            // stage.bossDurability.
            Phone.call(stage, "loadLevel", (Object) new short[][] {{47, 7, row, 0, 0}});
            Sprite boss = find(47);
            Sprite link = find(49);
            Sprite tail = find(48);
            assertEquals(4, count(5, 49));
            assertEquals(2000, stage.bossDurability);
            // While boss.param is 0, hits on the boss itself cost nothing, but a link hit takes
            // 2000 to 1900; with param 1 a boss hit takes it to 1800.
            Phone.call(stage, "damage", boss, 100);
            assertEquals("no lasting damage on the entry path", 2000, stage.bossDurability);
            Phone.call(stage, "damage", link, 100);
            assertEquals(1900, stage.bossDurability);
            boss.param = 1;
            Phone.call(stage, "damage", boss, 100);
            assertEquals(1800, stage.bossDurability);
            // 1800 damage to the tail does not end the boss, and all six parts remain; one more
            // point on a link removes them all and fires 22 kind 43 missiles.
            assertEquals(false, Phone.call(stage, "damage", tail, 1800));
            assertEquals(6, stage.renderer.layers[5].length);
            assertEquals(true, Phone.call(stage, "damage", link, 1));
            assertEquals(0, count(5, 47) + count(5, 48) + count(5, 49));
            assertEquals("missiles all round", 22, count(5, 43));
        });
    }

    @Test
    public void g_loopingPathReplaysItsStepsThenEnds() {
        int[][][] waves = (int[][][]) Phone.get(StageScreen.class, null, "waves");
        Sprite burster = copy(34, 120, 100);
        // The low four bits of param, here 1, pick waves[1] for stepPattern.
        burster.param = 1;
        // waves[1]: step 1 (40 frames), step 2 (50), step 3 (none), step 4 loops back to step 2
        // twice, then step 5 (1 frame) ends the path.
        int[] framesOnStep = new int[6];
        boolean ended = false;
        int frames = 0;
        // The 1000-frame bound makes a path that never ends fail the test instead of hanging it.
        while (!ended && frames++ < 1000) {
            ended = (Boolean) Phone.call(stage(), "stepPattern", burster, waves, burster.param & 0xF);
            // The tally counts the step the burster is on after each frame. That gives 41 frames
            // on step 1, 153 over the three passes of step 2 and 2 on step 5, while steps 3 and 4
            // get no frame of their own.
            framesOnStep[burster.step]++;
        }
        assertTrue("the path ends", ended);
        assertEquals(196, frames);
        assertArrayEquals("three passes of step 2", new int[] {0, 41, 153, 0, 0, 2}, framesOnStep);
        assertEquals("the path's own param is back", 1, burster.param);
    }

    @Test
    public void h_offScreenFlagsAndClampingIntoView() {
        StageScreen stage = stage();
        Camera view = stage.renderer.camera;
        int left = view.offsetX;
        int top = view.offsetY;
        int right = left + view.viewWidth;
        int bottom = top + view.viewHeight;
        int cx = view.centerX();
        int cy = view.centerY();
        // A spinner's hit box is 16 x 16 round its centre: flagged once wholly past an edge.
        int[][] cases = {{cx, cy, 60, 0, 0}, {left - 9, cy, 60, 0, 4}, {left - 8, cy, 60, 0, 0},
                {right + 9, cy, 60, 0, 8}, {right + 8, cy, 60, 0, 0}, {cx, top - 9, 60, 0, 16},
                {cx, bottom + 9, 60, 0, 32}, {left - 9, top - 9, 60, 0, 20}, {right + 9, bottom + 9, 60, 0, 40},
                {left - 9, cy, 56, 0, 0}, {left + 20, cy, 60, -53, 4}, {left + 20, cy, 60, 0, 0}};
        // In each case row, the first two values are x and y, the next two are the last two
        // arguments to collisionFlags, and the last is the expected flags. The flags are 4 for
        // left, 8 for right, 16 for top and 32 for bottom, combined by OR, so 20 means left and
        // top. With a half-size of 8, x = left - 9 puts the right edge one pixel outside and is
        // flagged, while left - 8 touches the edge and is not. 56 as the third argument clears
        // that left flag, and -53 as the fourth flags a spinner standing inside.
        for (int[] c : cases) {
            Sprite spinner = copy(29, c[0], c[1]);
            assertEquals(Arrays.toString(c), c[4], Phone.call(stage, "collisionFlags", spinner, c[2], c[3]));
        }
        Sprite spinner = copy(29, left - 50, bottom + 50);
        // With 60, the spinner is pulled in from beyond the bottom-left until its hit box lies on
        // the view's left and bottom edges; with 12, only x is clamped.
        Phone.call(stage, "clampToScreen", spinner, 60, 0);
        assertEquals("left edge on the view's", left, spinner.x - 8);
        assertEquals("bottom edge on the view's", bottom, spinner.y + 8);
        spinner.moveTo(right + 50, top - 50);
        Phone.call(stage, "clampToScreen", spinner, 12, 0);
        assertEquals("only sideways", top - 50, spinner.y);
        assertEquals(right, spinner.x + 8);
    }

    @Test
    public void i_aLargeEnemysDeathMidLoopClearsEachEnemyOnce() {
        Phone.onUi(() -> {
            StageScreen stage = stage();
            fresh();
            short row = (short) ((stage.renderer.camera.offsetY + 120) / 16);
            // loadLevel adds the last spawn first: the layer holds spinners, a chaser (60), kind 44.
            short[][] crowd = {{44, 7, row, 0, 0}, {38, 7, row, 0, 0}, {29, 7, row, 0, 0}, {29, 7, row, 0, 0}};
            Phone.call(stage, "loadLevel", (Object) crowd);
            // A shot kills the kind 44 enemy at 4 durability, and its death clears the spinners.
            // The chaser at 60 loses 50 from the clear and 4 from the special, so 60 - 50 - 4 = 6
            // is left.
            find(44).timers[0] = 4;
            Phone.call(stage, "shotHits", copy(7, find(44).x, find(44).y));
            assertEquals("the chaser alone is left", 1, stage.renderer.layers[5].length);
            assertEquals("50 from the clear, 4 from the special", 6, find(38).timers[0]);

            // The layer is emptied first because loadLevel adds to it.
            stage.renderer.layers[5] = new Sprite[0];
            Phone.call(stage, "loadLevel", (Object) crowd);
            // With kind 44 at 50, a clearScreen empties the layer, because the chaser needs both
            // that clear and the one started by kind 44's death.
            find(44).timers[0] = 50;
            Phone.call(stage, "clearScreen");
            assertEquals("the chaser takes both clears", 0, stage.renderer.layers[5].length);

            stage.renderer.layers[5] = new Sprite[0];
            Phone.call(stage, "loadLevel", (Object) new short[][] {crowd[0], crowd[2], crowd[3]});
            find(44).timers[0] = 1;
            // At 1199 ticks, one updateEnemies ages kind 44 out, and its clear removes the
            // spinners.
            find(44).ticks = 1199;
            Phone.call(stage, "updateEnemies");
            assertEquals("aged out, its clear takes the spinners", 0, stage.renderer.layers[5].length);
        });
    }

    @Test
    public void j_aGrabMarkerIsRemovedOnceWhenItsTurretGoesAsItLeavesTheView() {
        Phone.onUi(() -> {
            StageScreen stage = stage();
            fresh();
            // The emitters are emptied so that updateEffects adds nothing to layer 9.
            stage.emitters = new int[0][];
            Camera view = stage.renderer.camera;
            // The marker sits 100 pixels below the view and is linked to a kind 26 turret, while
            // the kind 10 spark lies inside the view; after the update only the spark remains.
            Sprite marker = copy(8, view.offsetX, view.offsetY + view.viewHeight + 100);
            marker.link = copy(26, marker.x, marker.y);
            stage.renderer.layers[9] = new Sprite[] {copy(10, view.offsetX + 40, view.offsetY + 40), marker};
            Phone.call(stage, "updateEffects");
            assertEquals("the spark stays", 10, stage.renderer.layers[9][0].kind);
            assertEquals(1, stage.renderer.layers[9].length);
        });
    }
}
