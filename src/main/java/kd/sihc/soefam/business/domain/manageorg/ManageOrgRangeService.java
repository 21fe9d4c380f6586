/*
 * Fills and validates a cadre management-range form for the entity soefam_manorgrange.
 * setCadreInfo copies the group setup of the selected management org into cadregroupentry rows and
 * their nested category and org entries. It moves the entry's current row before each write so
 * that writes without a row index apply to that group's row. checkRequiredAndGroupName runs three
 * checks in order (cadre groups, special-identity groups, duplicate group names), stops at the
 * first failure and cancels the click. The row checks share a TaskStatus and a StringBuilder,
 * reset for each row, to collect missing-field labels into one tip.
 */
package kd.sihc.soefam.business.domain.manageorg;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.domain.manageorg.ManageOrgService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.utils.StopWatchUtils;

import org.apache.commons.lang3.time.StopWatch;

public class ManageOrgRangeService extends HRBaseServiceHelper {
    private static final ManageOrgService CADRE_MANAGE_ORG_QUERY_SERVICE = ServiceFactory.getService(ManageOrgService.class);
    private static final Log LOG = LogFactory.getLog(ManageOrgRangeService.class);
    /**
     * Holds the instance built most recently by init.
     */
    static ManageOrgRangeService manageOrgRangeService;

    private ManageOrgRangeService(String entityName) {
        super(entityName);
    }

    /**
     * Builds a new instance on every call and also stores it in the static field; synchronized
     * only serializes that assignment.
     */
    public static synchronized ManageOrgRangeService init() {
        return manageOrgRangeService = new ManageOrgRangeService("soefam_manorgrange");
    }

    public void setCadreInfo(IFormView formView) {
        final long manageOrgId = formView.getModel().getDataEntity().getLong("manageorg.id");
        // When this org has no config, the form is left untouched.
        final DynamicObject cadreConfigObj = CADRE_MANAGE_ORG_QUERY_SERVICE.getManageOrgById(manageOrgId);
        if (cadreConfigObj == null) {
            return;
        }
        final DynamicObjectCollection groupEntity = cadreConfigObj.getDynamicObjectCollection("groupentity");
        // Creates one fewer row than there are groups, while the loop writes indexes 0 to size-1,
        // so group 0 uses a row not created here. Example: 3 groups create 2 rows, which are
        // filled as rows 1 and 2 alongside row 0.
        if ((groupEntity.size() - 1) > 0) {
            formView.getModel().batchCreateNewEntryRow("cadregroupentry", groupEntity.size() - 1);
        }
        // The order per group matters. The name goes first, and on the last group that step copies
        // group 0 into the view fields while row 0 is current. The category and org steps then
        // each set the current row back to this group.
        for (int index = 0; index < groupEntity.size(); index++) {
            initCadreEntityName(formView, groupEntity, index);
            initCadreCategory(formView, groupEntity, index);
            initSubEntryEntity(formView, groupEntity, index);
        }
        // Refreshes the nested entries once, after all rows are filled, rather than after each
        // write.
        formView.updateView("cadreorgentry");
        formView.updateView("cadreentry");

    }

    public void checkRequiredAndGroupName(IFormView formView, BeforeItemClickEvent evt) {
        LOG.info("ManageOrgRangeService.checkRequiredAndGroupName start");
        final StopWatch stopWatch = StopWatchUtils.startWatchTime();
        DynamicObject dataEntity = formView.getModel().getDataEntity(true);
        DynamicObjectCollection cadreGroupEntry = dataEntity.getDynamicObjectCollection("cadregroupentry");
        DynamicObjectCollection specialGroupEntry = dataEntity.getDynamicObjectCollection("specialgroupentry");

        //前端提示
        boolean nextExec = cadreCheckInfo(formView, cadreGroupEntry);
        if (nextExec) {
            nextExec = specialCheckInfo(formView, specialGroupEntry);
        }
        if (nextExec) {
            nextExec = checkCombinationName(formView, cadreGroupEntry, specialGroupEntry);
        }
        //如果校验不通过,则阻断后续业务的执行不允许点击
        if (!nextExec) {
            // Cancelling the before-click event keeps the button's operation from running.
            evt.setCancel(true);
        }
        StopWatchUtils.stopWatchTime(stopWatch, ManageOrgRangeService.class, "checkRequiredAndGroupName", null);
    }

