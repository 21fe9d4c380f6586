// Stand-in for the sibling app's message record bean: only the members this project uses.
package kd.sihc.soebs.common.constants.dto.message;

import java.util.List;

public class MsgRecordDTO {

    private Long msgID;
    private String msgContent;
    private String sendChannel;
    private Long msgBatchId;
    private Long sender;
    private List<Long> bizObj;
    private String sendStatus;
    private Long pushScene;

    public Long getMsgID() {
        return msgID;
    }

    public void setMsgID(Long msgID) {
        this.msgID = msgID;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getSendChannel() {
        return sendChannel;
    }

    public void setSendChannel(String sendChannel) {
        this.sendChannel = sendChannel;
    }

    public Long getMsgBatchId() {
        return msgBatchId;
    }

    public void setMsgBatchId(Long msgBatchId) {
        this.msgBatchId = msgBatchId;
    }

    public Long getSender() {
        return sender;
    }

    public void setSender(Long sender) {
        this.sender = sender;
    }

    public List<Long> getBizObj() {
        return bizObj;
    }

    public void setBizObj(List<Long> bizObj) {
        this.bizObj = bizObj;
    }

    public String getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
    }

    public Long getPushScene() {
        return pushScene;
    }

    public void setPushScene(Long pushScene) {
        this.pushScene = pushScene;
    }

    @Override
    public String toString() {
        return "MsgRecordDTO{msgID=" + msgID + ", sendChannel=" + sendChannel + ", sendStatus=" + sendStatus
                + ", bizObj=" + bizObj + ", pushScene=" + pushScene + "}";
    }
}
