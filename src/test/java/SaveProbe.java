/**
 * Started twice by SaveRestartTest in its own JVM: runs the game with MicroEmulator's file
 * record store, reaches the main menu (which loads and writes the saves), optionally turns the
 * volume up to high through the sound submenu, and prints what the saves hold.
 */
public final class SaveProbe {

    public static void main(String[] args) {
        try {
            Phone.start("--rms", "file");
            Phone.press(Phone.FIRE, "the main menu", () -> Phone.at(2));
            if (args.length > 0) {
                Phone.choose(7, "the sound submenu", () -> Phone.menuItem() != 7);
                Phone.press(Phone.FIRE, "volume high", () -> Phone.volume() == 3);
                Phone.press(Phone.SOFT_RIGHT, "the main menu", () -> Phone.menuItem() == 7);
            }
            int launches = ((int[][]) Phone.canvas("intData"))[0][0];
            System.out.println("launches=" + launches + " volume=" + Phone.volume());
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
}
