/*
 * The tests share one game from the title onward and run in name order, so each starts where the
 * last one stopped. The game is driven by keys and taps. Private canvas fields are read by
 * reflection. The tests cover the way into the main menu, the sound submenu's volume cycle and
 * when it is saved, the help and about dialogs, the menu table and cursor once a second stage is
 * open, and exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title, main menu, its submenu and dialogs, and exit: one game, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    private static byte group() {
        // Group 0 is the main menu and group 1 the sound submenu.
        return (Byte) Phone.canvas("selectedGroup");
    }

    private static String dialogText() {
        // Dialog keeps its wrapped text as a private array of lines.
        return String.join(" ", (String[]) Phone.get(Dialog.class, GameCanvas.dialog, "lines"));
    }

    @Test
    public void a_titleGoesToTheMenuOnAKeyOrATap() {
        Phone.press(Phone.FIRE, "the main menu", () -> Phone.at(2));
        assertEquals(0, GameCanvas.menuState);
        Phone.press(Phone.SOFT_RIGHT, "the title (back at the root)", () -> Phone.at(1));
        // A tap at the centre of the 240 x 320 screen also leaves the title.
        Phone.tap(120, 160, "the main menu", () -> Phone.at(2));
    }

    @Test
    public void b_soundItemCyclesTheVolumeAndBackSavesIt() {
        // Slot 0 of byte zero holds the volume, 2 at first.
        assertEquals(2, Phone.volume());
        Phone.choose(7, "the sound submenu", () -> group() == 1);
        // Each fire steps the level up and wraps after 3: 2, 3, 0, 1.
        for (int level : new int[] {3, 0, 1}) {
            Phone.press(Phone.FIRE, "volume " + level, () -> Phone.volume() == level);
            // Level n shows label code 8 + n, so level 0 shows 8.
            assertEquals("label of level " + level, 8 + level, GameCanvas.menuTable[1][0]);
        }
        // Written on the way back, not on each change.
        assertEquals(2, Assets.readSave(0)[4]);
        Phone.press(Phone.SOFT_RIGHT, "the main menu", () -> group() == 0);
        // Slot 4 of save record 0 keeps the volume.
        assertEquals(1, Assets.readSave(0)[4]);
        assertEquals(1, Phone.volume());
    }

    @Test
    public void c_helpAndAboutShowTheirTextUntilBack() {
        Phone.choose(5, "the help dialog", () -> GameCanvas.menuState == 1 && Phone.ready());
        String help = Assets.decodeText(Assets.readEntry("/menu.pak", 29));
        // Whitespace is dropped because wrapping into lines changes it.
        assertEquals(help.replaceAll("\\s", ""), dialogText().replaceAll("\\s", ""));
        Phone.press(Phone.SOFT_RIGHT, "the menu", () -> GameCanvas.menuState == 0 && Phone.ready());
        assertNull(GameCanvas.dialog);

        Phone.choose(6, "the about dialog", () -> GameCanvas.menuState == 2 && Phone.ready());
        // The text has the name-and-version form GameMIDlet builds from the JAD properties.
        assertEquals("Shooter 1.0.0", dialogText());
        assertEquals(3, GameCanvas.dialog.mode);
        Phone.press(Phone.SOFT_RIGHT, "the menu", () -> GameCanvas.menuState == 0 && Phone.ready());
        assertEquals(2, Phone.screen());
    }

    @Test
    public void d_menuTableAndWayBack() {
        // No stage beyond the first is open: no stage select; only root groups get tables.
        assertArrayEquals(new byte[] {3, 7, 5, 6, 2}, GameCanvas.menuTable[0]);
        assertNull(GameCanvas.menuTable[2]);
        // GameScreen.update rebuilds the table only when the menu is entered, hence the trip
        // through the title after the stage flag is set.
        GameCanvas.setByteOne(1, 1);
        Phone.press(Phone.SOFT_RIGHT, "the title", () -> Phone.at(1));
        Phone.press(Phone.FIRE, "the main menu", () -> Phone.at(2));
        assertArrayEquals(new byte[] {4, 3, 7, 5, 6, 2}, GameCanvas.menuTable[0]);
        // Left from the first item wraps round to the last.
        Phone.press(Phone.LEFT, "the last item", () -> Phone.menuItem() == 2);
        // Back from the sound submenu lands on its entry, now the third item.
        Phone.choose(7, "the sound submenu", () -> group() == 1);
        Phone.press(Phone.SOFT_RIGHT, "the main menu", () -> group() == 0);
        // In {4, 3, 7, ...} item 7 sits at index 2.
        assertEquals(7, Phone.menuItem());
        assertEquals(2, (byte) (Byte) Phone.canvas("selectedItem"));
        // The flag is reset so the exit test sees the usual menu.
        GameCanvas.setByteOne(1, 0);
    }

    @Test
    public void e_exitEndsTheMidlet() {
        Phone.choose(2, "the game loop to end", () -> GameCanvas.finished);
        int frame = Assets.frameCounter;
        Phone.sleep(500);
        // The loop has returned, so the frame counter stops.
        assertEquals("frames after the end", frame, Assets.frameCounter);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Assets.midlet);
    }
}
