/*
 * Receives message push results and records each one by setting the push status of the message
 * record with that message id. The success and failure callbacks both go through updateResult.
 */
package kd.sihc.soefam.business.msgrecord;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMsgEventListener;
import kd.sihc.soefam.business.domain.messagerecord.MessageRecordDomainService;

/**
 * 消息通知结果回调
 */
public class SuccessOrFailMsgRecordListener implements IMsgEventListener {

    private static Log logger = LogFactory.getLog(SuccessOrFailMsgRecordListener.class);

    /**
     * 消息推送成功回调
     * @param msgId 消息ID
     * @param data 消息数据
     */
    @Override
    public void subSuccessMsgInfo(Long msgId, Map<String, Object> data) {
        logger.info("SuccessOrFailMsgRecordListener.subSuccessMsgInfo.Data:{}",data);
        logger.info("SuccessOrFailMsgRecordListener.subSuccessMsgInfo.msgId:{}",msgId);
        // A null data map skips the update and leaves the record's status unchanged.
        if (data != null){
            updateResult(msgId, data);
        }

    }

    /**
     * 消息推送失败回调
     * @param msgId 消息ID
     * @param data 消息数据
     */
    @Override
    public void subFailMsgInfo(Long msgId, Map<String, Object> data) {
        logger.info("SuccessOrFailMsgRecordListener.subFailMsgInfo.Data:{}",data);
        logger.info("SuccessOrFailMsgRecordListener.subFailMsgInfo.msgId:{}",msgId);
        if (data != null) {
            updateResult(msgId, data);
        }

    }

    private void updateResult(Long msgId, Map<String, Object> data) {
        HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);
        paramMap.put("msgid",msgId);
        // Only a state of exactly "success" maps to "2". Any other value, including a missing key,
        // maps to "0", even on the success callback.
        String state = "success".equals(data.get("state")) ? "2" : "0";
        paramMap.put("pushstatus",state);
        new MessageRecordDomainService().updateMsgRecordsByMap(paramMap);
    }
}
