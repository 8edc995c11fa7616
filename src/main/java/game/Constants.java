/*
 * Holds program-wide values as public static, non-final fields, so any class can read or change
 * them at run time.
 */
package game;

public final class Constants
{
    public static boolean debugMode = false;
    public static String codeA = "64";
    public static String codeB = "028";
    public static String codeC = "Z600";
    public static String serviceNumber = "10086";
    public static boolean registered = false;
}
