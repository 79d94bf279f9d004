/*
 * Every test plays the same game through Phone, in name order. The class start goes from the title
 * to the main menu and begins a new game. loseLastLife pauses play, leaves the ship one life,
 * drops a copy of template 20 (the enemy bullet) on it, and waits for stage sub-state 5, the
 * continue screen. Test a continues, b quits to stage select (screen 10), and c starts stage 0
 * again from there and lets the continue timer run out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Losing the last life and the continue screen's three ways out: one game, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.press(Phone.FIRE, "the main menu", () -> Phone.at(2));
        Phone.newGame();
    }

    /** One life left and an enemy bullet on the ship: play goes on until the continue screen. */
    private static void loseLastLife() {
        Phone.waitFor("the ship's entry", () -> Phone.player().step != 10);
        Phone.whilePaused(() -> {
            Sprite ship = Phone.player();
            // timers[0] is the durability, so a single hit ends the last life.
            ship.timers[0] = 1;
            ship.timers[1] = 0;
            ship.counters[1] = 0;
            ship.timers[2] = 0;
            Sprite bullet = Phone.stage().renderer.templates[20].copy();
            bullet.moveTo(ship.x, ship.y);
            // The copy goes into the layer its template names.
            Phone.stage().renderer.add(bullet.layer, bullet);
        });
        Phone.waitFor("the continue screen", () -> Phone.at(6, 5));
        assertEquals(0, Phone.player().timers[0]);
    }

    @Test
    public void a_continueRestartsWithSixLives() {
        loseLastLife();
        // While the continue screen waits, the ship stays in step 9.
        assertEquals("death pattern", 9, Phone.player().step);
        Phone.press(Phone.SOFT_LEFT, "play", () -> Phone.at(6, 1));
        assertEquals(6, Phone.player().timers[0]);
        // After a continue, timers[2] holds 900 again.
        assertEquals(900, Phone.player().timers[2]);
        assertEquals("the entry again", 10, Phone.player().step);
    }

    @Test
    public void b_quitGoesToStageSelect() {
        loseLastLife();
        Phone.press(Phone.SOFT_RIGHT, "stage select", () -> Phone.at(10));
    }

    @Test
    public void c_timeOutGoesToStageSelect() {
        // Test b left the game on stage select, where fire opens stage 0.
        Phone.press(Phone.FIRE, "stage 0", () -> Phone.at(6, 1));
        loseLastLife();
        int timer = Phone.stage().timer;
        GameCanvas.frameDelay = 0;
        Phone.frames(5);
        // Five frames are enough for the continue timer to fall.
        assertTrue("counts down", Phone.stage().timer < timer);
        Phone.waitFor("stage select", () -> Phone.at(10));
    }
}
