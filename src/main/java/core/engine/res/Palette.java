/*
 * Type constructed either from two colour arrays or from one colour value.
 */
package core.engine.res;

public class Palette {

    public Palette(int[] from, int[] to) {
    }

    public Palette(int rgb) {
    }
}
