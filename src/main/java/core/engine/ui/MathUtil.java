/*
 * Integer trigonometry in whole degrees from a quarter-wave table scaled to 1024: sin and cos
 * multiply a radius by a table value and divide by 1024, and angle inverts the table to turn a
 * vector into degrees 0 to 359. Every other public method forwards to sin, cos or angle.
 */
package core.engine.ui;

public class MathUtil {

    /**
     * One value per degree from 0 through 90, rising from 0 to 1024; sin1024 folds every other
     * angle onto these.
     */
    private static final short[] SIN = { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265,
            282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602,
            616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859,
            868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998,
            1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024 };

    private static int sin1024(int a) {
        // Normalises any int, negatives included, into 0..359: -30 becomes 330, which reads as
        // -SIN[30].
        a = (a % 360 + 360) % 360;
        if (a <= 90) {
            return SIN[a];
        }
        if (a <= 180) {
            return SIN[180 - a];
        }
        if (a <= 270) {
            return -SIN[a - 180];
        }
        return -SIN[360 - a];
    }

    public static int sin(int angle, int r) {
        // Example: sin(30, 100) is 100 * 512 / 1024 = 50; integer division truncates toward zero.
        return r * sin1024(angle) / 1024;
    }

    public static int cos(int angle, int r) {
        // Reducing before adding 90 keeps the sum small; cos(0, r) reads SIN[90] = 1024 and
        // returns r.
        return r * sin1024(angle % 360 + 90) / 1024;
    }

    public static int sinScaled(int angle, int r) {
        return sin(angle, r);
    }

    public static int cosScaled(int angle, int r) {
        return cos(angle, r);
    }

    public static int offsetX(int angle, int r) {
        return cos(angle, r);
    }

    public static int offsetY(int angle, int r) {
        return sin(angle, r);
    }

    public static int projectX(int angle, int r) {
        return cos(angle, r);
    }

    public static int projectY(int angle, int r) {
        return sin(angle, r);
    }

    public static int waveX(int angle, int r) {
        return cos(angle, r);
    }

    public static int waveY(int angle, int r) {
        return sin(angle, r);
    }

    public static int polarX(int angle, int r) {
        return cos(angle, r);
    }

    public static int polarY(int angle, int r) {
        return sin(angle, r);
    }

    public static int angle(int dx, int dy) {
        // Long values keep the cross products below from overflowing int for large distances.
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        int a = 0;
        // Steps to the first angle whose tangent reaches |dy|/|dx| by comparing cross products:
        // (0, 5) runs to 90, while (0, 0) stops at 0.
        while (a < 90 && SIN[a] * ax < SIN[90 - a] * ay) {
            a++;
        }
        // Reflects into the right quadrant: (-1, 0) gives 180, (1, -1) gives 315, and the final
        // modulo turns 360 into 0.
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        return a % 360;
    }

    public static int angleTo(int dx, int dy) {
        return angle(dx, dy);
    }
}
