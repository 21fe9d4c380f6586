/*
 * Reads and writes reminder records of the soefam_reminderrecord entity through one shared helper.
 * getMsgRecordDTOS turns message content into DTOs and gives each one a new message id, a channel
 * code, a batch id, the current user, status "1" and a numeric scene code. saveMessageByMsgIds
 * then stores one record for each DTO and business object pair. updateIntoStorage and
 * updateMsgRecordsByMap later rewrite sendstatus on records matched by msglogid. getDynamicObjects
 * reads the records of one business object.
 */
package kd.sihc.soefam.business.domain.messagerecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.util.SnowFlake;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soebs.common.constants.dto.message.MsgRecordDTO;
import kd.sihc.soefam.common.constants.MsgRecordConstant;

import org.jetbrains.annotations.NotNull;

public class MessageRecordDomainService implements MsgRecordConstant {

    /**
     * Static, so every instance and method of this service queries, loads, updates and saves
     * through this one helper bound to the reminder record entity.
     */
    private static final HRBaseServiceHelper REMINDERRECORDSERVICEHELPER =
        new HRBaseServiceHelper("soefam_reminderrecord");

    private static final SnowFlake SNOW_FLAKE = new SnowFlake(2L, 3L);

    /**
     * 更新提醒记录的发送状态
     * @param paramMap paramMap
     */
    public void updateMsgRecordsByMap(HashMap<String, Object> paramMap) {
        // The msgid value is used as the whole right-hand side of an "in" test. Only msglogid and
        // sendstatus are selected, so only those two properties are read before the records are
        // changed and written back.
        QFilter qFilter = new QFilter("msglogid", "in", paramMap.get("msgid"));
        DynamicObject[] updateMsgStatusDynamicObject =
            REMINDERRECORDSERVICEHELPER.query("msglogid,sendstatus", qFilter.toArray());
        for (DynamicObject dynamicObject : updateMsgStatusDynamicObject) {
            // Each matched record takes its new send status from the pushstatus entry. msglogid is
            // overwritten with the same msgid value used in the filter.
            dynamicObject.set("sendstatus", paramMap.get("pushstatus"));
            dynamicObject.set("msglogid", paramMap.get("msgid"));
        }
        REMINDERRECORDSERVICEHELPER.update(updateMsgStatusDynamicObject);
    }

    /**
     * 查询业务对象对应的提醒记录
     * @param pkId 业务对象的pkId
     * @return 查询到的dynamicObjects
     */
    public DynamicObject[] getDynamicObjects(Long pkId) {
        // Matches records by business object id and selects the listed fields, which covers every
        // field that saveMessageByMsgIds writes.
        QFilter qFilter = new QFilter("bizobj", "=", pkId);
        return REMINDERRECORDSERVICEHELPER.query(
            "bizobj,pushscene,sendchannel,sendstatus,sender,sendtime,msgcontent_tag,msglogid,msgbatchid",
            qFilter.toArray());
    }

    /**
     * 回写企业消息的发送状态
     * @param msgRecordDTOs DTO结构，存放更新条件及更新值
     */
    public void updateIntoStorage(List<MsgRecordDTO> msgRecordDTOs) {
        // Keeps only DTOs on channel "2". getMsgRecordDTOS gives that code to every channel other
        // than email and SMS, so email and SMS records are never rewritten here.
        List<MsgRecordDTO> msgRecordDTOList =
            msgRecordDTOs.stream().filter(msgRecordDTO -> msgRecordDTO.getSendChannel().equals("2"))
                .collect(Collectors.toList());
        // Several DTOs can share one message id. Only the first DTO of each group decides the
        // status written below.
        Map<Long, List<MsgRecordDTO>> messageIdMap =
            msgRecordDTOList.stream().collect(Collectors.groupingBy(msgRecordDTO -> msgRecordDTO.getMsgID()));
        List<Long> msgIdList = msgRecordDTOList.stream().map(MsgRecordDTO::getMsgID).collect(Collectors.toList());

        QFilter qFilter = new QFilter("msglogid", "in", msgIdList);
        DynamicObject[] dynamicObjects = REMINDERRECORDSERVICEHELPER.loadDynamicObjectArray(qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            List<MsgRecordDTO> msgRecordDTOS = messageIdMap.get(dynamicObject.get("msglogid"));
            // A DTO status of "1" becomes a stored status of "2", and any other value becomes "0".
            // For example, a DTO built by getMsgRecordDTOS carries "1", so its record ends up with
            // "2".
            dynamicObject.set("sendstatus", msgRecordDTOS.get(0).getSendStatus().equals("1") ? "2" : "0");
        }
        REMINDERRECORDSERVICEHELPER.update(dynamicObjects);
    }

