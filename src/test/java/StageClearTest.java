/*
 * Plays stage 0 to its end and checks what clearing it records in save group 1. Inside whilePaused
 * the stage is given an ended state, with no scrolling and no enemies, and a known score, lives,
 * power and speed. frameDelay is then set to 0 before the test waits for stage select. Both the
 * values in memory and the record written to the save are checked against those settings.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Clearing stage 0 saves the results, opens stage 1 and goes to stage select. */
public class StageClearTest {

    @Test
    public void clearingAStageSavesItAndOpensTheNext() throws IOException {
        Phone.start();
        Phone.press(Phone.FIRE, "the main menu", () -> Phone.at(2));
        Phone.newGame();
        // The end of the level: no scrolling and no enemy left (nor anything that shoots).
        Phone.whilePaused(() -> {
            StageScreen stage = Phone.stage();
            stage.scrollSpeed = 0;
            stage.score = 1234;
            for (int layer : new int[] {1, 2, 5, 7}) {
                stage.renderer.layers[layer] = new Sprite[0];
            }
            Phone.player().timers[0] = 4;
            Phone.player().counters[2] = 1;
            Phone.player().counters[3] = 2;
        });
        GameCanvas.frameDelay = 0;
        Phone.waitFor("stage select", () -> Phone.at(10));

        // Int slot 0 keeps stage 0's best score, and int 1 set to 1 marks stage 1 as open.
        assertEquals("best score of stage 0", 1234, GameCanvas.getIntOne(0));
        assertEquals("stage 1 open", 1, GameCanvas.getIntOne(1));
        assertEquals("stage 2 still locked", 0, GameCanvas.getIntOne(2));
        assertEquals("highest open stage", 1, GameCanvas.getByteOne(1));
        assertEquals("next stage", 1, GameCanvas.getByteOne(0));
        assertEquals("lives", 4, GameCanvas.getByteOne(2));
        assertEquals("power", 1, GameCanvas.getByteOne(6));
        assertEquals("speed", 2, GameCanvas.getByteOne(4));
        // Stage select opens with the next stage, stage 1, selected.
        assertEquals(1, ((OptionsScreen) Phone.canvas("currentScreen")).selected);

        // And written: ints, then 51 shorts, then the bytes.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Assets.readSave(1)));
        // Int 0 is the score and int 1 the open flag. Skipping ints 2 to 8 (28 bytes) and the 51
        // shorts (102 bytes) reaches the seven bytes.
        assertEquals(1234, saved.readInt());
        assertEquals(1, saved.readInt());
        saved.skipBytes(7 * 4 + 51 * 2);
        byte[] bytes = new byte[7];
        saved.readFully(bytes);
        // In order, the bytes are next stage 1, highest open stage 1, lives 4, speed 2 at index 4
        // and power 1 at index 6.
        assertEquals("[1, 1, 4, 0, 2, 0, 1]", java.util.Arrays.toString(bytes));
    }
}
