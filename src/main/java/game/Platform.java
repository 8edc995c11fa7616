/*
 * Sets both flags to true by comparing two fixed, different strings.
 */
package game;

public final class Platform
{
    public static final boolean isNotN5800;
    public static final boolean deviceIsNotN5800 = isNotN5800 = !"N73".equals("N5800");
}
