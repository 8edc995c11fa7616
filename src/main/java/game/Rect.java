/*
 * Mutable rectangle with integer position and size. contains is half-open, so points on the right
 * and bottom edges lie outside. intersects needs positive sizes on both sides and strict overlap:
 * (0,0,10,10) and (10,0,5,5) only touch, so they do not intersect.
 */
package game;

public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setBounds(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public final void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setPosition(int x, int y) {
        moveTo(x, y);
    }

    public final int left() {
        return x;
    }

    public final int right() {
        return x + width;
    }

    public final boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public static boolean intersects(Rect a, Rect b) {
        return a.width > 0 && a.height > 0 && b.width > 0 && b.height > 0
                && a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
    }
}
