/**
 * The table each entry point compares its guard token with: StageScreen's guard0 to guard7,
 * then GameCanvas's guardToken8 to guardToken13. guards and tokens are the same array.
 */
public final class GuardConstants {

    public static final int[] tokens = {7762, 38496, 26912, 9574, 13677, 62176, 23750, 54825,
            51441, 12627, 21565, 32297, 14941, 52492};

    public static final int[] guards = tokens;

    private GuardConstants() {
    }
}