    /**
     * Reads only the first cadsubentity row of the group, so get(0) needs at least one. The
     * no-limit flags are written to row 0 of the cadre subentry. The multi-value fields, which
     * have no row index, land on the current row set here.
     */
    private void initCadreCategory(IFormView formView, DynamicObjectCollection groupEntity, int index) {
        DynamicObjectCollection cadSubEntity = groupEntity.get(index).getDynamicObjectCollection("cadsubentity");
        DynamicObject cadSubObj = cadSubEntity.get(0);
        formView.getModel().setEntryCurrentRowIndex("cadregroupentry", index);
        DynamicObjectCollection cadreCategory = cadSubObj.getDynamicObjectCollection("cadrecategory");
        DynamicObjectCollection jobLevels = cadSubObj.getDynamicObjectCollection("joblevel");
        DynamicObjectCollection jobGrades = cadSubObj.getDynamicObjectCollection("jobgrade");
        formView.getModel().setValue("cadrenolimit", cadSubObj.getString("nolimit"), 0);
        formView.getModel().setValue("cadrecategory", cadreCategory);
        formView.getModel().setValue("cadrejoblevelnolimit", cadSubObj.getString("levelnolimit"), 0);
        formView.getModel().setValue("cadrejoblevel", jobLevels);
        formView.getModel().setValue("cadrejobgradenolimit", cadSubObj.getString("gradenolimit"), 0);
        formView.getModel().setValue("cadrejobgrade", jobGrades);
    }

    private void initCadreEntityName(IFormView formView, DynamicObjectCollection groupEntity, int index) {
        formView.getModel().setValue("cadregroupname", groupEntity.get(index).getString("groupname"), index);
        formView.getModel().setValue("cadregroupdesc", groupEntity.get(index).getString("groupdesc"), index);
        // On the last group, switches back to row 0 and mirrors group 0's name and description
        // into the view fields, so the form shows the first group.
        if (index == groupEntity.size() - 1) {
            formView.getModel().setEntryCurrentRowIndex("cadregroupentry", 0);
            formView.getModel().setValue("cadregroupnameview", groupEntity.get(0).getString("groupname"), 0);
            formView.getModel().setValue("cadregroupdescview", groupEntity.get(0).getString("groupdesc"), 0);
        }
    }

    /**
     * Each cadreorgentry row is created under the current group row. setValue with (row,
     * parentRow) then targets row flagIndex of this group. Example: group 1 with two orgs fills
     * rows 0 and 1 under parent row 1.
     */
    private void initSubEntryEntity(IFormView formView, DynamicObjectCollection groupEntity, int index) {
        DynamicObjectCollection subEntryEntity = groupEntity.get(index).getDynamicObjectCollection("subentryentity");
        formView.getModel().setEntryCurrentRowIndex("cadregroupentry", index);
        for (int flagIndex = 0; flagIndex < subEntryEntity.size(); flagIndex++) {
            formView.getModel().createNewEntryRow("cadreorgentry");
            formView.getModel().setValue("cadreadmorg", subEntryEntity.get(flagIndex).getDynamicObject("admorg"), flagIndex, index);
            formView.getModel().setValue("cadreincludesub", subEntryEntity.get(flagIndex).getString("includesub"), flagIndex, index);
        }
    }

    //重名提示
    private boolean checkCombinationName(IFormView formView, DynamicObjectCollection cadreGroupEntry, DynamicObjectCollection specialGroupEntry) {
        // Cadre names are checked before special names, and only the first duplicate returned is
        // named in the tip.
        List<String> cadreGroupNameList = cadreGroupEntry.stream().map(obj -> obj.getString("cadregroupname")).collect(Collectors.toList());
        List<String> cadreRepeatName = getDuplicateElements(cadreGroupNameList);
        if (cadreRepeatName.size() > 0) {
            formView.showTipNotification(ResManager.loadKDString("领导干部备案存在重复的组合名称“%s”。", "ManageOrgRangeService_10", "sihc-soefam-business", cadreRepeatName.get(0)));
            return false;
        }

        List<String> specialGroupName = specialGroupEntry.stream().map(obj -> obj.getString("specialgroupname")).collect(Collectors.toList());
        List<String> specialRepeatName = getDuplicateElements(specialGroupName);
        if (specialRepeatName.size() > 0) {
            formView.showTipNotification(ResManager.loadKDString("特殊身份备案存在重复的组合名称“%s”。", "ManageOrgRangeService_11", "sihc-soefam-business", specialRepeatName.get(0)));
            return false;
        }
        return true;
    }

    /**
     * Counts each element with a map and keeps those seen more than once. Example: [A, B, A] gives
     * {A=2, B=1} and returns [A]. Each duplicate appears once, and the result order follows hash
     * map iteration, not list position.
     */
    private static <E> List<E> getDuplicateElements(List<E> list) {
        return list.stream() // list 对应的 Stream
                .collect(Collectors.toMap(e -> e, e -> 1, Integer::sum)) // 获得元素出现频率的 Map，键为元素，值为元素出现的次数
                .entrySet().stream() // 所有 entry 对应的 Stream
                .filter(e -> e.getValue() > 1) // 过滤出元素出现次数大于 1 的 entry
                .map(Map.Entry::getKey) // 获得 entry 的键（重复元素）对应的 Stream
                .collect(Collectors.toList()); // 转化为 List
    }

