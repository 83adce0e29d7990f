/*
 * Integer view type codes used by GuideAdapter when it reports each row's type.
 */
package addons;

public class GuideMode {
    public static int MODE_NONE = 0;

    public static int MODE_EXPRESS_AD = 1;

    public static int MODE_ADVANCED_AD = 2;
}
