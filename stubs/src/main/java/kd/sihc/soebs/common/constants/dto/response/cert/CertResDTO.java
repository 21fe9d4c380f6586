// Stand-in for the sibling app's licence-check response: success flag, message and result.
package kd.sihc.soebs.common.constants.dto.response.cert;

public class CertResDTO<T> {

    private final boolean success;
    private final String message;
    private final T result;

    public CertResDTO(boolean success, String message, T result) {
        this.success = success;
        this.message = message;
        this.result = result;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "CertResDTO{success=" + success + ", message=" + message + ", result=" + result + "}";
    }
}
