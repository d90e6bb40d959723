/*
 * Null-safe emptiness check that returns true for any string of at least one character, whitespace
 * included.
 */
package so.plotline.insights.Helpers;

public class StringHelper {
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
