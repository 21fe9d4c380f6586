// Stand-in for the platform's resource (multi-language text) manager: the text is returned as written.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Without args the text comes back unchanged (callers format it themselves);
     * with args it is formatted with String.format.
     */
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
