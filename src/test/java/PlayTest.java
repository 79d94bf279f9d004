/*
 * Drives one game through its menus and play, from the title to a new game, pause and resume, the
 * in-game menu and stage select. The methods share this running game and run in name order, so
 * each one starts where the previous one stopped. startGame reaches the main menu once for the
 * whole class, and a_ then starts stage 0. b_ and c_ return to play after their checks, and c_
 * ends back at the main menu, where d_ needs to begin. Frame counts and the camera position show
 * whether the world is moving or frozen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, pause, the in-game menu and stage select: one game, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.press(Phone.FIRE, "the main menu", () -> Phone.at(2));
    }

    /**
     * The cast holds only while stage select is the current screen; on any other screen the cast
     * throws ClassCastException.
     */
    private static OptionsScreen select() {
        return (OptionsScreen) Phone.canvas("currentScreen");
    }

    @Test
    public void a_newGameStartsStageZero() {
        Phone.newGame();
        // Byte slot 0 of group one holds the stage being played, as d_ confirms by reading 2 after
        // it starts stage 2.
        assertEquals(0, GameCanvas.getByteOne(0));
        Sprite ship = Phone.player();
        assertEquals(0, ship.kind);
        Camera view = Phone.stage().renderer.camera;
        // The ship's y must lie strictly between the view's top and bottom edges in world
        // coordinates.
        assertTrue("ship in view", ship.y > view.offsetY && ship.y < view.offsetY + view.viewHeight);
        int y = Phone.stage().cameraY;
        Phone.frames(3);
        // cameraY falls over three frames, so the level scrolls toward smaller y.
        assertTrue("the level scrolls", Phone.stage().cameraY < y);
    }

    @Test
    public void b_leftSoftKeyPausesAndTheResumeKeyGoesOn() {
        Phone.press(Phone.SOFT_LEFT, "the pause", () -> Phone.at(6, 3));
        assertTrue(GameCanvas.paused);
        // frameCount is sampled before and after three frames; an unchanged value shows the stage
        // is not updated while paused.
        int frame = Phone.stage().frameCount;
        Phone.frames(3);
        assertEquals("frozen while paused", frame, Phone.stage().frameCount);
        // The first canvas sprite is tapped rather than a key pressed, and the pause must then
        // give way to play.
        Phone.tap(GameCanvas.sprites[0], "play", () -> Phone.at(6, 1));
        assertFalse(GameCanvas.paused);
        Phone.frames(3);
        assertTrue(Phone.stage().frameCount > frame);
    }

    @Test
    public void c_rightSoftKeyOpensTheInGameMenu() {
        Phone.press(Phone.SOFT_RIGHT, "the in-game menu", () -> Phone.at(6, 2));
        // These are the in-game menu's six entries in display order.
        assertArrayEquals(new byte[] {0, 7, 5, 6, 1, 2}, GameCanvas.menuTable[2]);
        int frame = Phone.stage().frameCount;
        Phone.frames(3);
        assertEquals("frozen in the menu", frame, Phone.stage().frameCount);
        // A second right soft key press at the menu's root closes it and resumes play.
        Phone.press(Phone.SOFT_RIGHT, "play (back at the root)", () -> Phone.at(6, 1));
        Phone.frames(3);
        assertTrue(Phone.stage().frameCount > frame);

        // Byte 1 is the highest open stage, so stages 0 to 2 are opened directly instead of
        // clearing them in play.
        GameCanvas.setByteOne(1, 2); // stages 0 to 2 open, for stage select below
        Phone.press(Phone.SOFT_RIGHT, "the in-game menu", () -> Phone.at(6, 2));
        // Choosing item 1 leaves the game for the main menu, which is where d_ starts.
        Phone.choose(1, "the main menu", () -> Phone.at(2));
    }

    @Test
    public void d_stageSelectStartsOnlyOpenStages() {
        // The main menu's first entry is item 4, which choose(4) opens as stage select.
        assertEquals(4, GameCanvas.menuTable[0][0]);
        Phone.choose(4, "stage select", () -> Phone.at(10));
        // Stage select is entered, left with the right soft key and entered again, which checks
        // that the way back works.
        Phone.press(Phone.SOFT_RIGHT, "the main menu (back)", () -> Phone.at(2));
        Phone.choose(4, "stage select", () -> Phone.at(10));
        assertEquals(0, select().selected);
        Phone.press(Phone.LEFT);
        Phone.frames(2);
        // The selection does not wrap below stage 0.
        assertEquals("no stage before the first", 0, select().selected);
        // The cursor moves onto stage 3 even though it is locked, so the lock is enforced only
        // when a start is tried.
        for (int s = 1; s <= 3; s++) {
            int next = s;
            Phone.press(Phone.RIGHT, "stage " + s, () -> select().selected == next);
        }
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        // Fire on locked stage 3 leaves stage select showing after three frames.
        assertTrue("stage 3 is locked", Phone.at(10));
        Phone.press(Phone.LEFT, "stage 2", () -> select().selected == 2);
        Phone.press(Phone.FIRE, "stage 2 to start", () -> Phone.at(6, 1));
        assertEquals(2, GameCanvas.getByteOne(0));
    }
}
