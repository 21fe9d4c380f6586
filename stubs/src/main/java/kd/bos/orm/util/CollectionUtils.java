// Stand-in for the platform's collection helper (orm package): a null-safe emptiness check for maps.
package kd.bos.orm.util;

import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
