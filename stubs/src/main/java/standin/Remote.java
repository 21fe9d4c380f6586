// Stand-in (not platform code): the registry of replacements for other apps' remote services,
// keyed by "app/service.method" (e.g. "hrpi/IHRPIPersonService.getPersonBaseInfo"). The
// replacements in RemoteServices and RemoteTasks are registered when this class loads; tests may
// register their own. Calling a target nobody registered fails.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Remote {

    private static final Map<String, Function<Object[], Object>> TARGETS = new ConcurrentHashMap<>();

    static {
        RemoteServices.registerAll();
        RemoteTasks.registerAll();
    }

    private Remote() {
    }

    public static String key(String app, String service, String method) {
        return app + "/" + service + "." + method;
    }

    public static void register(String key, Function<Object[], Object> impl) {
        TARGETS.put(key, impl);
    }

    public static Object call(String key, Object[] params) {
        Function<Object[], Object> impl = TARGETS.get(key);
        if (impl == null) {
            throw new IllegalStateException("no remote service registered for " + key);
        }
        return impl.apply(params == null ? new Object[0] : params);
    }
}