    private boolean specialCheckInfo(IFormView formView, DynamicObjectCollection specialGroupEntry) {
        // There is no early return for an empty entry here, but an empty loop leaves nextExec at
        // its initial true, which gives the same result.
        TaskStatus taskStatus = new TaskStatus();
        StringBuilder strBuilder = new StringBuilder();
        for (final DynamicObject dynamicObject : specialGroupEntry) {
            // Stops at the first failing row, so only that row's tip is shown.
            if (!taskStatus.nextExec) {
                break;
            }
            checkSpecialEntity(formView, taskStatus, strBuilder, dynamicObject);
        }
        return taskStatus.nextExec;
    }

    private void checkSpecialEntity(IFormView formView, TaskStatus taskStatus, StringBuilder strBuilder, DynamicObject dynamicObject) {
        DynamicObjectCollection specialOrgEntry = dynamicObject.getDynamicObjectCollection("specialorgentry");
        // Resets the shared status and buffer so that labels from a previous row don't leak into
        // this row's message.
        taskStatus.setNextExec(true);
        taskStatus.setSplit(false);
        strBuilder.setLength(0);
        // A row without a group name reports only the missing name and skips the remaining field
        // checks.
        if (StringUtils.isEmpty(dynamicObject.getString("specialgroupname"))) {
            checkSpecialOrgRequired(formView, taskStatus, strBuilder);
        } else {
            checkSpecialOrgCondition(formView, taskStatus, strBuilder, dynamicObject, specialOrgEntry);
        }
    }

    private void checkSpecialOrgCondition(IFormView formView, TaskStatus taskStatus, StringBuilder strBuilder, DynamicObject dynamicObject, DynamicObjectCollection specialOrgEntry) {
        // Each missing item is appended rather than returned, so one tip lists every gap in the
        // row.
        if (specialOrgEntry.isEmpty()) {
            appendMsgField(strBuilder, taskStatus, ResManager.loadKDString("“行政组织”", "ManageOrgRangeService_2", "sihc-soefam-business"));
        }
        DynamicObjectCollection specialEntry = dynamicObject.getDynamicObjectCollection("specialentry");
        // Only the first specialentry row is checked, and get(0) needs it to exist.
        DynamicObject specialObj = specialEntry.get(0);

        // The position type counts as filled if any one of position, stposition or job has a
        // value. It is reported only when all three are empty and positiontypenolimit is off.
        if (!specialObj.getBoolean("positiontypenolimit")) {
            if (specialObj.getDynamicObjectCollection("position").isEmpty()) {
                if (specialObj.getDynamicObjectCollection("stposition").isEmpty()) {
                    if (specialObj.getDynamicObjectCollection("job").isEmpty()) {
                        appendMsgField(strBuilder, taskStatus, ResManager.loadKDString("“任岗模式”", "ManageOrgRangeService_7", "sihc-soefam-business"));
                    }
                }
            }
        }
        // When a no-limit flag is set, it waives the matching required list.
        if (!specialObj.getBoolean("joblevelnolimit")) {
            if (specialObj.getDynamicObjectCollection("joblevel").isEmpty()) {
                appendMsgField(strBuilder, taskStatus, ResManager.loadKDString("“职级”", "ManageOrgRangeService_8", "sihc-soefam-business"));
            }
        }
        if (!specialObj.getBoolean("jobgradenolimit")) {
            if (specialObj.getDynamicObjectCollection("jobgrade").isEmpty()) {
                appendMsgField(strBuilder, taskStatus, ResManager.loadKDString("“职等”", "ManageOrgRangeService_9", "sihc-soefam-business"));
            }
        }
        // nextExec is false only if appendMsgField ran, so the tip appears exactly when at least
        // one label was collected. Example: an empty org entry and an empty joblevel give the
        // label list “行政组织”、“职级”.
        if (!taskStatus.nextExec) {
            String msgPre = ResManager.loadKDString("请按要求填写特殊身份备案-%1$s的%2$s。", "ManageOrgRangeService_5", "sihc-soefam-business", dynamicObject.getString("specialgroupname"), strBuilder.toString());
            formView.showTipNotification(msgPre);
        }
    }

    private void checkSpecialOrgRequired(IFormView formView, TaskStatus taskStatus, StringBuilder strBuilder) {
        appendMsgField(strBuilder, taskStatus, ResManager.loadKDString("“组合名称”", "ManageOrgRangeService_1", "sihc-soefam-business"));
        String msgPre = ResManager.loadKDString("请按要求填写特殊身份备案的%s。", "ManageOrgRangeService_6", "sihc-soefam-business", strBuilder.toString());
        formView.showTipNotification(msgPre);
    }

