// Stand-in for the platform's permission utility: the app id is the app number itself.
package kd.bos.permission.cache.util;

public class PermCommonUtil {

    public static String getAppIdFromSuspectedAppNum(String appNum) {
        return appNum;
    }
}
