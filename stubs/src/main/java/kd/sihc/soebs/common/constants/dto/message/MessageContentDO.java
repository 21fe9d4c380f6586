// Stand-in for the sibling app's message content bean: only the members this project uses.
package kd.sihc.soebs.common.constants.dto.message;

import java.util.List;

import kd.bos.message.api.MessageChannels;

public class MessageContentDO {

    private String messageContent;
    private MessageChannels messageChannel;
    private List<Long> busObjId;
    private long msgId;

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public MessageChannels getMessageChannel() {
        return messageChannel;
    }

    public void setMessageChannel(MessageChannels messageChannel) {
        this.messageChannel = messageChannel;
    }

    public List<Long> getBusObjId() {
        return busObjId;
    }

    public void setBusObjId(List<Long> busObjId) {
        this.busObjId = busObjId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }
}
