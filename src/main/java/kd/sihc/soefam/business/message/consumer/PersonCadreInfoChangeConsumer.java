/*
 * Keeps soefam_filingperbase records and the message white list in step with cadre-file messages
 * that carry a list of person ids. onMessage parses the JSON body and routes by msgtype:
 * "createCadreFile" links each person to their cadre file, and "quitCadreFile" clears the link.
 * Both updates and the ack run inside one transaction block.
 */
package kd.sihc.soefam.business.message.consumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.domain.msgwhitelist.MsgWhiteListDomainService;
import kd.sihc.soebs.business.message.apiconsumer.helper.CadreInfoConsumerHelper;

public class PersonCadreInfoChangeConsumer implements MessageConsumer {

    private static final Log LOG = LogFactory.getLog(PersonCadreInfoChangeConsumer.class);
    /**
     * msgtype selects the handler; msgcontent holds the person id list.
     */
    private static final String MSG_TYPE = "msgtype";
    private static final String MSG_CONTENT = "msgcontent";
    private static final HRBaseServiceHelper FILING_PER_BASE_HELPER = new HRBaseServiceHelper("soefam_filingperbase");
    private static final MsgWhiteListDomainService MSG_WHITE_LIST_DOMAIN_SERVICE = new MsgWhiteListDomainService();

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        LOG.info("PersonCadreInfoChangeConsumer.onMessage body : {} messageId : {}  resend : {}", body.toString(), messageId, resend);
        // The body's toString is parsed as JSON. A msgtype other than the two handled ones leads
        // to no update and no ack.
        Map<String, Object> bodyMap = (Map<String, Object>) SerializationUtils.fromJsonString(body.toString(), Map.class);
        Object msgType = bodyMap.get(MSG_TYPE);
        //干部档案创建时，需根据个人ID查询出档案中干部档案id，并保存到归档档案中。
        if("createCadreFile".equals(msgType)){
            setCadreInfo(bodyMap,acker,messageId);

        }else if("quitCadreFile".equals(msgType)){
            exitCadre(bodyMap,acker,messageId);
        }
    }


    /**
     * 退出干部划转
     *
     * @param bodyMap   消息体
     * @param acker     消息确认
     * @param messageId 消息id
     */
    private void exitCadre(Map<String, Object> bodyMap, MessageAcker acker, String messageId) {
        // msgcontent serves as the filter value and is later cast to List<Long>, so it must be a
        // list of person ids.
        Object personIdList = bodyMap.get(MSG_CONTENT);
        QFilter qFilter = new QFilter("person","in",personIdList);
        DynamicObject[] filingPerBases = FILING_PER_BASE_HELPER.query("cadrefile,person,iscadre",qFilter.toArray());
        for (DynamicObject filingPerBase : filingPerBases) {
            // Every matched record is unlinked whatever its current values.
            filingPerBase.set("cadrefile",0L);
            filingPerBase.set("iscadre",0);
        }
        // On an exception the error is logged, the transaction is marked for rollback and the ack
        // is skipped, so the message stays unconfirmed.
        try(TXHandle tx = TX.required()){
            try {
                FILING_PER_BASE_HELPER.update(filingPerBases);
                //更新白名单数据
                MSG_WHITE_LIST_DOMAIN_SERVICE.updateCadreFileNull((List<Long>)personIdList);
                acker.ack(messageId);
            } catch (Exception e) {
                LOG.error("PersonCadreInfoChangeConsumer.exitCadre error :",e);
                tx.markRollback();
            }
        }

    }

    /**
     * 设置干部档案信息
     *
     * @param bodyMap   消息体
     * @param acker     消息确认
     * @param messageId 消息id
     */
    private void setCadreInfo(Map<String, Object> bodyMap, MessageAcker acker, String messageId) {
        Object personIdList = bodyMap.get(MSG_CONTENT);
        // Only cadre records whose businessstatus is "1" are kept. Persons without such a record
        // are left out of the map, and their filing records keep their queried values.
        List<DynamicObject> cadreInfoList = Arrays.stream(CadreInfoConsumerHelper.getCadreByPersonIds((List<Long>) personIdList))
                .filter(dy -> "1".equals(dy.getString("businessstatus"))).collect(Collectors.toList());
        // Maps person id to cadre file id. If one person has several kept records, the last one
        // put wins.
        Map<Long,Long> cadreMap = new HashMap<>(cadreInfoList.size());
        for (DynamicObject cadreInfo : cadreInfoList) {
            cadreMap.put(cadreInfo.getLong("person.id"),cadreInfo.getLong("id"));
        }
        LOG.info("PersonCadreInfoChangeConsumer.onMessage cadreMap : {}", cadreMap);
        QFilter qFilter = new QFilter("person","in",personIdList);
        DynamicObject[] filingPerBases = FILING_PER_BASE_HELPER.query("cadrefile,person,iscadre",qFilter.toArray());
        for (DynamicObject filingPerBase : filingPerBases) {
            Long cadreId = cadreMap.get(filingPerBase.getLong("person.id") );
            Optional.ofNullable(cadreId).ifPresent( id -> {
                filingPerBase.set("cadrefile",cadreId);
                filingPerBase.set("iscadre",1);
            });
        }
        try(TXHandle tx = TX.required()){
            try {
                FILING_PER_BASE_HELPER.update(filingPerBases);
                //更新白名单数据
                MSG_WHITE_LIST_DOMAIN_SERVICE.updateCadreFile(cadreMap);
                acker.ack(messageId);
            } catch (Exception e) {
                LOG.error("PersonCadreInfoChangeConsumer.setCadreInfo error :",e);
                tx.markRollback();
            }
        }
    }

}
