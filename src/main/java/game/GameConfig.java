/*
 * Holds starting gold, a list position and a version code, which evaluates to 10.
 */
package game;

public final class GameConfig
{
    public static int startGold  = 52;
    public static int listX  = 38;
    public static int listY = 49;
    public static final int versionCode = 7 + (Platform.isNotN5800 ? 2 : 0) + 1;
}
