/*
 * Single global debug switch, false until code sets it.
 */
package game;

public final class DebugFlags
{
    public static boolean enabled;
}
