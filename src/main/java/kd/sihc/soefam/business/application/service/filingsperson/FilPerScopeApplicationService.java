/*
 * Maintains filing-person records (soefam_filingperbase) for a scope of matched people. Static
 * query helpers read assignment, position-org relation and personal info data. toInvalidateFilPer
 * retires rule-imported records for people who are no longer matched. toAddFilPer creates records
 * for newly matched people through setFilPerInfoDynObj and realigns existing rule records with
 * each person's current primary management org through manageOrgAssignment. Both builders put the
 * on-business management org first and the person's primary org second when the former exists, and
 * both read caller-supplied maps keyed by person ID.
 */
package kd.sihc.soefam.business.application.service.filingsperson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.message.apiconsumer.helper.CadreInfoConsumerHelper;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * @description: 备案人员范围应用层服务
 */
public class FilPerScopeApplicationService {
    private static final Log LOG = LogFactory.getLog(FilPerScopeApplicationService.class);
    private static final HRBaseServiceHelper DEPEMPSERVICEHELPER = new HRBaseServiceHelper("hrpi_depemp");
    private static final HRBaseServiceHelper EMPPOSORGRELSERVICEHELPER = new HRBaseServiceHelper("hrpi_empposorgrel");
    private static final HRBaseServiceHelper FILINGPERBASESERVICEHELPER = new HRBaseServiceHelper("soefam_filingperbase");
    private static final HRBaseServiceHelper PERSONINFOSERVICEHELPER = new HRBaseServiceHelper("hrpi_pernontsprop");
    private static final ManageOrgRangeQueryService MANAGE_ORG_RANGE_QUERY_SERVICE =
            ServiceFactory.getService(ManageOrgRangeQueryService.class);

    /**
     * Returns a new filter on every call, so callers may chain further conditions onto it without
     * affecting other queries.
     */
    public static QFilter getCommonFilter() {
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        filter.and(new QFilter("datastatus", "=", "1"));
        filter.and(new QFilter("businessstatus", "=", "1"));
        return filter;
    }

    /**
     * 获取岗与部门匹配信息数据
     * */
    public static DynamicObject[] getEmpMatchDep(QFilter[] qFilter){
        // The caller's filters are passed through unchanged, and only the listed fields are
        // loaded.
        return DEPEMPSERVICEHELPER.query("id,person,employee,isprimary,adminorg,postype,stdposition",qFilter);
    }

    /**
     * 查询人员信息数据
     * */
    public static DynamicObject[] listPersonInfoDys(List<Long> personIds) {
        // personIds feed an "in" condition, and the filter also keeps only current-version rows
        // with datastatus 1 and initstatus 2.
        QFilter qf = new QFilter("person.id", "in" ,personIds );
        qf.and(new QFilter("iscurrentversion", "=", "1"));
        qf.and(new QFilter("datastatus", "=", "1"));
        qf.and(new QFilter("initstatus", "=", "2"));
        return PERSONINFOSERVICEHELPER.query("id,person,gender", new QFilter[]{qf});
    }


    /**
     * 获取任职经历数据
     * */
    public static DynamicObject[] getEmpposorgrelByEmployeeIds(List<Long> matchedEmployeeIdList) {
        QFilter commonFilter = getCommonFilter();
        // Adds the primary-assignment and employee conditions on top of the common current-version
        // and status conditions.
        commonFilter.and(new QFilter("isprimary", "=", "1"));
        commonFilter.and(new QFilter("employee.id", "in", matchedEmployeeIdList));
        return EMPPOSORGRELSERVICEHELPER.query("id,person,adminorg,company,position,job,isprimary,cmpemp,depemp,employee,stdposition",
                commonFilter.toArray());
    }

    /**
     * 获取包括停用在内的主任职信息
     * */
    public static DynamicObject[] getAllEmpposorgrelByEmployeeIds(List<Long> matchedEmployeeIdList) {
        // Unlike getEmpposorgrelByEmployeeIds, datastatus and businessstatus are not filtered, so
        // disabled or ended relations are returned too, ordered with the oldest createtime first.
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        filter.and(new QFilter("isprimary", "=", "1"));
        filter.and(new QFilter("employee.id", "in", matchedEmployeeIdList));
        return EMPPOSORGRELSERVICEHELPER.query("id,person,adminorg,company,position,job,isprimary,cmpemp,depemp,employee,stdposition,businessstatus,datastatus,startdate,enddate,createtime",
                filter.toArray(), "createtime asc");
    }

