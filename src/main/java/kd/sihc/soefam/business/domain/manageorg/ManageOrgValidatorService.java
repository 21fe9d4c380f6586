/*
 * Checks a management-position range record for overlaps with other range records. The constructor
 * caches current, audited (status "C"), enabled admin orgs by structure long number and id.
 * generateJudgeObj turns one record's cadre and special-identity group entries into a
 * ManageOrgMatch, handing each group to a shared 16-thread pool. checkManageOrgPosition tests one
 * wrapper for mixed position modes on an admin org. judgeRepeat intersects two wrappers entry by
 * entry, with -1 standing for "no limit", and errorMessage turns its results into localized
 * messages. The cache must be filled before any include-sub expansion, so build judge objects
 * through the same instance.
 */
package kd.sihc.soefam.business.domain.manageorg;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.domain.manageorg.dto.CadreType;
import kd.sihc.soefam.business.domain.manageorg.dto.ManageOrgMatch;
import kd.sihc.soefam.business.domain.manageorg.dto.SpecialType;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;

/**
 * 校验管理职务范围重复
 */
public class ManageOrgValidatorService implements ManageOrgConstants {

    /**
     * Shared helper bound to the "soefam_manorgrange" entity; only getManageOrg reads through it.
     */
    private static final HRBaseServiceHelper MANAGE_SERVICE = new HRBaseServiceHelper("soefam_manorgrange");

    /**
     * 异步线程处理
     */
    public static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newExecutorService(ManageOrgValidatorService.class.getName(), 16);

    /**
     * 行政组织缓存
     */
    private Table<String, Long, String> adminOrgTable = HashBasedTable.create();

    /**
     * Receives the failure of a cadre or special group task just before the check is aborted with
     * a KDException.
     */
    private static final Log LOG = LogFactory.getLog(ManageOrgValidatorService.class);

