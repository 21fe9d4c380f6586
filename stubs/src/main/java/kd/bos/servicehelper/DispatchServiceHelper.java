// Stand-in for the platform's cross-app service dispatcher: hands the call to the replacement
// registered in standin.Remote under "app/service.method" (the cloud id is not part of the key).
package kd.bos.servicehelper;

import standin.Remote;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String method,
                                          Object... params) {
        return Remote.call(Remote.key(appId, serviceName, method), params == null ? new Object[0] : params);
    }
}
