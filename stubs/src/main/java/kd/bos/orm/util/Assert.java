// Stand-in for the platform's assertion helper.
package kd.bos.orm.util;

public class Assert {

    public static void notNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("the argument must not be null");
        }
    }
}