    /**
     * 查询任职经历信息数据
     * */
    public static DynamicObject[] listEmpPosOrgRelDys(List<Long> depEmpIds) {
        QFilter commonFilter = getCommonFilter();
        // The common filter and the depemp condition are passed as two array entries, and the
        // query applies both.
        QFilter qf = new QFilter("depemp.id", "in", depEmpIds);
        return EMPPOSORGRELSERVICEHELPER.query("id,depemp,employee,company,adminorg,position",
                new QFilter[]{commonFilter, qf});
    }

    /**
     * 对备案人员作废处理
     * */
    public static void toInvalidateFilPer(List<Long> matchedPersonIdList, List<Long> allPersonIdList, DynamicObject[] manOrgRangeList, boolean hasDefinitePersons) {
        // 被作废人员范围是根据过滤有无明确人员产生
        QFilter filter = new QFilter("person.id", "not in", matchedPersonIdList);
        // 有明确人员应该只能作废备案人员范围内的人
        if(hasDefinitePersons){
            // Without definite persons, every filing record outside the matched list is a
            // candidate, limited only by the conditions below.
            filter.and(new QFilter("person.id", "in", allPersonIdList));
        }
        // 只处理非无效且按规则引入的人员
        filter.and(new QFilter("effstatus", "!=", "0"));
        filter.and(new QFilter("entrymethod", "=", "0"));
        // 只处理在干部监督管理范围内的人员
        List<Long> manageOrgIds = Arrays.stream(manOrgRangeList).map(manOrgRange -> manOrgRange.getLong("manageorg.id")).collect(
                Collectors.toList());
        // Management org IDs are read from manageorg.id of each range row, so an empty range array
        // yields an empty "in" list.
        filter.and(new QFilter("primanageorg", "in", manageOrgIds));
        // Full objects are loaded rather than selected fields because some of them are written
        // back with update below.
        DynamicObject[] toHandleFilPers = FILINGPERBASESERVICEHELPER.loadDynamicObjectArray(filter.toArray());
        // 新增表单数据直接删除
        Object[] toDeleteFilPers = Arrays.stream(toHandleFilPers).filter(toInvalidateFilPer -> "1".equals(toInvalidateFilPer.getString("listtype"))).map(
                toInvalidateFilPer -> toInvalidateFilPer.getLong("id")).toArray();
        // Records with listtype 1 are deleted by ID, while records with any listtype other than 0
        // or 1 are neither deleted nor updated.
        FILINGPERBASESERVICEHELPER.delete(toDeleteFilPers);
        // 名单类型为 0 的数据改为 2
        List<DynamicObject> toInvalidateFilPers = Arrays.stream(toHandleFilPers).filter(toInvalidateFilPer -> "0".equals(toInvalidateFilPer.getString("listtype"))).collect(
                Collectors.toList());
        for(DynamicObject toInvalidateFilPer : toInvalidateFilPers){
            toInvalidateFilPer.set("listtype", "2");
        }
        // The listtype 0 records switched to 2 in memory are persisted in a single update call.
        FILINGPERBASESERVICEHELPER.update(toInvalidateFilPers.toArray(new DynamicObject[0]));
    }

