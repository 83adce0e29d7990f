/*
 * Global static fields that any code may read or write directly.
 */
package app.reviews;

public class AppFlags {

    public static String text;
    public static boolean firstFlag;
    public static boolean secondFlag;
    public static boolean thirdFlag;

}