    /**
     * 根据msgid保存单据的消息记录
     * @param msgRecordDTOList 企业消息记录
     */
    public void saveMessageByMsgIds(List<MsgRecordDTO> msgRecordDTOList) {
        // Builds one record for each DTO and business object id pair. For example, two DTOs with
        // three ids each give six records, and all three records of one DTO share its msglogid and
        // batch id.
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        for (MsgRecordDTO msgRecordDTO : msgRecordDTOList) {
            for (Long bizObjId : msgRecordDTO.getBizObj()) {
                DynamicObject dynamicObject = REMINDERRECORDSERVICEHELPER.generateEmptyDynamicObject();
                // 通知场景、发送渠道、发送状态、发送人、发送时间
                dynamicObject.set("pushscene", msgRecordDTO.getPushScene().toString());
                dynamicObject.set("sendchannel", msgRecordDTO.getSendChannel());
                dynamicObject.set("sendstatus", msgRecordDTO.getSendStatus());
                dynamicObject.set("sender", msgRecordDTO.getSender());
                // Each record gets its own timestamp, taken when the record is built for saving.
                dynamicObject.set("sendtime", new Date());
                // 消息内容
                dynamicObject.set("msgcontent_tag", msgRecordDTO.getMsgContent());
                // 消息id，消息批次id，业务对象id
                dynamicObject.set("msglogid", msgRecordDTO.getMsgID());
                dynamicObject.set("bizobj", bizObjId);
                dynamicObject.set("msgbatchid", msgRecordDTO.getMsgBatchId());
                dynamicObjects.add(dynamicObject);
            }
        }

        // Copies the records into an array in list order for the array-based save below, so all
        // records are stored in one call.
        DynamicObject[] dynamicObjectsArray = new DynamicObject[dynamicObjects.size()];
        int num = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObjectsArray[num++] = dynamicObject;
        }
        REMINDERRECORDSERVICEHELPER.save(dynamicObjectsArray);
    }

    /**
     * 准备发送消息时要保存的消息结构体
     * @param messageContentDOList 企业消息的结构体列表
     * @param pushScene 通知场景
     * @return 要存储的消息内容
     */
    @NotNull
    public List<MsgRecordDTO> getMsgRecordDTOS(List<MessageContentDO> messageContentDOList, String pushScene) {
        // A single batch id is shared by every message produced in this call. One generator serves
        // all calls, so two calls never get the same batch id.
        long msgBatchId = SNOW_FLAKE.nextId();
        // Gives one DTO per content item, in input order, all sharing the batch id above.
        List<MsgRecordDTO> msgRecordDTOList = new ArrayList<>(messageContentDOList.size());
        for (MessageContentDO messageContentDO : messageContentDOList) {
            MsgRecordDTO msgRecordDTO = new MsgRecordDTO();
            /* messageID赋值 */
            calculateMessageDTO(messageContentDO, msgRecordDTO);
            /* 赋值messageContent */
            msgRecordDTO.setMsgContent(messageContentDO.getMessageContent());
            /* 赋值messageChannel */
            String messageChannel;
            // Channel codes: EMAIL is "0", SMS is "1", and anything else, including null, is "2".
            if (MessageChannels.EMAIL.equals(messageContentDO.getMessageChannel())) {
                messageChannel = "0";
            } else if (MessageChannels.SMS.equals(messageContentDO.getMessageChannel())) {
                messageChannel = "1";
            } else {
                messageChannel = "2";
            }
            msgRecordDTO.setSendChannel(messageChannel);
            msgRecordDTO.setMsgBatchId(msgBatchId);
            msgRecordDTO.setSender(UserServiceHelper.getCurrentUserId());
            msgRecordDTO.setBizObj(messageContentDO.getBusObjId());
            // Every new DTO starts at status "1", which updateIntoStorage later maps to a stored
            // "2".
            msgRecordDTO.setSendStatus("1");
            // Maps a known scene name to its numeric code; for example, "recremain" becomes "2020"
            // and then 2020L. The parameter itself is reassigned, so from the second item on the
            // switch sees the code, falls to default and keeps it. Any other input must already be
            // a decimal number, or Long.valueOf throws NumberFormatException. A null pushScene
            // throws at the switch.
            switch (pushScene) {
                case "instoreremin":
                    pushScene = "2010";
                    break;
                case "recremain":
                    pushScene = "2020";
                    break;
                case "returnremain":
                    pushScene = "2030";
                    break;
                case "repremain":
                    pushScene = "2040";
                    break;
                case "outremain":
                    pushScene = "2050";
                    break;
                default:
                    break;
            }
            msgRecordDTO.setPushScene(Long.valueOf(pushScene));
            msgRecordDTOList.add(msgRecordDTO);
        }
        return msgRecordDTOList;
    }

    private void calculateMessageDTO(MessageContentDO messageContentDO, MsgRecordDTO msgRecordDTO) {
        // Each call generates a fresh id and places the same value on the caller's content object
        // and on the DTO. This id is what the update methods later match against msglogid.
        long messageId = ORM.create().genLongId("wf_msg_message");
        messageContentDO.setMsgId(messageId);
        msgRecordDTO.setMsgID(messageId);
    }

}
