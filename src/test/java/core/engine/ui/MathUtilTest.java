/*
 * Checks MathUtil's integer trigonometry scaled by 100 at right angles, including negative and
 * over-360 angles, and the inverse angle functions in every quadrant.
 */
package core.engine.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void sinAndCosAtRightAngles() {
        int[] angles = { 0, 90, 180, 270, -90, 450, 720 };
        // The -90 entry matches 270, 450 matches 90, and 720 matches 0, so angles are reduced
        // modulo 360.
        int[] sin = { 0, 100, 0, -100, -100, 100, 0 };
        int[] cos = { 100, 0, -100, 0, 0, 0, 100 };
        for (int i = 0; i < angles.length; i++) {
            assertEquals("sin " + angles[i], sin[i], MathUtil.sin(angles[i], 100));
            assertEquals("cos " + angles[i], cos[i], MathUtil.cos(angles[i], 100));
            assertEquals(sin[i], MathUtil.offsetY(angles[i], 100));
            assertEquals(cos[i], MathUtil.cosScaled(angles[i], 100));
        }
        assertEquals(50, MathUtil.sin(30, 100));
    }

    @Test
    public void angleInAllQuadrants() {
        assertEquals(0, MathUtil.angle(10, 0));
        assertEquals(90, MathUtil.angle(0, 10));
        assertEquals(180, MathUtil.angle(-10, 0));
        assertEquals(270, MathUtil.angle(0, -10));
        assertEquals(45, MathUtil.angle(10, 10));
        assertEquals(135, MathUtil.angleTo(-10, 10));
        assertEquals(225, MathUtil.angleTo(-10, -10));
        assertEquals(315, MathUtil.angleTo(10, -10));
        // A zero vector yields 0 rather than failing.
        assertEquals(0, MathUtil.angle(0, 0));
        int a = MathUtil.angle(100, 58);
        // atan(58/100) is about 30.1 degrees, so the result may be off by 1.
        assertEquals(30, a, 1);
    }
}
