/*
 * Builds print data for an approval document from the workflow approval records of a business id,
 * filling node name, opinion, approver and date for three approval slots. getDataRowSet creates
 * the DataRowSet and passes it to setPerAuditInfo. setPerAuditInfo walks every record item, blanks
 * slots through setNullFieldValue when a node is pending, rejected or terminated, and fills the
 * matching slot through setFieldValue. Field keys are the base name plus the slot number, such as
 * "nodename2".
 */
package kd.sihc.soefam.business.formservice.print;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.DateField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class PrintPageDataService {
    private static final Log LOG = LogFactory.getLog(PrintPageDataService.class);
    /**
     * Only approval fields are bound, so a slot that no record item touches carries no keys at
     * all.
     */
    public DataRowSet getDataRowSet(Long applyId) {
        DataRowSet dataRowSet = new DataRowSet();
        //绑定打印数据
        //处理审批信息
        setPerAuditInfo(applyId,dataRowSet);
        return dataRowSet;
    }

    /**
     * 设置审批信息
     * @param applyId 业务id
     * @param dataRowSet 打印数据集
     */
    public void setPerAuditInfo(Long applyId, DataRowSet dataRowSet) {
        //审批流节点标识
        List<String> bizKey = Arrays.asList("a1","a2","a3");
        // The id is passed in its string form, and items are handled in the order the workflow
        // service returns the groups and their children. That order decides which write to a slot
        // comes last.
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(applyId.toString());
        //取审批记录现实在UI界面审批后的结果
        for (IApprovalRecordGroup approvalRecord : allApprovalRecord) {
            List<IApprovalRecordItem> children = approvalRecord.getChildren();
            for (IApprovalRecordItem item : children) {
                String bizIdentifyKey = item.getBizIdentifyKey();
                // Items with no key cannot be tied to a slot, so they are skipped before any
                // logging or slot handling.
                if (StringUtils.isEmpty(bizIdentifyKey)) {
                    continue;
                }
                LOG.info("PrintPageData.PerAuditInfo.HandleState:{};bizIdentifyKey:{}", item.getHandleState(), bizIdentifyKey);

                /*
                 如果节点处于审批中或已驳回，该节点及其后续节点的审批信息显示为空
                 willApproval审批中 dismissed已驳回  terminate已终止
                 */
                if ("willApproval".equals(item.getHandleState()) || "dismissed".equals(item.getHandleState())) {
                    // The slot comes from the key's last character, so "a2" gives "2" and blanks
                    // slots 2 and 3, while any other last character blanks nothing. Because
                    // blanking runs before the match below, slot 2 is then refilled from this same
                    // item wherever its values are non-null.
                    String lastChar = bizIdentifyKey.substring(bizIdentifyKey.length() - 1);
                    if ("1".equals(lastChar)) {
                        setNullFieldValue(1, dataRowSet);
                        setNullFieldValue(2, dataRowSet);
                        setNullFieldValue(3, dataRowSet);
                    } else if ("2".equals(lastChar)) {
                        setNullFieldValue(2, dataRowSet);
                        setNullFieldValue(3, dataRowSet);
                    } else if ("3".equals(lastChar)) {
                        setNullFieldValue(3, dataRowSet);
                    }
                }

                /*
                 如果是其中某个人终止审批，后面的就没有审批信息，就显示为空
                 */
                if ("terminate".equals(item.getHandleState())) {
                    // A terminated node keeps its own slot and blanks only the later ones: "1"
                    // blanks 2 and 3, "2" blanks 3, and "3" blanks nothing.
                    String lastChar = bizIdentifyKey.substring(bizIdentifyKey.length() - 1);
                    if ("1".equals(lastChar)) {
                        setNullFieldValue(2, dataRowSet);
                        setNullFieldValue(3, dataRowSet);
                    }else if ("2".equals(lastChar)) {
                        setNullFieldValue(3, dataRowSet);
                    }
                }

                // A key can match at most one of these three checks; any other key fills no slot.
                if (bizKey.get(0).equals(bizIdentifyKey)) {
                    setFieldValue(1, dataRowSet, item);
                }
                if (bizKey.get(1).equals(bizIdentifyKey)) {
                    setFieldValue(2, dataRowSet, item);
                }
                if (bizKey.get(2).equals(bizIdentifyKey)) {
                    setFieldValue(3, dataRowSet, item);
                }
            }
        }
    }

    /**
     * 此方法为设置某节点[审批节点名称、审批人、审批时间、审批意见]四个字段的DataRowSet值
     * @param num 匹配为第几个节点
     * @param dataRowSet APi,设置打印值使用
     * @param item 审批记录、数据
     */
    private void setFieldValue(int num,DataRowSet dataRowSet,IApprovalRecordItem item) {
        //[审批节点名称]
        String activityName = item.getActivityName();
        TextField actField = new TextField();
        actField.setValue(activityName);
        if (activityName != null) {
            dataRowSet.put("nodename"+num, actField); // 绑定字段
        } /*
            [审批意见]
        */
        String message = item.getMessage();
        TextField mesField = new TextField();
        mesField.setValue(message);
        // Approver and date are bound only when the opinion is non-null, so an item without a
        // message writes just the node name.
        if (message != null) {
            dataRowSet.put("appropinions"+num, mesField); // 绑定字段
            //[审批人]
            String[] split = item.getAssignee().split("\\|");
            if (split.length > 0) {
                TextField curUserField = new TextField();
                curUserField.setValue(split[0]);
                dataRowSet.put("apprperson"+num, curUserField); // 绑定字段
            }
            try {
                //[审批时间]
                String time = item.getTime();
                // A time that fails to parse is logged and leaves the date key unset, while the
                // opinion and approver already bound stay in place.
                Date date = HRDateTimeUtils.parseDate(time);
                DateField timeField = new DateField();
                timeField.setValue(date);
                if (time != null) {
                    dataRowSet.put("apprdate"+num, timeField); // 绑定字段
                }
            } catch (ParseException parseException) {
                LOG.error("parseException.message", parseException);
            }
        }
    }

    /**
     * 此方法为设置四个为空值
     * @param num 匹配为第几个节点
     * @param dataRowSet  APi,设置打印值使用
     */
    private void setNullFieldValue(int num,DataRowSet dataRowSet) {
        // Each of the four keys for the slot is written with empty content.
        TextField actField = new TextField();
        actField.setValue("");
        dataRowSet.put("nodename"+num, actField); // 绑定字段
        TextField mesField = new TextField();
        mesField.setValue("");
        dataRowSet.put("appropinions"+num, mesField); // 绑定字段
        TextField curUserField = new TextField();
        curUserField.setValue("");
        dataRowSet.put("apprperson"+num, curUserField); // 绑定字段
        // The date field gets the current time as its value but an empty display value.
        DateField timeField = new DateField();
        timeField.setValue(new Date());
        timeField.setDisplayVal("");
        dataRowSet.put("apprdate"+num, timeField); // 绑定字段
    }
}
