// Stand-in for the HR platform's init-data row result: success flag and message of one import row.
package kd.hr.hbp.common.init;

public class InitOutMessage {

    private final boolean success;
    private final String message;

    public InitOutMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "{success=" + success + ", message=" + message + "}";
    }
}
