// Stand-in for the HR platform's init-data output parameter (the platform type is never named by
// the project): one InitOutMessage per import row id.
package kd.hr.hbp.common.init;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitOutParam {

    private final Map<Long, InitOutMessage> data = new LinkedHashMap<>();

    /** Marks the row as passed; the message is the last non-blank of the two texts. */
    public void addSuccessMsg(Long id, String info, String message) {
        String text = message != null && !message.isEmpty() ? message : info;
        data.put(id, new InitOutMessage(true, text == null ? "" : text));
    }

    public void addErrorMsg(Long id, String message) {
        data.put(id, new InitOutMessage(false, message));
    }

    public Map<Long, InitOutMessage> getData() {
        return data;
    }
}