    /**
     * Fills adminOrgTable once per instance, so every instance costs one query; getOrgIdList and
     * checkManageOrgPosition read only this snapshot and never query again.
     */
    public ManageOrgValidatorService() {
        Runtime.getRuntime().availableProcessors();
        // Only current-version, status "C", enabled orgs are cached, so include-sub expansion and
        // org name lookups ignore every other org.
        QFilter orgFilter = new QFilter("iscurrentversion", "=", "1")
                .and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "=", "1"));

        // Plain query rows carrying just id, name and structlongnumber; no full objects are
        // loaded.
        DynamicObjectCollection adminOrgList = QueryServiceHelper.query("haos_adminorghr", "id,name,structlongnumber", new QFilter[]{orgFilter});
        adminOrgList.forEach(dynamicObject -> {
            Long adminOrgId = dynamicObject.getLong("id");
            String adminOrgName = dynamicObject.getString("name");
            String longNumber = dynamicObject.getString("structlongnumber");
            // Row key is the structure long number, column key the org id, value the name; a
            // repeated (long number, id) pair keeps the last name read.
            adminOrgTable.put(longNumber, adminOrgId, adminOrgName);
        });
    }

    /**
     * 校验管理职务档案分布范围管理职务是一对一还是多对多
     */
    public String checkManageOrgPosition(Map<String, ManageOrgMatch> curMap) {
        // Only the first map value is used; maps from generateJudgeObj hold at most one entry,
        // keyed by the record number. An empty map gives null, the same as "no problem".
        ManageOrgMatch manageOrgMatch = curMap.values().stream().findFirst().orElse(null);
        if (manageOrgMatch == null) {
            return null;
        }
        // These entries were filled by generateSpecialObj, each carrying its own expanded admin
        // org id list and position type code.
        List<SpecialType> specialTypes = manageOrgMatch.getSpecialTypes();
        /*
         * 探测特殊身份行政组织中的任岗模式是否为多对多
         */
        Map<Long, Set<String>> admPositionTypeMap = new HashMap<>(16);
        // Collects, per admin org id, every position type code used by any special entry; an org
        // reached twice (for example through a parent with include-sub and again directly) can
        // collect two codes.
        specialTypes.forEach(object -> object.getAdmOrgId().forEach(adm -> {
            if (admPositionTypeMap.containsKey(adm)) {
                admPositionTypeMap.get(adm).add(object.getPositiontype());
            } else {
                admPositionTypeMap.put(adm, Sets.newHashSet(object.getPositiontype()));
            }
        }));
        // An org is kept when its set holds more than one code, e.g. org 100 with {"0","1"} is
        // kept while org 200 with {"1"} is not.
        List<Long> repeatAdmIdList = admPositionTypeMap.entrySet()
                .stream()
                .filter(e -> e.getValue().size() > 1)
                .map(Map.Entry::getKey).collect(Collectors.toList());
        // When no org mixes modes the method falls through and returns null.
        if (repeatAdmIdList.size() > 0) {
            StringBuilder strBuilder = new StringBuilder();
            boolean split = false;
            for (Long admId : repeatAdmIdList) {
                if (split) {
                    strBuilder.append('、');
                }
                // column(admId) maps long number to name for that id; an org missing from the
                // cache gives an empty map, so an empty name sits between the separators.
                Map<String, String> rowMap = adminOrgTable.column(admId);
                strBuilder.append(!rowMap.isEmpty() ? rowMap.values().stream().findFirst().get() : "");
                split = true;
            }
            // The joined org names fill the single %s of the localized message.
            return ResManager.loadKDString("%s行政组织下的任岗模式不统一。",
                    "MgOrgRangeSaveValidator_4", "sihc-soefam-business",
                    strBuilder.toString());
        }
        return null;
    }

    /**
     * 查询管理职务档案库的管理职务档案信息
     *
     * @param qFilter 查询条件
     * @return 返回的结果集
     */
    public DynamicObject[] getManageOrg(QFilter qFilter) {
        // Loads full objects of the range entity matching the one filter; with no matches the
        // array is empty.
        return MANAGE_SERVICE.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * @param mgOrgEntity 当前选择的管理职务档案分布范围
     */
    public Map<String, ManageOrgMatch> generateJudgeObj(DynamicObject mgOrgEntity) {
        // Both generate methods put the same ManageOrgMatch under the record number, so the map
        // ends with at most one entry.
        Map<String, ManageOrgMatch> mgOrgMap = new HashMap<>(8);
        // A null entity gives an empty map, which checkManageOrgPosition treats as nothing to
        // check.
        if (mgOrgEntity != null) {
            // The record name becomes the wrapper's range name used later in messages.
            ManageOrgMatch manageOrgMatch = new ManageOrgMatch(mgOrgEntity.getString("name"));
            //管理职务范围分录处理
            generateCadreObj(mgOrgEntity, mgOrgMap, manageOrgMatch);
            //特殊身份范围分录处理
            generateSpecialObj(mgOrgEntity, mgOrgMap, manageOrgMatch);
        }
        // Holds one entry whose wrapper has both cadre and special lists set, because both
        // generate methods have returned by now.
        return mgOrgMap;
    }

    /**
     * 处理特殊身份备案范围并放入包装类中
     *
     * @param dynamicObject 管理职务档案分布范围
     * @param judgeMap      编码与包装类映射
     */
    private void generateSpecialObj(DynamicObject dynamicObject, Map<String, ManageOrgMatch> judgeMap, ManageOrgMatch manageOrgMatch) {
        // Several pool threads add to this list at once, hence the synchronized wrapper; entries
        // from different groups can land in any order, while the rows of one group keep their
        // order because one task loops over them.
        List<SpecialType> specialTypeList = Collections.synchronizedList(new ArrayList<>(8));
        DynamicObjectCollection groupCol = dynamicObject.getDynamicObjectCollection("specialgroupentry");
        // One future per group, so the loop below can wait on each task.
        List<Future<?>> futures = new ArrayList<>(groupCol.size());
        // Each group entry becomes one pool task that reads the shared record object from a worker
        // thread.
        groupCol.forEach(orgItem -> futures.add(EXECUTOR_SERVICE.submit(() -> {
            DynamicObjectCollection subCol = orgItem.getDynamicObjectCollection("specialorgentry");
            String groupName = orgItem.getString("specialgroupname");
            // Every admin org row of the group yields one SpecialType.
            for (DynamicObject sub : subCol) {
                // 处理行政组织明细
                iteratorSpecialOrgItem(specialTypeList, orgItem, groupName, sub);
            }
        })));
        try {
            // Waits for every group task before the list is handed over. A task failure or an
            // interrupt is logged and ends the check with an error, so no partial list is judged.
            for (Future<?> future : futures) {
                // get blocks until the task ends and rethrows a task exception wrapped in
                // ExecutionException, which the catch below handles.
                future.get();
            }
        } catch (Exception exception) {
            LOG.error("ManageOrgValidatorService.generateSpecialObj error", exception);
            // The wrapper exception built by judgeFailed is thrown here, so specialTypes is never
            // set on failure.
            throw judgeFailed(exception);
        }
        // Set only after every task has finished, so readers see the complete list.
        manageOrgMatch.setSpecialTypes(specialTypeList);
        String number = dynamicObject.getString("number");
        // Same number key as generateCadreObj uses, so this put keeps the one entry and the same
        // object.
        judgeMap.put(number, manageOrgMatch);
    }

    /**
     * 分组任务失败或等待被中断时的异常，中断时恢复线程的中断状态
     */
    private KDException judgeFailed(Exception exception) {
        // The interrupt comes from future.get on the calling thread; setting the flag again keeps
        // it visible to code further up.
        if (exception instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        // The original exception is kept as the cause, so the log and stack trace still show the
        // real failure.
        return new KDException(ResManager.loadKDString("管理职务范围判重未能完成，请重试。",
                "MgOrgRangeSaveValidator_5", "sihc-soefam-business"), exception);
    }

    /**
     * 处理岗位备案明细数据并添加至岗位备案集合
     *
     * @param specialTypeList 岗位备案集合
     * @param orgItem       岗位备案明细
     * @param groupName     组名
     * @param sub           行政组织明细
     */
    private void iteratorSpecialOrgItem(List<SpecialType> specialTypeList, DynamicObject orgItem, String groupName,
                                        DynamicObject sub) {
        // The selected admin org of this row; its name and id feed the SpecialType.
        DynamicObject admOrg = sub.getDynamicObject("specialadmorg");
        List<Long> admOrgIdList = new ArrayList<>(16);
        // With include-sub set, the org and all cached descendants are taken from adminOrgTable;
        // otherwise only the org's own id.
        if (sub.getBoolean("specialincludesub")) {
            getOrgIdList(admOrg, admOrgIdList);
        } else {
            admOrgIdList.add(admOrg.getLong("id"));
        }
        String admOrgName = admOrg.getString("name");
        // Only the group's first condition row is read, so every org row in a group shares one
        // condition, but each gets fresh id lists.
        DynamicObject specialConditionObj = orgItem.getDynamicObjectCollection("specialentry").get(0);
        SpecialType specialType = new SpecialType();
        // The stored code drives both the list filled below and the mode comparison in
        // iteratorSpecialType.
        specialType.setPositiontype(specialConditionObj.getString("positiontype"));
        // Only one of these three lists gets ids for a given code; the other two stay empty.
        List<Long> positionIdList = new ArrayList<>(16);
        List<Long> stPositionIdList = new ArrayList<>(16);
        List<Long> jobIdList = new ArrayList<>(16);
        //处理任岗模式
        positionTypeBuild(specialConditionObj, positionIdList, stPositionIdList, jobIdList);
        List<Long> jobLevelIdList = new ArrayList<>(16);
        //处理职级
        getJobLevelId(specialConditionObj, jobLevelIdList, "joblevelnolimit", "joblevel");
        List<Long> jobGradeIdList = new ArrayList<>(16);
        //处理职等
        getJobGradeId(specialConditionObj, jobGradeIdList, "jobgradenolimit", "jobgrade");
        specialType.setGroupName(groupName);
        specialType.setAdmOrgName(admOrgName);
        specialType.setAdmOrgId(admOrgIdList);
        specialType.setPositionIdList(positionIdList);
        specialType.setStPositionIdList(stPositionIdList);
        specialType.setJobIdList(jobIdList);
        specialType.setJobLevelIdList(jobLevelIdList);
        specialType.setJobGradeIdList(jobGradeIdList);
        // Added to the synchronized list shared by all group tasks of this record.
        specialTypeList.add(specialType);
    }

    /**
     * 获取职等id
     *
     * @param specialConditionObj  岗位备案条件明细
     * @param jobGradeIdList       职等idList
     * @param fieldJobgradenolimit 不限制字段
     * @param fieldJobgrade        职等字段（明细）
     */
    private void getJobGradeId(DynamicObject specialConditionObj, List<Long> jobGradeIdList,
                               String fieldJobgradenolimit, String fieldJobgrade) {
        // "No limit" puts the single sentinel -1, which the judge methods treat as matching any
        // grade; a limited condition with nothing selected gives an empty list, which never
        // overlaps.
        if (specialConditionObj.getBoolean(fieldJobgradenolimit)) {
            jobGradeIdList.add(-1L);
        } else {
            // Each multi-select row holds the chosen base data id in fbasedataid_id.
            specialConditionObj.getDynamicObjectCollection(fieldJobgrade)
                    .forEach(dy -> jobGradeIdList.add(dy.getLong("fbasedataid_id")));
        }
    }

    /**
     * 获取职级id
     *
     * @param specialConditionObj  岗位备案条件明细
     * @param jobLevelIdList       职级idList
     * @param fieldJoblevelnolimit 不限制字段
     * @param fieldJoblevel        职级字段（明细）
     */
    private void getJobLevelId(DynamicObject specialConditionObj, List<Long> jobLevelIdList,
                               String fieldJoblevelnolimit, String fieldJoblevel) {
        // Shared by special and cadre conditions through the field names passed in; -1 means any
        // level.
        if (specialConditionObj.getBoolean(fieldJoblevelnolimit)) {
            jobLevelIdList.add(-1L);
        } else {
            // Copies each selected level id; nothing selected leaves the list empty.
            specialConditionObj.getDynamicObjectCollection(fieldJoblevel)
                    .forEach(dy -> jobLevelIdList.add(dy.getLong("fbasedataid_id")));
        }
    }

    /**
     * 任岗模式生成器
     *
     * @param specialConditionObj 岗位备案条件对象
     * @param positionIdList      岗位列表
     * @param stPositionIdList    标准岗位列表
     * @param jobIdList           职务列表
     */
    private void positionTypeBuild(DynamicObject specialConditionObj, List<Long> positionIdList,
                                   List<Long> stPositionIdList, List<Long> jobIdList) {
        // The no-limit flag decides between the -1 sentinel and the selected ids, placed in the
        // list that matches the position type code.
        if (specialConditionObj.getBoolean("positiontypenolimit")) {
            notLimitPositionType(specialConditionObj, positionIdList, stPositionIdList, jobIdList);
        } else {
            selectPositionType(specialConditionObj, positionIdList, stPositionIdList, jobIdList);
        }
    }

    /**
     * 选择的模式
     *
     * @param specialConditionObj 岗位备案条件对象
     * @param positionIdList      岗位列表
     * @param stPositionIdList    标准岗位列表
     * @param jobIdList           职务列表
     */
    private void selectPositionType(DynamicObject specialConditionObj, List<Long> positionIdList,
                                    List<Long> stPositionIdList, List<Long> jobIdList) {
        // Code "0" fills standard positions, "1" positions, "2" jobs; any other code leaves all
        // three lists empty. A switch on a null String throws NullPointerException, so the code
        // must be present.
        switch (specialConditionObj.getString("positiontype")) {
            case "0":
                // Standard position ids come from the stposition multi-select.
                specialConditionObj.getDynamicObjectCollection("stposition")
                        .forEach(dy -> stPositionIdList.add(dy.getLong("fbasedataid_id")));
                break;
            case "1":
                // Position ids come from the position multi-select.
                specialConditionObj.getDynamicObjectCollection("position")
                        .forEach(dy -> positionIdList.add(dy.getLong("fbasedataid_id")));
                break;
            case "2":
                // Job ids come from the job multi-select.
                specialConditionObj.getDynamicObjectCollection("job")
                        .forEach(dy -> jobIdList.add(dy.getLong("fbasedataid_id")));
                break;
            default:
                break;
        }
    }

    /**
     * 未限制的模式
     *
     * @param specialConditionObj 岗位备案条件对象
     * @param positionIdList      岗位列表
     * @param stPositionIdList    标准岗位列表
     * @param jobIdList           职务列表
     */
    private void notLimitPositionType(DynamicObject specialConditionObj, List<Long> positionIdList,
                                      List<Long> stPositionIdList, List<Long> jobIdList) {
        // Same code mapping as selectPositionType, but only -1 is added; e.g. code "1" with no
        // limit gives positions [-1] and two empty lists.
        switch (specialConditionObj.getString("positiontype")) {
            case "0":
                stPositionIdList.add(-1L);
                break;
            case "1":
                positionIdList.add(-1L);
                break;
            case "2":
                jobIdList.add(-1L);
                break;
            default:
                break;
        }
    }

    /**
     * 处理的确管理职务范围并放入包装类中
     *
     * @param mgOrgEntity 管理职务档案分布范围
     * @param mgOrgMap    管理职务集合
     */
    private void generateCadreObj(DynamicObject mgOrgEntity, Map<String, ManageOrgMatch> mgOrgMap,
                                  ManageOrgMatch manageOrgMatch) {
        // Synchronized because every cadre group task adds to it from its own pool thread; order
        // across groups is not fixed.
        List<CadreType> cadreTypeList = Collections.synchronizedList(new ArrayList<>(8));
        DynamicObjectCollection cadreGroupCol = mgOrgEntity.getDynamicObjectCollection("cadregroupentry");
        List<Future<?>> futures = new ArrayList<>(cadreGroupCol.size());
        // One pool task per cadre group; each task builds the CadreTypes of its org rows.
        cadreGroupCol.forEach(orgItem -> futures.add(EXECUTOR_SERVICE.submit(() -> {
            iterateSubCol(cadreTypeList, orgItem);
        })));
        try {
            // Same rule as for the special groups: a failed task or an interrupt ends the check
            // with an error.
            for (Future<?> future : futures) {
                // Waits for each task in turn; a task exception comes back wrapped and is handled
                // below.
                future.get();
            }
        } catch (Exception exception) {
            LOG.error("ManageOrgValidatorService.generateCadreObj error", exception);
            // Thrown before cadreTypes is set, so no partial cadre list is judged.
            throw judgeFailed(exception);
        }
        // Set only once all group tasks are done.
        manageOrgMatch.setCadreTypes(cadreTypeList);
        String number = mgOrgEntity.getString("number");
        // Same key and object as generateSpecialObj, so the map still has one entry.
        mgOrgMap.put(number, manageOrgMatch);
    }

    /**
     * 处理管理职务明细数据并添加至管理职务集合
     *
     * @param cadreTypeList 管理职务集合
     * @param orgItem       管理职务明细
     */
    private void iterateSubCol(List<CadreType> cadreTypeList, DynamicObject orgItem) {
        // Each org row of the group yields one CadreType.
        DynamicObjectCollection subCol = orgItem.getDynamicObjectCollection("cadreorgentry");
        String groupName = orgItem.getString("cadregroupname");
        for (DynamicObject sub : subCol) {
            DynamicObject admOrg = sub.getDynamicObject("cadreadmorg");
            List<Long> admOrgId = new ArrayList<>(10);
            // Include-sub expands through the cached table; otherwise only the org's own id is
            // used.
            if (sub.getBoolean("cadreincludesub")) {
                getOrgIdList(admOrg, admOrgId);
            } else {
                admOrgId.add(admOrg.getLong("id"));
            }
            String admOrgName = admOrg.getString("name");
            // Only the first cadre condition row is read, so all org rows of the group share it.
            DynamicObject cadreObj = orgItem.getDynamicObjectCollection("cadreentry").get(0);
            List<Long> cadreCategoryId = new ArrayList<>(10);
            //干部类型
            if (cadreObj.getBoolean("cadrenolimit")) {
                cadreCategoryId.add(-1L);
            } else {
                // Otherwise the selected category ids are copied; none selected gives an empty
                // list that overlaps nothing.
                cadreObj.getDynamicObjectCollection("cadrecategory")
                        .forEach(dy -> cadreCategoryId.add(dy.getLong("fbasedataid_id")));
            }
            List<Long> jobLevelIdList = new ArrayList<>(16);
            //处理职级
            getJobLevelId(cadreObj, jobLevelIdList, "cadrejoblevelnolimit", "cadrejoblevel");
            List<Long> jobGradeIdList = new ArrayList<>(16);
            //处理职等
            getJobGradeId(cadreObj, jobGradeIdList, "cadrejobgradenolimit", "cadrejobgrade");
            // One value per org row, carrying its own expanded org ids and dimension lists.
            CadreType manageOrg = new CadreType(groupName, admOrgName, admOrgId, cadreCategoryId, jobLevelIdList, jobGradeIdList);
            cadreTypeList.add(manageOrg);
        }
    }

    /**
     * 获取行政组织范围
     *
     * @param admOrgItem   行政组织
     * @param admOrgIdList 行政组织id范围
     */
    private void getOrgIdList(DynamicObject admOrgItem, List<Long> admOrgIdList) {
        // Scans every cached cell, so each call costs time in proportion to the cache size.
        String admOrgNumber = admOrgItem.getString("structlongnumber");
        for (Table.Cell<String, Long, String> tableCell : adminOrgTable.cellSet()) {
            // A cached org is taken when its long number is the selected one or starts with it
            // followed by "!", so the selected org itself (if cached) and every org below it are
            // added. Only orgs loaded by the constructor can be returned.
            if ((tableCell.getRowKey() + "!").startsWith(admOrgNumber + "!")) {
                // The column key is the org id; ids are added in table iteration order.
                admOrgIdList.add(tableCell.getColumnKey());
            }
        }
    }

    /**
     * 判断是否重复，构造返回值
     *
     * @param curObj 当前行的管理职务工程范围
     * @param obj    其他行的管理职务工程范围
     */
    public Map<String, ManageOrgMatch> judgeRepeat(Map<String, ManageOrgMatch> curObj, Map<String, ManageOrgMatch> obj) {
        // The result holds at most one entry, keyed by the other record's number; an empty map
        // means no overlap.
        Map<String, ManageOrgMatch> repeatMap = new HashMap<>(8);
        // Both maps must hold an entry, as the ones from generateJudgeObj do; the current value is
        // dereferenced right away.
        ManageOrgMatch curManageOrgObj = curObj.values().stream().findFirst().orElse(null);
        ManageOrgMatch manageOrgObj = obj.values().stream().findFirst().orElse(null);
        //判重确定管理职务范围
        ManageOrgMatch manageOrgMatch = new ManageOrgMatch(curManageOrgObj.getMgRangName());
        // Both judge methods may put the same wrapper under the same key; the second put changes
        // nothing.
        judgeCadreRepeat(obj, repeatMap, curManageOrgObj, manageOrgObj, manageOrgMatch);
        //判重特殊身份备案范围
        judgeSpecialRepeat(obj, repeatMap, curManageOrgObj, manageOrgObj, manageOrgMatch);
        return repeatMap;
    }

    /**
     * Compares each current special entry with every special entry of the other record and stores
     * the hits on the shared result wrapper.
     */
    private void judgeSpecialRepeat(Map<String, ManageOrgMatch> obj, Map<String, ManageOrgMatch> repeatMap, ManageOrgMatch curManageOrgObj, ManageOrgMatch manageOrgObj, ManageOrgMatch manageOrgMatch) {
        List<SpecialType> manageOrgRepeat = new ArrayList<>(curManageOrgObj.getSpecialTypes().size());
        // Each current entry is judged on its own against the whole other list.
        for (int curIndex = 0; curIndex < curManageOrgObj.getSpecialTypes().size(); curIndex++) {
            iteratorSpecialType(curManageOrgObj, manageOrgObj, manageOrgMatch, manageOrgRepeat, curIndex);
        }
        // Nothing is put when no entry repeats, so a cadre-only result stays as it was.
        if (manageOrgRepeat.size() > 0) {
            //重复的重构map
            String repeatNum = obj.keySet().stream().findFirst().get();
            manageOrgMatch.setSpecialTypes(manageOrgRepeat);
            repeatMap.put(repeatNum, manageOrgMatch);
        }
    }

    /**
     * For one current special entry, records one result per overlapping other entry, either as a
     * mode mismatch or as a dimension repeat.
     */
    private void iteratorSpecialType(ManageOrgMatch curManageOrgObj, ManageOrgMatch manageOrgObj,
                                     ManageOrgMatch manageOrgMatch, List<SpecialType> manageOrgRepeat,
                                     int curIndex) {
        SpecialType curManageOrg = curManageOrgObj.getSpecialTypes().get(curIndex);
        // These sets live across the inner loop; each is cleared after an overlapping entry so the
        // next one starts empty.
        Set<Long> admRepeatSet = Sets.newHashSet();
        Set<Long> positionIdRepeatSet = Sets.newHashSet();
        Set<Long> stPositionIdRepeatSet = Sets.newHashSet();
        Set<Long> jobIdRepeatSet = Sets.newHashSet();
        Set<Long> jobLevelIdRepeatSet = Sets.newHashSet();
        Set<Long> jobGradeIdRepeatSet = Sets.newHashSet();
        Set<String> positionTypeRepeatSet = Sets.newHashSet();
        // Walks every special entry of the other record against this current entry.
        for (int index = 0; index < manageOrgObj.getSpecialTypes().size(); index++) {
            SpecialType manageOrg = manageOrgObj.getSpecialTypes().get(index);
            // Admin org intersection, e.g. current [1,2,3] and other [3,4] give {3}.
            admRepeatSet.addAll(curManageOrg.getAdmOrgId().stream()
                    .filter(dy -> manageOrg.getAdmOrgId().contains(dy)).collect(Collectors.toSet()));
            // Entries with no shared org are skipped, whatever their other dimensions.
            if (admRepeatSet.size() != 0) {
                // The result copies the current entry's group and org name, restricted to the
                // shared org ids.
                SpecialType specialType = new SpecialType();
                specialType.setGroupName(curManageOrg.getGroupName());
                specialType.setAdmOrgName(curManageOrg.getAdmOrgName());
                specialType.setAdmOrgId(new ArrayList<>(admRepeatSet));
                //判重任岗模式
                if (!curManageOrg.getPositiontype().equals(manageOrg.getPositiontype())) {
                    // The set holds at most the other entry's code, because it is cleared whenever
                    // it is filled.
                    positionTypeRepeatSet.add(manageOrg.getPositiontype());
                }
                // A different position mode on an overlapping org is reported as a mode mismatch
                // (error type 0); the sets are then cleared, so the next entry is judged on its own.
                if (positionTypeRepeatSet.size() > 0) {
                    //岗位组合中的任岗模式不同
                    specialType.setErrorType(0);
                    // The other entry's code is kept on the mismatch result.
                    specialType.setPositiontype(manageOrg.getPositiontype());
                    // The repeat name points at the other record for the message.
                    manageOrgMatch.setRepeatMgRangName(manageOrgObj.getMgRangName());
                    manageOrgRepeat.add(specialType);
                    // Only these two sets are cleared here; the dimension sets were not touched on
                    // this path.
                    admRepeatSet.clear();
                    positionTypeRepeatSet.clear();
                } else {
                    // Starts false and is passed through the three position checks, so it ends
                    // true when any one of them finds an overlap.
                    boolean positionRepeat = false;
                    //判重岗位等信息
                    positionRepeat = isPositionRepeat(curManageOrg, positionIdRepeatSet, manageOrg, specialType, positionRepeat);
                    positionRepeat = isStPositionRepeat(curManageOrg, stPositionIdRepeatSet, manageOrg, specialType, positionRepeat);
                    positionRepeat = isJobRepeat(curManageOrg, jobIdRepeatSet, manageOrg, specialType, positionRepeat);
                    boolean repeatJobLevel = isRepeatJobLevel(curManageOrg, jobLevelIdRepeatSet, manageOrg, specialType);
                    boolean repeatJobGrade = isRepeatJobGrade(curManageOrg, jobGradeIdRepeatSet, manageOrg, specialType);
                    // A repeat needs overlap in position, level and grade at once; e.g. positions
                    // {5}, levels {} and grades {9} give no result.
                    if (positionRepeat && repeatJobLevel && repeatJobGrade) {
                        // 有重复只记录重复维度 任岗模式不同则记录任岗模式
                        manageOrgMatch.setRepeatMgRangName(manageOrgObj.getMgRangName());
                        // Error type 1 was set by whichever dimension check found an overlap.
                        manageOrgRepeat.add(specialType);
                    }
                    // Clearing after every overlapping entry keeps one other entry's ids out of
                    // the next comparison.
                    admRepeatSet.clear();
                    positionIdRepeatSet.clear();
                    stPositionIdRepeatSet.clear();
                    jobIdRepeatSet.clear();
                    jobLevelIdRepeatSet.clear();
                    jobGradeIdRepeatSet.clear();
                }
            }
        }
    }

    /**
     * Wildcard rule: when neither side holds -1 the common ids count; when one side holds -1 the
     * other side's whole list counts. E.g. [-1] against [7,8] gives {7,8}, [7,8] against [8,9]
     * gives {8}, [-1] against [-1] gives {-1}.
     */
    private boolean isRepeatJobGrade(SpecialType curManageOrg, Set<Long> jobGradeIdRepeatSet, SpecialType manageOrg, SpecialType specialType) {
        //判重职等
        boolean repeatJobGrade = false;
        if (!curManageOrg.getJobGradeIdList().contains(-1L) && !manageOrg.getJobGradeIdList().contains(-1L)) {
            jobGradeIdRepeatSet.addAll(curManageOrg.getJobGradeIdList().stream()
                    .filter(dy -> manageOrg.getJobGradeIdList().contains(dy)).collect(Collectors.toSet()));
        } else {
            // If the current side is the wildcard, the other list is taken, else the current one;
            // when both hold -1 the other list is taken.
            List<Long> jobGradeIdList = curManageOrg.getJobGradeIdList().contains(-1L) ? manageOrg.getJobGradeIdList() : curManageOrg.getJobGradeIdList();
            jobGradeIdRepeatSet.addAll(jobGradeIdList);
        }
        // Any overlap marks the result as a rule repeat and narrows its grade list to the overlap.
        if (jobGradeIdRepeatSet.size() > 0) {
            repeatJobGrade = true;
            specialType.setErrorType(1);
            specialType.setJobGradeIdList(new ArrayList<>(jobGradeIdRepeatSet));
        }
        return repeatJobGrade;
    }

    /**
     * Same wildcard rule as isRepeatJobGrade, applied to job level ids.
     */
    private boolean isRepeatJobLevel(SpecialType curManageOrg, Set<Long> jobLevelIdRepeatSet, SpecialType manageOrg, SpecialType specialType) {
        //判重职级
        boolean repeatJobLevel = false;
        // Both limited: only common level ids count.
        if (!curManageOrg.getJobLevelIdList().contains(-1L) && !manageOrg.getJobLevelIdList().contains(-1L)) {
            jobLevelIdRepeatSet.addAll(curManageOrg.getJobLevelIdList().stream()
                    .filter(dy -> manageOrg.getJobLevelIdList().contains(dy)).collect(Collectors.toSet()));
        } else {
            // One side unlimited: the other side's whole list counts, so an empty list there still
            // means no overlap.
            List<Long> jobLevelIdList = curManageOrg.getJobLevelIdList().contains(-1L) ? manageOrg.getJobLevelIdList() : curManageOrg.getJobLevelIdList();
            jobLevelIdRepeatSet.addAll(jobLevelIdList);
        }
        // Overlap sets error type 1 and narrows the level list.
        if (jobLevelIdRepeatSet.size() > 0) {
            repeatJobLevel = true;
            specialType.setErrorType(1);
            specialType.setJobLevelIdList(new ArrayList<>(jobLevelIdRepeatSet));
        }
        return repeatJobLevel;
    }

    /**
     * Returns the incoming flag unchanged when jobs do not overlap, so earlier position results
     * are kept.
     */
    private boolean isJobRepeat(SpecialType curManageOrg, Set<Long> jobIdRepeatSet, SpecialType manageOrg, SpecialType specialType, boolean flag) {
        // Jobs follow the -1 wildcard rule; for codes other than "2" both lists are empty and
        // nothing is added.
        if (!curManageOrg.getJobIdList().contains(-1L) && !manageOrg.getJobIdList().contains(-1L)) {
            jobIdRepeatSet.addAll(curManageOrg.getJobIdList().stream()
                    .filter(dy -> manageOrg.getJobIdList().contains(dy)).collect(Collectors.toSet()));
        } else {
            List<Long> jobIdList = curManageOrg.getJobIdList().contains(-1L) ? manageOrg.getJobIdList() : curManageOrg.getJobIdList();
            jobIdRepeatSet.addAll(jobIdList);
        }
        if (jobIdRepeatSet.size() > 0) {
            // Overlap sets the flag, error type 1 and the narrowed job list.
            flag = true;
            //岗位组合中任岗模式一致，个别维度需要比较
            specialType.setErrorType(1);
            specialType.setJobIdList(new ArrayList<>(jobIdRepeatSet));
        }
        return flag;
    }

    /**
     * Same pattern for standard positions; only code "0" fills these lists.
     */
    private boolean isStPositionRepeat(SpecialType curManageOrg, Set<Long> stPositionIdRepeatSet, SpecialType manageOrg, SpecialType specialType, boolean flag) {
        if (!curManageOrg.getStPositionIdList().contains(-1L) && !manageOrg.getStPositionIdList().contains(-1L)) {
            stPositionIdRepeatSet.addAll(curManageOrg.getStPositionIdList().stream()
                    .filter(dy -> manageOrg.getStPositionIdList().contains(dy)).collect(Collectors.toSet()));
        } else {
            // The unlimited side yields to the other side's list, e.g. [-1] against [3] gives {3}.
            List<Long> stPositionIdList = curManageOrg.getStPositionIdList().contains(-1L) ? manageOrg.getStPositionIdList() : curManageOrg.getStPositionIdList();
            stPositionIdRepeatSet.addAll(stPositionIdList);
        }
        if (stPositionIdRepeatSet.size() > 0) {
            // Overlap turns the shared flag on and narrows the standard position list.
            flag = true;
            //岗位组合中任岗模式一致，个别维度需要比较
            specialType.setErrorType(1);
            specialType.setStPositionIdList(new ArrayList<>(stPositionIdRepeatSet));
        }
        return flag;
    }

    /**
     * First of the three position checks; only code "1" fills these lists.
     */
    private boolean isPositionRepeat(SpecialType curManageOrg, Set<Long> positionIdRepeatSet, SpecialType manageOrg, SpecialType specialType, boolean flag) {
        if (!curManageOrg.getPositionIdList().contains(-1L) && !manageOrg.getPositionIdList().contains(-1L)) {
            positionIdRepeatSet.addAll(curManageOrg.getPositionIdList().stream()
                    .filter(dy -> manageOrg.getPositionIdList().contains(dy)).collect(Collectors.toSet()));
        } else {
            // One unlimited side takes the other's list as the overlap.
            List<Long> positionIdList = curManageOrg.getPositionIdList().contains(-1L) ? manageOrg.getPositionIdList() : curManageOrg.getPositionIdList();
            positionIdRepeatSet.addAll(positionIdList);
        }
        if (positionIdRepeatSet.size() > 0) {
            // Overlap turns the flag on and narrows the position list.
            flag = true;
            //岗位组合中任岗模式一致，个别维度需要比较
            specialType.setErrorType(1);
            specialType.setPositionIdList(new ArrayList<>(positionIdRepeatSet));
        }
        return flag;
    }

    /**
     * Compares each current cadre entry with every cadre entry of the other record and stores hits
     * on the shared result wrapper.
     */
    private void judgeCadreRepeat(Map<String, ManageOrgMatch> obj, Map<String, ManageOrgMatch> repeatMap,
                                 ManageOrgMatch curManageOrgObj, ManageOrgMatch manageOrgObj, ManageOrgMatch manageOrgMatch) {
        List<CadreType> manageOrgRepeat = new ArrayList<>(curManageOrgObj.getCadreTypes().size());
        // Each current cadre entry is judged against the whole other list.
        for (int curIndex = 0; curIndex < curManageOrgObj.getCadreTypes().size(); curIndex++) {
            iteratorManageOrgRepeat(curManageOrgObj, manageOrgObj, manageOrgMatch, manageOrgRepeat, curIndex);
        }
        // Nothing is put when no cadre entry repeats.
        if (manageOrgRepeat.size() > 0) {
            //重复的重构map
            String repeatNum = obj.keySet().stream().findFirst().get();
            manageOrgMatch.setCadreTypes(manageOrgRepeat);
            repeatMap.put(repeatNum, manageOrgMatch);
        }
    }

    /**
     * For one current cadre entry, records a result for each other entry that shares an org and
     * overlaps in category, level and grade.
     */
    private void iteratorManageOrgRepeat(ManageOrgMatch curManageOrgObj, ManageOrgMatch manageOrgObj,
                                         ManageOrgMatch manageOrgMatch, List<CadreType> manageOrgRepeat, int curIndex) {
        CadreType curManageOrg = curManageOrgObj.getCadreTypes().get(curIndex);
        // Reused across the inner loop and cleared after each overlapping entry.
        Set<Long> admRepeat = Sets.newHashSet();
        Set<Long> cadRepeat = Sets.newHashSet();
        Set<Long> jobLevelIdRepeatSet = Sets.newHashSet();
        Set<Long> jobGradeIdRepeatSet = Sets.newHashSet();
        for (int index = 0; index < manageOrgObj.getCadreTypes().size(); index++) {
            CadreType manageOrg = manageOrgObj.getCadreTypes().get(index);
            // Shared admin org ids between the two entries; no shared org means no further checks.
            admRepeat.addAll(curManageOrg.getAdmOrgId().stream()
                    .filter(dy -> manageOrg.getAdmOrgId().contains(dy)).collect(Collectors.toSet()));
            if (admRepeat.size() != 0) {
                // The result carries the current entry's group and org name plus the shared org
                // ids.
                CadreType cadreType = new CadreType();
                cadreType.setGroupName(curManageOrg.getGroupName());
                cadreType.setAdmOrgName(curManageOrg.getAdmOrgName());
                cadreType.setAdmOrgId(new ArrayList<>(admRepeat));
                //判重是否重复
                boolean repeatCadreCategory = isRepeatCadreCategory(curManageOrg, cadRepeat, manageOrg, cadreType);
                boolean repeatJobLevel = isRepeatJobLevelForJudge(curManageOrg, jobLevelIdRepeatSet, manageOrg, cadreType);
                boolean repeatJobGrade = isRepeatJobGradeForJudge(curManageOrg, jobGradeIdRepeatSet, manageOrg, cadreType);
                // Only an overlap on all three dimensions counts; cadre entries have no position
                // mode to compare.
                if (repeatCadreCategory && repeatJobLevel && repeatJobGrade) {
                    manageOrgMatch.setRepeatMgRangName(manageOrgObj.getMgRangName());
                    manageOrgRepeat.add(cadreType);
                }
                // Clearing keeps this other entry's ids out of the next comparison.
                admRepeat.clear();
                cadRepeat.clear();
                jobLevelIdRepeatSet.clear();
                jobGradeIdRepeatSet.clear();
            }
        }
    }

    /**
     * Same -1 wildcard rule as the special grade check, but no error type is set because cadre
     * results have a single message form.
     */
    private boolean isRepeatJobGradeForJudge(CadreType curManageOrg, Set<Long> jobGradeIdRepeatSet, CadreType manageOrg, CadreType cadreType) {
        //判重职等
        boolean repeatJobGrade = false;
        if (!curManageOrg.getJobGradeIdList().contains(-1L) && !manageOrg.getJobGradeIdList().contains(-1L)) {
            jobGradeIdRepeatSet.addAll(curManageOrg.getJobGradeIdList().stream()
                    .filter(dy -> manageOrg.getJobGradeIdList().contains(dy)).collect(Collectors.toSet()));
        } else {
            // One unlimited side takes the other side's whole grade list.
            List<Long> jobGradeIdList = curManageOrg.getJobGradeIdList().contains(-1L) ? manageOrg.getJobGradeIdList() : curManageOrg.getJobGradeIdList();
            jobGradeIdRepeatSet.addAll(jobGradeIdList);
        }
        if (jobGradeIdRepeatSet.size() > 0) {
            repeatJobGrade = true;
            cadreType.setJobGradeIdList(new ArrayList<>(jobGradeIdRepeatSet));
        }
        return repeatJobGrade;
    }

    /**
     * Job level check for cadre entries under the same wildcard rule.
     */
    private boolean isRepeatJobLevelForJudge(CadreType curManageOrg, Set<Long> jobLevelIdRepeatSet, CadreType manageOrg, CadreType cadreType) {
        //判重职级
        boolean repeatJobLevel = false;
        if (!curManageOrg.getJobLevelIdList().contains(-1L) && !manageOrg.getJobLevelIdList().contains(-1L)) {
            jobLevelIdRepeatSet.addAll(curManageOrg.getJobLevelIdList().stream()
                    .filter(dy -> manageOrg.getJobLevelIdList().contains(dy)).collect(Collectors.toSet()));
        } else {
            // Unlimited on one side takes the other's list; both unlimited give {-1}.
            List<Long> jobLevelIdList = curManageOrg.getJobLevelIdList().contains(-1L) ? manageOrg.getJobLevelIdList() : curManageOrg.getJobLevelIdList();
            jobLevelIdRepeatSet.addAll(jobLevelIdList);
        }
        if (jobLevelIdRepeatSet.size() > 0) {
            repeatJobLevel = true;
            cadreType.setJobLevelIdList(new ArrayList<>(jobLevelIdRepeatSet));
        }
        return repeatJobLevel;
    }

    /**
     * Cadre category overlap; e.g. [-1] against [2,3] gives {2,3}, while [1] against [2] gives
     * none, so no repeat.
     */
    private boolean isRepeatCadreCategory(CadreType curManageOrg, Set<Long> cadRepeat, CadreType manageOrg, CadreType cadreType) {
        //判重干部类别
        boolean repeatCadreCategory = false;
        if (!curManageOrg.getCadreCategoryId().contains(-1L) && !manageOrg.getCadreCategoryId().contains(-1L)) {
            cadRepeat.addAll(curManageOrg.getCadreCategoryId().stream()
                    .filter(dy -> manageOrg.getCadreCategoryId().contains(dy)).collect(Collectors.toSet()));
        } else {
            // The other list is taken when the current side is the wildcard, the current list
            // otherwise.
            List<Long> categoryIdList = curManageOrg.getCadreCategoryId().contains(-1L) ? manageOrg.getCadreCategoryId() : curManageOrg.getCadreCategoryId();
            cadRepeat.addAll(categoryIdList);
        }
        if (cadRepeat.size() > 0) {
            repeatCadreCategory = true;
            cadreType.setCadreCategoryId(new ArrayList<>(cadRepeat));
        }
        return repeatCadreCategory;
    }

    /**
     * 获取提示信息
     *
     * @param repeatObj 重复的数据
     */
    public List<String> errorMessage(List<Map<String, ManageOrgMatch>> repeatObj) {
        // One entry per other record that was compared; each can add several messages.
        List<String> errorMessage = new ArrayList<>(repeatObj.size());
        for (Map<String, ManageOrgMatch> repeatMap : repeatObj) {
            // 一行的提示数据结果
            ManageOrgMatch manageOrgMatch = repeatMap.values().stream()
                    .findFirst().orElseGet(ManageOrgMatch::new);
            // Cadre messages come before special messages for each record.
            cadreTypeErrorMessage(errorMessage, manageOrgMatch);
            specialTypeErrorMessage(errorMessage, manageOrgMatch);
        }
        return errorMessage;
    }

    private void specialTypeErrorMessage(List<String> errorMessage, ManageOrgMatch manageOrgMatch) {
        // 特殊身份数据结果
        List<SpecialType> specialTypeList = manageOrgMatch.getSpecialTypes();
        // Each special result adds exactly one message.
        for (SpecialType specialType : specialTypeList) {
            String msg;
            // Error type 1 (dimension repeat) gives the duplicate rule message; any other value,
            // including type 0 for a mode mismatch, gives the mode message.
            if (1 == specialType.getErrorType()) {
                // Label naming the special-identity filing section in the message.
                String idType = ResManager.loadKDString("特殊身份备案", "MgOrgRangeSaveValidator_3", "sihc-soefam-business");
                msg = ResManager.loadKDString("%1$s-%2$s组合中的规则与%3$s规则重复。",
                        "MgOrgRangeSaveValidator_1", "sihc-soefam-business",
                        idType, specialType.getGroupName(), manageOrgMatch.getRepeatMgRangName());
                errorMessage.add(msg);
            } else {
                // Mode mismatch text names the group and the other record.
                msg = ResManager.loadKDString("%1$s组合与%2$s在同一行政组织下的任岗模式不统一。",
                        "MgOrgRangeSaveValidator_0", "sihc-soefam-business",
                        specialType.getGroupName(), manageOrgMatch.getRepeatMgRangName());
                errorMessage.add(msg);
            }
        }
    }

    private void cadreTypeErrorMessage(List<String> errorMessage, ManageOrgMatch manageOrgMatch) {
        // 管理职务数据结果
        List<CadreType> repeatManageList = manageOrgMatch.getCadreTypes();
        // Each cadre result adds one duplicate rule message.
        for (CadreType repeatManage : repeatManageList) {
            // Label naming the leader cadre filing section; it is loaded again for every result.
            String idType = ResManager.loadKDString("领导干部备案", "MgOrgRangeSaveValidator_2", "sihc-soefam-business");
            // Same resource key as the special repeat message, with the cadre label, group name
            // and other record name.
            String msg = ResManager.loadKDString("%1$s-%2$s组合中的规则与%3$s规则重复。",
                    "MgOrgRangeSaveValidator_1", "sihc-soefam-business",
                    idType, repeatManage.getGroupName(), manageOrgMatch.getRepeatMgRangName());
            errorMessage.add(msg);
        }
    }


}
