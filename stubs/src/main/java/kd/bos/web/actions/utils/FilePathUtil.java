// Stand-in for the platform's file path utility: normalises separators of a stored file path.
package kd.bos.web.actions.utils;

public class FilePathUtil {

    public static String dealPath(String path, String type) {
        if (path == null) {
            return null;
        }
        String result = path.replace('\\', '/');
        while (result.contains("//")) {
            result = result.replace("//", "/");
        }
        return result;
    }
}
