// Stand-in for the platform's request context: one shared context (never null) whose user, language,
// client and login address tests and the launcher can set. The user id defaults to the system
// property standin.userId (default 1).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    private static volatile Long userId;
    private static volatile Lang lang = Lang.zh_CN;
    private static volatile String client = "web";
    private static volatile String loginIP = "localhost";

    private RequestContext() {
    }

    public static RequestContext get() {
        return INSTANCE;
    }

    /** Sets the current user; null goes back to the standin.userId setting. */
    public static void setUserId(Long id) {
        userId = id;
    }

    public static void reset() {
        userId = null;
        lang = Lang.zh_CN;
        client = "web";
        loginIP = "localhost";
    }

    public long getCurrUserId() {
        Long id = userId;
        if (id != null) {
            return id;
        }
        return Long.parseLong(System.getProperty("standin.userId", "1").trim());
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public Lang getLang() {
        return lang;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