    /**
     * 对备案人员作生效处理
     * */
    public static void toAddFilPer(List<Long> matchedPersonIdList, Map<Long, Long> matchedEmployeeMap, Map<Long, DynamicObject> matchEmpPosOrgRelMap,
                                   Map<Long, Long> personRecPersonTypeMap, Map<Long, DynamicObject> personManageOrgMap, List<Map<String, Long>> resultList) {
        // An empty list returns before any query is built, so no "in" condition with zero values
        // is sent.
        if(matchedPersonIdList.size()==0){return;}
        QFilter filter = new QFilter("person.id", "in", matchedPersonIdList);
        // Loads all filing records for the matched people regardless of status, and the same array
        // is reused later for the rule-record pass.
        DynamicObject[] existFilPers = FILINGPERBASESERVICEHELPER.loadDynamicObjectArray(filter.toArray());
        // 过滤掉已经生效的人员
        List<Long> effectPersonIds = Arrays.stream(existFilPers).filter(existFilPer -> !"0".equals(existFilPer.getString("effstatus"))).map(
                effectFilPer -> effectFilPer.getLong("person.id")).collect(Collectors.toList());
        // matchedPersonIdList is mutated here. People with any record whose effstatus is not 0 are
        // dropped, so only people with no record or only effstatus 0 records get a new one. For
        // example, matched [1,2,3] with person 2 holding an effstatus 1 record leaves [1,3].
        matchedPersonIdList.removeAll(effectPersonIds);
        // 新增表单数据
        List<DynamicObject> filingPers = new ArrayList<>(10);
        // 获取人员对应干部信息
        List<DynamicObject> cadreInfoList = Arrays.stream(CadreInfoConsumerHelper.getCadreByPersonIds(matchedPersonIdList)).filter(
                dy -> "1".equals(dy.getString("businessstatus"))).collect(Collectors.toList());
        Map<Long, Long> cadreMap = new HashMap<>(cadreInfoList.size());
        for(DynamicObject cadreInfo : cadreInfoList){
            cadreMap.put(cadreInfo.getLong("person.id"), cadreInfo.getLong("id"));
        }
        LOG.info("FilPerScopeApplicationService.toAddFilPer cadreMap : {}", cadreMap);
        // 在干部监督范围管理下的管理机构信息
        DynamicObject[] onBusManageOrg = MANAGE_ORG_RANGE_QUERY_SERVICE.getOnBusManageOrgInfo("0", null);
        for(Long personId : matchedPersonIdList){
            setFilPerInfoDynObj(matchedEmployeeMap, matchEmpPosOrgRelMap, resultList, personRecPersonTypeMap.get(personId), "0", filingPers,
                    personId, cadreMap, onBusManageOrg.length > 0 ? onBusManageOrg[0].getLong("manageorg.id") : 0L,
                    personManageOrgMap.get(personId).getLong("id"));
        }
        // existFilPers was loaded before this save, so the freshly created records are not touched
        // by the rule pass below.
        FILINGPERBASESERVICEHELPER.save(filingPers.toArray(new DynamicObject[0]));
        // 规则数据需要修改状态
        List<DynamicObject> ruleFilPers = Arrays.stream(existFilPers).filter(
                existFilPer -> "0".equals(existFilPer.getString("entrymethod"))).collect(Collectors.toList());
        for(DynamicObject ruleFilPer : ruleFilPers){
            // 判断原有的管理机构是否是新的管理机构
            long oldPriManageOrgId = ruleFilPer.getLong("primanageorg.id");
            // 为0说明主管理机构不存在
            if(oldPriManageOrgId == 0L){
                // A missing primary management org is filled in regardless of effstatus or
                // listtype.
                manageOrgAssignment(personRecPersonTypeMap, personManageOrgMap, onBusManageOrg, ruleFilPer);
                continue;
            }
            // Records with effstatus 0 keep their listtype. Otherwise the old and new primary org
            // IDs decide the outcome.
            if(!ruleFilPer.getString("effstatus").equals("0")){
                long newPriManageOrgId = personManageOrgMap.get(ruleFilPer.getLong("person.id")).getLong("id");
                String listType = ruleFilPer.getString("listtype");
                if("0".equals(listType)){
                    // listtype 0 with a changed primary org becomes 2. For example, old 100 and
                    // new 200 gives "2".
                    if(oldPriManageOrgId != newPriManageOrgId){
                        ruleFilPer.set("listtype", "2");
                    }
                }
                else if("1".equals(listType)) {
                    if (oldPriManageOrgId != newPriManageOrgId) {
                        // listtype 1 stays 1, but its management orgs and recpersontype are
                        // rewritten to the new primary org.
                        manageOrgAssignment(personRecPersonTypeMap, personManageOrgMap, onBusManageOrg, ruleFilPer);
                    }
                }
                // 说明不在备案人员范围内
                else if("2".equals(listType)){
                    // listtype 2 goes back to 0 only when the primary org is the same as before.
                    if(oldPriManageOrgId == newPriManageOrgId){
                        ruleFilPer.set("listtype", "0");
                    }
                }
            }
        }
        // Every rule record is updated, including those the loop left unchanged.
        FILINGPERBASESERVICEHELPER.update(ruleFilPers.toArray(new DynamicObject[0]));
    }

