// Stand-in for the platform's workflow service: approval records are rows a caller put in the store
// entity "wf_approvalrecord" (businesskey, group, bizidentifykey, activityname, handlestate,
// message, assignee, time; blank reads as null), grouped by "group" in order of first appearance;
// viewing a flow chart is journalled as "flowchart".
package kd.bos.servicehelper.workflow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Journal;

public class WorkflowServiceHelper {

    public static final String ENTITY = "wf_approvalrecord";

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(new QFilter[0]);
        Map<String, List<IApprovalRecordItem>> groups = new LinkedHashMap<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                if (!String.valueOf(businessKey).equals(String.valueOf(row.get("businesskey")))) {
                    continue;
                }
                String group = text(row.get("group"));
                List<IApprovalRecordItem> items = groups.get(group);
                if (items == null) {
                    items = new ArrayList<>();
                    groups.put(group, items);
                }
                items.add(new Item(row));
            }
        }
        List<IApprovalRecordGroup> result = new ArrayList<>();
        for (final List<IApprovalRecordItem> items : groups.values()) {
            result.add(new IApprovalRecordGroup() {
                @Override
                public List<IApprovalRecordItem> getChildren() {
                    return items;
                }
            });
        }
        return result;
    }

    public static void viewFlowchart(String pageId, Object pk) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("pageId", pageId);
        entry.put("pk", pk);
        Journal.record("flowchart", entry);
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        String text = value.toString();
        return text.isEmpty() ? null : text;
    }

    private static final class Item implements IApprovalRecordItem {

        private final String bizIdentifyKey;
        private final String handleState;
        private final String activityName;
        private final String message;
        private final String assignee;
        private final String time;

        Item(DynamicObject row) {
            bizIdentifyKey = text(row.get("bizidentifykey"));
            handleState = text(row.get("handlestate"));
            activityName = text(row.get("activityname"));
            message = text(row.get("message"));
            assignee = text(row.get("assignee"));
            time = text(row.get("time"));
        }

        @Override
        public String getBizIdentifyKey() {
            return bizIdentifyKey;
        }

        @Override
        public String getHandleState() {
            return handleState;
        }

        @Override
        public String getActivityName() {
            return activityName;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getAssignee() {
            return assignee;
        }

        @Override
        public String getTime() {
            return time;
        }
    }
}
