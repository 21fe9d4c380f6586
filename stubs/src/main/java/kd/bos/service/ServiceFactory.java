// Stand-in for the platform's service registry: registered implementations, plus plain defaults
// for the operation-log service (journals "log") and the internationalisation service (the user's
// bos_user.dateformat from the store, "yyyy-MM-dd" when the user has none).
package kd.bos.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.inte.api.IInteService;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import standin.Journal;
import standin.Store;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private static final ILogService DEFAULT_LOG_SERVICE = new ILogService() {
        @Override
        public void addLog(OpLogAppInfo info) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("userId", info.getUserID());
            entry.put("bizAppId", info.getBizAppID());
            entry.put("bizObjId", info.getBizObjID());
            entry.put("opKey", info.getOpKey());
            entry.put("opName", info.getOpName());
            entry.put("opDesc", describe(info.getOpDesc(), info.getOpDescArgs()));
            entry.put("clientType", info.getClientType());
            entry.put("clientIp", info.getClientIP());
            entry.put("opTime", info.getOpTime());
            Journal.record("log", entry);
        }
    };

    private static final IInteService DEFAULT_INTE_SERVICE = new IInteService() {
        @Override
        public String getDateFormat(long userId) {
            DynamicObject user = Store.find("bos_user", userId);
            String format = user == null ? "" : user.getString("dateformat");
            return format.isEmpty() ? "yyyy-MM-dd" : format;
        }
    };

    /** Registers (or, with null, removes) the implementation handed out for a service type. */
    public static <T> void register(Class<T> type, T implementation) {
        if (implementation == null) {
            SERVICES.remove(type);
        } else {
            SERVICES.put(type, implementation);
        }
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            if (type == ILogService.class) {
                service = DEFAULT_LOG_SERVICE;
            } else if (type == IInteService.class) {
                service = DEFAULT_INTE_SERVICE;
            } else {
                throw new IllegalStateException("no service registered for " + type.getName());
            }
        }
        return type.cast(service);
    }

    private static String describe(MultiLangEnumBridge desc, String[] args) {
        if (desc == null) {
            return null;
        }
        String text = desc.loadKDString();
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, (Object[]) args);
    }
}