    private boolean cadreCheckInfo(IFormView formView, DynamicObjectCollection cadreGroupEntry) {
        // With no cadre groups there is nothing to validate, so the check passes.
        if (cadreGroupEntry.isEmpty()) {
            return true;
        }
        TaskStatus taskStatus = new TaskStatus();
        StringBuilder strBuilder = new StringBuilder();
        for (final DynamicObject dynamicObject : cadreGroupEntry) {
            if (!taskStatus.nextExec) {
                break;
            }
            checkCadreEntity(formView, taskStatus, strBuilder, dynamicObject);
        }
        return taskStatus.nextExec;
    }

    private void checkCadreEntity(IFormView formView, TaskStatus taskStatus, StringBuilder strBuilder, DynamicObject dynamicObject) {
        taskStatus.setNextExec(true);
        taskStatus.setSplit(false);
        DynamicObjectCollection cadreOrgEntry = dynamicObject.getDynamicObjectCollection("cadreorgentry");
        strBuilder.setLength(0);
        if (StringUtils.isEmpty(dynamicObject.getString("cadregroupname"))) {
            checkCadreOrgRequired(formView, taskStatus, strBuilder);
        } else {
            checkCadreOrgCondition(formView, taskStatus, strBuilder, dynamicObject, cadreOrgEntry);
        }
    }

    private void checkCadreOrgRequired(IFormView formView, TaskStatus taskStatus, StringBuilder strBuilder) {
        appendMsgField(strBuilder, taskStatus, ResManager.loadKDString("“组合名称”", "ManageOrgRangeService_1", "sihc-soefam-business"));
        String msgPre = ResManager.loadKDString("请按要求填写领导干部备案的%s。", "ManageOrgRangeService_4", "sihc-soefam-business", strBuilder.toString());
        formView.showTipNotification(msgPre);
    }

    private void checkCadreOrgCondition(IFormView formView, TaskStatus taskStatus, StringBuilder strBuilder, DynamicObject dynamicObject, DynamicObjectCollection cadreOrgEntry) {
        if (cadreOrgEntry.isEmpty()) {
            appendMsgField(strBuilder, taskStatus, ResManager.loadKDString("“行政组织”", "ManageOrgRangeService_2", "sihc-soefam-business"));
        }
        // Only the first cadreentry row is validated, and get(0) needs it to exist.
        DynamicObject cadreObj = dynamicObject.getDynamicObjectCollection("cadreentry").get(0);
        if (!cadreObj.getBoolean("cadrenolimit")) {
            if (cadreObj.getDynamicObjectCollection("cadrecategory").isEmpty()) {
                appendMsgField(strBuilder, taskStatus, ResManager.loadKDString("“干部类别”", "ManageOrgRangeService_3", "sihc-soefam-business"));
            }
        }
        if (!cadreObj.getBoolean("cadrejoblevelnolimit")) {
            if (cadreObj.getDynamicObjectCollection("cadrejoblevel").isEmpty()) {
                appendMsgField(strBuilder, taskStatus, ResManager.loadKDString("“职级”", "ManageOrgRangeService_8", "sihc-soefam-business"));
            }
        }
        if (!cadreObj.getBoolean("cadrejobgradenolimit")) {
            if (cadreObj.getDynamicObjectCollection("cadrejobgrade").isEmpty()) {
                appendMsgField(strBuilder, taskStatus, ResManager.loadKDString("“职等”", "ManageOrgRangeService_9", "sihc-soefam-business"));
            }
        }
        // The group name and the joined labels fill the two positional placeholders of the
        // message.
        if (!taskStatus.nextExec) {
            String msgPre = ResManager.loadKDString("请按要求填写领导干部备案-%1$s的%2$s。", "ManageOrgRangeService_0", "sihc-soefam-business", dynamicObject.getString("cadregroupname"), strBuilder.toString());
            formView.showTipNotification(msgPre);
        }
    }

    private void appendMsgField(StringBuilder strBuilder, TaskStatus taskStatus, String appendName) {
        // split is false only before a row's first label, so labels are joined with '、' and none
        // has a leading separator. Setting nextExec to false here is what marks the row as failed.
        if (taskStatus.split) {
            strBuilder.append('、');
        }
        strBuilder.append(appendName);
        taskStatus.setSplit(true);
        taskStatus.setNextExec(false);
    }

    /**
     * Mutable flags for one validation pass. split tells appendMsgField whether a separator is
     * needed. nextExec tells whether the current row has passed and the loop may continue.
     */
    static class TaskStatus {
        boolean split = false;
        boolean nextExec = true;

        public boolean isSplit() {
            return split;
        }

        public void setSplit(boolean split) {
            this.split = split;
        }

        public boolean isNextExec() {
            return nextExec;
        }

        public void setNextExec(boolean nextExec) {
            this.nextExec = nextExec;
        }
    }
}