    /**
     * 管理机构分配
     * */
    public static void manageOrgAssignment(Map<Long, Long> personRecPersonTypeMap, Map<Long, DynamicObject> personManageOrgMap,
                                           DynamicObject[] onBusManageOrg, DynamicObject ruleFilPer) {
        DynamicObjectCollection manageOrgs = ruleFilPer.getDynamicObjectCollection("manageorg");
        // Clearing first means the collection ends with exactly one or two rows and no leftovers
        // from earlier assignments.
        manageOrgs.clear();
        if(onBusManageOrg.length > 0) {
            manageOrgs.addNew();
            // Row 0 holds the on-business org object and row 1 the person's primary org, matching
            // the order used by setFilPerInfoDynObj.
            manageOrgs.get(0).set("fbasedataid", onBusManageOrg[0].getDynamicObject("manageorg"));
            manageOrgs.addNew();
            manageOrgs.get(1).set(
                    "fbasedataid", personManageOrgMap.get(ruleFilPer.getLong("person.id")));
        }
        else{
            manageOrgs.addNew();
            manageOrgs.get(0).set("fbasedataid", personManageOrgMap.get(ruleFilPer.getLong("person.id")));
        }
        // primanageorg and recpersontype are overwritten from the caller's maps, keyed by this
        // record's person ID.
        ruleFilPer.set("primanageorg", personManageOrgMap.get(ruleFilPer.getLong("person.id")));
        ruleFilPer.set("recpersontype", personRecPersonTypeMap.get(ruleFilPer.getLong("person.id")));
    }

    /**
     * 设置备案人员动态对象信息
     * */
    public static void setFilPerInfoDynObj(Map<Long, Long> matchedEmployeeMap, Map<Long, DynamicObject> matchEmpPosOrgRelMap,
                                           List<Map<String, Long>> resultList, Long recPersonTypeId, String entryMethod, List<DynamicObject> filingPers,
                                           Long personId, Map<Long, Long> cadreMap, long onBusManageOrgId, long priManageOrgId) {
        // Each call creates one unsaved record and appends it to filingPers, and saving is left to
        // the caller.
        DynamicObject filingPer = FILINGPERBASESERVICEHELPER.generateEmptyDynamicObject();
        filingPer.set("person", personId);
        filingPer.set("employee", matchedEmployeeMap.get(personId));
        Long cadreId = cadreMap.get(personId);
        // cadrefile and iscadre are set only when the person has an entry in cadreMap.
        Optional.ofNullable(cadreId).ifPresent(id -> {
            filingPer.set("cadrefile", id);
            filingPer.set("iscadre", 1);
        });
        // Without a matching relation, number, empposorgrel, admorg and org stay unset.
        DynamicObject empPosOrgRel = matchEmpPosOrgRelMap.get(personId);
        if (empPosOrgRel != null) {
            // number holds the person's name taken from the relation, or null when the relation
            // has no person.
            filingPer.set("number", empPosOrgRel.get("person") != null
                    ? empPosOrgRel.getString("person.name") : null);
            filingPer.set("empposorgrel", empPosOrgRel.getLong("id"));
            long adminOrgId = empPosOrgRel.getLong("adminorg.id");
            filingPer.set("admorg", adminOrgId);
            LOG.info("FilPer.FilPerInfoDynObj.adminOrgId:{}", adminOrgId);
            LOG.info("FilPer.FilPerInfoDynObj.resultList:{}", resultList);
            // Every resultList entry whose adminOrgId equals the relation's admin org sets org, so
            // with several matches the last hrBuId wins.
            for (Map<String, Long> result : resultList) {
                Long hrAdminOrgId = result.get("adminOrgId");
                if (hrAdminOrgId == adminOrgId) {
                    Long hrBuId = result.get("hrBuId");
                    filingPer.set("org", hrBuId);
                }
            }
        }
        filingPer.set("primanageorg", priManageOrgId);
        DynamicObjectCollection manageOrgs = filingPer.getDynamicObjectCollection("manageorg");
        // Uses the same two-row layout as manageOrgAssignment: on-business org first, then the
        // primary org. A value of 0 leaves only the primary org.
        if(onBusManageOrgId != 0L) {
            manageOrgs.addNew();
            manageOrgs.get(0).set("fbasedataid", onBusManageOrgId);
            manageOrgs.addNew();
            manageOrgs.get(1).set("fbasedataid", priManageOrgId);
        }
        else{
            manageOrgs.addNew();
            manageOrgs.get(0).set("fbasedataid", priManageOrgId);
        }
        filingPer.set("manageorg", manageOrgs);
        filingPer.set("recpersontype", recPersonTypeId);
        filingPer.set("indexfield", personId);
        // entryMethod comes from the caller ("0" from toAddFilPer), while effstatus is left empty
        // and listtype starts at 1.
        filingPer.set("entrymethod", entryMethod);
        filingPer.set("effstatus", null);
        filingPer.set("status", "C");
        filingPer.set("enable", "1");
        filingPer.set("listtype", "1");
        // creator is the user running the current call.
        filingPer.set("creator", UserServiceHelper.getCurrentUserId());
        filingPers.add(filingPer);
    }
}
