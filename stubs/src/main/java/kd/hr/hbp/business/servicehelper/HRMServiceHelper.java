// Stand-in for the HR platform's remote HR-service call helper: hands the call to the replacement
// registered in standin.Remote under "app/service.method".
package kd.hr.hbp.business.servicehelper;

import standin.Remote;

public class HRMServiceHelper {

    public static Object invokeHRService(String appId, String serviceName, String method, Object[] params) {
        return Remote.call(Remote.key(appId, serviceName, method), params == null ? new Object[0] : params);
    }
}
