// Stand-in for the platform's string helper: the few null-safe checks the project calls.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The text after the first separator; "" when it is absent. */
    public static String substringAfter(String value, String separator) {
        if (isEmpty(value)) {
            return value;
        }
        if (separator == null) {
            return "";
        }
        int pos = value.indexOf(separator);
        return pos < 0 ? "" : value.substring(pos + separator.length());
    }
}
