/*
 * Concatenates two strings with plain string concatenation.
 */
package unnamed;

public final class StringUtils {
    public static String join(String first, String second) {
        return first + second;
    }
}
