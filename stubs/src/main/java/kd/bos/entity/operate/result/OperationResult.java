// Stand-in for the platform's result of an operation: success and the error or validation messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private List<OperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    /** The messages (a mutable list; may be set to null). */
    public List<OperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

}
