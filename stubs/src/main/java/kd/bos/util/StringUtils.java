// Stand-in for the platform's string helper (util package): a null-safe emptiness check.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
