// Stand-in for the platform's message push result listener interface.
package kd.bos.message.api;

import java.util.Map;

public interface IMsgEventListener {

    void subSuccessMsgInfo(Long msgId, Map<String, Object> data);

    void subFailMsgInfo(Long msgId, Map<String, Object> data);
}
