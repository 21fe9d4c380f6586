// Stand-in for the platform's parameters of a mobile bill form to show: the bill parameters plus client
// parameters.
package kd.bos.bill;

import java.util.HashMap;
import java.util.Map;

public class MobileBillShowParameter extends BillShowParameter {

    private final Map<String, Object> clientParams = new HashMap<>();

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    public Map<String, Object> getClientParams() {
        return clientParams;
    }
}
