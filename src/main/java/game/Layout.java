/*
 * Global layout value holding a scroll bar y position that starts at 49.
 */
package game;

public final class Layout
{
    public static int scrollBarY = 49;
}
