// Stand-in for the platform's parameters of a mobile form to show: the form parameters plus client parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class MobileFormShowParameter extends FormShowParameter {

    private final Map<String, Object> clientParams = new HashMap<>();

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    public Map<String, Object> getClientParams() {
        return clientParams;
    }
}
