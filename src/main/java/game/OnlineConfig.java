/*
 * Single global online switch, false until code sets it.
 */
package game;

public final class OnlineConfig
{
    public static boolean enabled;
}
