/**
 * Integer trigonometry. Angles are degrees << 8 with 90 degrees pointing down the screen, and
 * results are scaled by 256.
 */
public final class MathUtil {

    private MathUtil() {
    }

    public static int sin(int angle) {
        return (int) Math.floor(Math.sin(Math.toRadians(angle / 256.0)) * 256 + 0.5);
    }

    public static int cos(int angle) {
        return sin(angle + (90 << 8));
    }

    /**
     * Returns the heading of (dx, dy) in -180..180 degrees << 8. CLDC has no atan, so the arc
     * tangent of the smaller over the larger component comes from its series, taken after one
     * half-angle step so that the argument stays below tan(22.5 degrees).
     */
    public static int atan2(int dy, int dx) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        double ax = Math.abs((double) dx);
        double ay = Math.abs((double) dy);
        double t = Math.min(ax, ay) / Math.max(ax, ay);
        double h = t / (1.0 + Math.sqrt(1.0 + t * t));
        double h2 = h * h;
        double degrees = Math.toDegrees(2 * h * (1 - h2 * (1.0 / 3 - h2 * (1.0 / 5 - h2 * (1.0 / 7 - h2 / 9)))));
        if (ay > ax) {
            degrees = 90 - degrees;
        }
        if (dx < 0) {
            degrees = 180 - degrees;
        }
        if (dy < 0) {
            degrees = -degrees;
        }
        return (int) Math.floor(degrees * 256 + 0.5);
    }

    /**
     * Square root of a 24.8 fixed-point value, also 24.8: sqrt(512) is 362, the root of 2.
     */
    public static int sqrt(int value) {
        return (int) Math.sqrt((double) value * 256);
    }

    public static int clamp(int value, int limit) {
        return value > limit ? limit : value < -limit ? -limit : value;
    }
}
