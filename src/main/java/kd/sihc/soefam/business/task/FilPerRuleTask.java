/*
 * Matches employees against enabled management-range rules inside a background task run by the
 * schedule framework, then passes the matched people to FilPerScopeApplicationService. execute
 * picks one of three entry paths by ruleType. Each path loads management ranges and the employees'
 * service records, job relations and cadre records, then hands them to matchDataAssemble, which
 * builds EmployeeMatchDTO candidates and tests them with employeeMatchLogic. A successful rule
 * writes its range and a person type onto the DTO, and afterMatchFilPerHandle turns the matched
 * DTOs into the lists and maps the application service needs. dispatchRuleTask is the calling
 * side: it queues this same class as a realtime job with the parameters execute reads.
 */
package kd.sihc.soefam.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.application.service.filingsperson.FilPerScopeApplicationService;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.common.constants.dto.EmployeeMatchDTO;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;

/***
 * @description 后台任务,根据任务执行执行入口
 */
public class FilPerRuleTask extends AbstractTask implements ManageOrgConstants {

    private static final Log LOGGER = LogFactory.getLog(FilPerRuleTask.class);

    /**
     *  后台任务
     * @param requestContext
     * @param map
     * @throws KDException
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // ruleType is compared with String literals, so only the String values "0" and "2" select
        // the save path and the per-employee path. Any other value, a missing key or a non-String
        // object falls through to the full scheduled run.
        LOGGER.info("FilPerRuleTask.execute.map:{}",map);
        //task执行类型,0-任务保存,1-定时任务,2-人员管理维度
        Object ruleType = map.get("ruleType");
        //保存的任务执行流程
        if("0".equals(ruleType)){
            // dispatchRuleTask puts this list under the same key. The unchecked cast assumes a
            // List of Long, and a null value makes the save path do nothing at all.
            Object manageOrgIds = map.get("manageOrgIds");
            if(manageOrgIds != null){
                manageOrgSaveRule((List<Long>) manageOrgIds);
            }
        }else if("2".equals(ruleType)){//人员管理维度
            // The cast below likewise assumes a List of Long. A null list skips matching entirely
            // instead of falling back to the scheduled run.
            Object employeeIds = map.get("employeeIds");
            if(employeeIds != null){
                filPerAuditRule((List<Long>) employeeIds);
            }
        } else{
            //定时任务执行流程
            manageOrgTaskRule();
        }
    }

    /**
     * 任务保存按钮-根据管理维度规则匹配干部,保存时调用
     * @param manageOrgIds
     */
    public void manageOrgSaveRule(List<Long> manageOrgIds){
        LOGGER.info("FilPerRuleTask.manageOrgSaveRule.manageOrgIds:{}",manageOrgIds);
        // An empty id list returns before any query is made. A null list would throw here, but
        // execute never passes null.
        if(manageOrgIds.size() == 0){
            return ;
        }

        //1.根据规则id，获取干部管理范围
        QFilter filter = new QFilter("id","in", manageOrgIds);
        // Only enabled ranges with controlclass 1 take part. manageOrgTaskRule and filPerAuditRule
        // apply the same two conditions, so changing the filter in one path makes the three paths
        // select different rules.
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("controlclass", "=", "1"));
        DynamicObject[] manOrgRangeList = ManageOrgRangeQueryService.getManOrgRangeByFilter(filter);
        //获取符合干部管理范围的任职经历记录列表
        DynamicObject[] depEmps = HrpiQueryServiceHelper.getDepEmpByManOrgRanges(manOrgRangeList);
        // Employee ids come from the service records found for these ranges, so the job-relation,
        // cadre and latest-record queries cover only people already inside the given ranges. An
        // employee with several records appears several times in this list.
        List<Long> employeeIds = Arrays.stream(depEmps).map(depEmp -> depEmp.getLong("employee.id")).collect(Collectors.toList());
        LOGGER.info("FilPerRuleTask.manageOrgSaveRule.employeeIds:{}",employeeIds);
        //2、根据员工id获取职位关系信息
        DynamicObject[] empJobRels = HrpiQueryServiceHelper.getEmpJobRelByEmployee(employeeIds);
        //根据员工id获取任职资格信息
        DynamicObject[] empCadres = HrpiQueryServiceHelper.getEmpCadreByEmployee(employeeIds);
        //过滤出最新记录人员的id
        List<Long> latestRecordEmployeeIds = HrpiQueryServiceHelper.filterLatestRecordEmployeeIds(employeeIds);
        LOGGER.info("FilPerRuleTask.manageOrgSaveRule.latestRecordEmployeeIds:{}",latestRecordEmployeeIds);
        // 匹配操作
        LOGGER.info("FilPerRuleTask.manageOrgSaveRule.matchStart");
        // The latest-record list is what lets matchDataAssemble skip records of employees that are
        // not current. The ranges array is the full rule set each candidate is tested against.
        List<EmployeeMatchDTO> matchEmployeeMatchDTOS = matchDataAssemble(manOrgRangeList, depEmps, empJobRels, empCadres, latestRecordEmployeeIds);
        // Person ids are taken from every loaded service record, including those that
        // matchDataAssemble later skips. They go to the invalidation step next to the matched ids,
        // together with the flag false, whereas the other two paths pass true.
        List<Long> allMatchPersonIds = Arrays.stream(depEmps).map(depEmp -> depEmp.getLong("person.id")).collect(Collectors.toList());
        //保存操作
        afterMatchFilPerHandle(matchEmployeeMatchDTOS, allMatchPersonIds, manOrgRangeList, false);
    }

    /**
     * 定时任务-根据管理维度规则匹配干部
     */
    public void manageOrgTaskRule(){
        //1.获取启用的干部管理范围
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("controlclass", "=", "1"));
        // The scheduled run uses every enabled range with controlclass 1, with no restriction on
        // range id.
        DynamicObject[] manOrgRangeList = ManageOrgRangeQueryService.getManOrgRangeByFilter(filter);

        //获取发生变动的员工
        List<Long> modifiedEmployeeIds = HrpiQueryServiceHelper.getModifiedEmployeeIds();
        // The candidate set here is the employees reported as modified, not the members of each
        // range. Service records are therefore loaded by employee id, not by range as in
        // manageOrgSaveRule.
        LOGGER.info("FilPerRuleTask.manageOrgTaskRule.modifiedEmployeeIds:{}",modifiedEmployeeIds);
        DynamicObject[] depEmps = HrpiQueryServiceHelper.getDepEmpByEmployee(modifiedEmployeeIds);
        //2、根据员工id获取职位关系信息
        DynamicObject[] empJobRels = HrpiQueryServiceHelper.getEmpJobRelByEmployee(modifiedEmployeeIds);
        //根据员工id获取任职资格信息
        DynamicObject[] empCadres = HrpiQueryServiceHelper.getEmpCadreByEmployee(modifiedEmployeeIds);
        //过滤出最新记录人员的id
        List<Long> latestRecordEmployeeIds = HrpiQueryServiceHelper.filterLatestRecordEmployeeIds(modifiedEmployeeIds);
        LOGGER.info("FilPerRuleTask.manageOrgTaskRule.latestRecordEmployeeIds:{}",latestRecordEmployeeIds);
        // 匹配操作
        LOGGER.info("FilPerRuleTask.manageOrgTaskRule.matchStart");
        List<EmployeeMatchDTO> matchEmployeeMatchDTOS = matchDataAssemble(manOrgRangeList, depEmps, empJobRels, empCadres, latestRecordEmployeeIds);
        // As in manageOrgSaveRule, this list holds the person of every loaded record, whether or
        // not that record reached matching.
        List<Long> allMatchPersonIds = Arrays.stream(depEmps).map(depEmp -> depEmp.getLong("person.id")).collect(Collectors.toList());
        //后续操作
        afterMatchFilPerHandle(matchEmployeeMatchDTOS, allMatchPersonIds, manOrgRangeList, true);
    }

    /**
     * 根据指定人员匹配管理范围
     * @param employeeIds   人员ids
     */
    public void filPerAuditRule(List<Long> employeeIds){
        // Unlike the other two paths, the given ids are first reduced to latest-record ids, and
        // every query below uses that reduced list. The same list is then passed as the latest
        // list, so records loaded for those ids pass the latest-record check in matchDataAssemble.
        LOGGER.info("FilPerRuleTask.filPerAuditRule.employeeIds:{}",employeeIds);
        //获取最新记录人员的id
        List<Long> latestRecordEmployeeIds = HrpiQueryServiceHelper.getLatestRecordEmployeeIds(employeeIds);
        LOGGER.info("FilPerRuleTask.manageOrgTaskRule.latestRecordEmployeeIds:{}",latestRecordEmployeeIds);
        //获取启用的干部管理范围
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("controlclass", "=", "1"));
        // All enabled ranges with controlclass 1 are loaded, because the given employees must be
        // checked against every rule, not just one range.
        DynamicObject[] manOrgRangeList = ManageOrgRangeQueryService.getManOrgRangeByFilter(filter);

        //获取人员的任职经历记录
        DynamicObject[] depEmps = HrpiQueryServiceHelper.getDepEmpByEmployee(latestRecordEmployeeIds);
        //2、根据员工id获取职位关系信息
        DynamicObject[] empJobRels = HrpiQueryServiceHelper.getEmpJobRelByEmployee(latestRecordEmployeeIds);
        //根据员工id获取任职资格信息
        DynamicObject[] empCadres = HrpiQueryServiceHelper.getEmpCadreByEmployee(latestRecordEmployeeIds);
        // 匹配操作
        LOGGER.info("FilPerRuleTask.filPerAuditRule.matchStart");
        List<EmployeeMatchDTO> matchEmployeeMatchDTOS = matchDataAssemble(manOrgRangeList, depEmps, empJobRels, empCadres, latestRecordEmployeeIds);
        List<Long> allMatchPersonIds = Arrays.stream(depEmps).map(depEmp -> depEmp.getLong("person.id")).collect(Collectors.toList());
        //后续操作
        afterMatchFilPerHandle(matchEmployeeMatchDTOS, allMatchPersonIds, manOrgRangeList, true);
    }

    /**
     * 匹配之后的后续操作
     * @param matchEmployeeMatchDTOS    匹配到干部的数据
     * @param allMatchPersonIds         参与匹配的人员ids
     * @param manOrgRangeList           干部管理维度的数据
     * @param hasDefinitePersons        是否存在确定人员
     */
    public void afterMatchFilPerHandle(List<EmployeeMatchDTO> matchEmployeeMatchDTOS, List<Long> allMatchPersonIds,
                                       DynamicObject[] manOrgRangeList, boolean hasDefinitePersons){
        // Each DTO's person must be non-null here, since getLong is called on it directly. The
        // list can hold the same person more than once when several of that person's service
        // records matched.
        List<Long> matchedPersonIdList = matchEmployeeMatchDTOS.stream().map(matchEmployeeMatchDTO -> matchEmployeeMatchDTO.getPerson().getLong("id")).collect(Collectors.toList());

        LOGGER.info("FilPerRuleTask.afterMatchFilPerHandle.matchedPersonIdList:{}",matchedPersonIdList);
        // The ids of the matched service records drive the query for organisation part-time
        // relations below.
        List<Long> matchedDepEmpIdList = matchEmployeeMatchDTOS.stream().map(matchEmployeeMatchDTO -> matchEmployeeMatchDTO.getDepEmp().getLong("id")).collect(Collectors.toList());
        //根据人员主岗id批量获取组织兼职记录信息
        DynamicObject[] empPosOrgRels = HrpiQueryServiceHelper.getEmpPosOrgRelByDepEmpIds(matchedDepEmpIdList);
        Map<Long, DynamicObject> matchedEmpPosOrgRelMap = new HashMap<>(16);
        // paramMap maps each distinct adminorg of those relations to a one-element set holding the
        // business type. Repeated orgs collapse into one key, and the whole map is sent in a
        // single call.
        Map<Long, Set<Long>> paramMap = new HashMap<>(16);
        //该人员组织兼职信息中找到管理人员的监督责任组织
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            //取管理人员的监督责任组织id
            paramMap.put(empPosOrgRel.getLong("adminorg.id"), Collections.singleton(HRCSRpcConstants.BIZ_TYPE));
            // Keyed by person id, so when a person has several relations only the last one in the
            // array is kept.
            matchedEmpPosOrgRelMap.put(empPosOrgRel.getLong("person.id"), empPosOrgRel);
        }
        LOGGER.info("FilPerRuleTask.afterMatchFilPerHandle.paramMap.size:{},paramMap:{}",paramMap.size(),paramMap);
        //根据管理人员列表封装分配的变动业务类型参数
        List<Map<String, Long>> resultList = HrmpExternalService.getHrBuByBusinessType(paramMap, HRCSRpcConstants.BIZ_OBJ_TYPE);
        // resultList is not read in this method. It is handed unchanged to toAddFilPer.
        LOGGER.info("FilPerRuleTask.afterMatchFilPerHandle.resultList:{}",resultList);
        // These three maps are keyed by person id and hold the employee id, the person type set by
        // the matching rule and the range's manageorg object. If a person appears in more than one
        // DTO, the last DTO's values win.
        Map<Long, Long> matchedEmployeeMap = new HashMap<>(16);
        Map<Long,Long> personRecPersonTypeMap = new HashMap<>(16);
        Map<Long, DynamicObject> personManageOrgMap = new HashMap<>(16);
        for (EmployeeMatchDTO matchEmployeeMatchDTO : matchEmployeeMatchDTOS) {
            DynamicObject employee = matchEmployeeMatchDTO.getEmployee();
            DynamicObject person = matchEmployeeMatchDTO.getPerson();
            if(employee!=null && person!=null){
                matchedEmployeeMap.put(person.getLong("id"),employee.getLong("id"));
                personRecPersonTypeMap.put(person.getLong("id"),matchEmployeeMatchDTO.getRecPersonType());

                // getManOrgRange is non-null for every DTO in the list, because both match methods
                // set it before returning true. Once the maps are filled, the invalidation call
                // runs before the add call, and both receive the same matched id list.
                personManageOrgMap.put(person.getLong("id"),matchEmployeeMatchDTO.getManOrgRange().getDynamicObject("manageorg"));
            }
        }
        //匹配后对没有匹配上的人员标记失效
        FilPerScopeApplicationService.toInvalidateFilPer(matchedPersonIdList,allMatchPersonIds,manOrgRangeList,hasDefinitePersons);
        //批量插入匹配上的人员
        FilPerScopeApplicationService.toAddFilPer(matchedPersonIdList,matchedEmployeeMap,matchedEmpPosOrgRelMap,personRecPersonTypeMap,personManageOrgMap,resultList);
    }

    /**
     * 将需要的数据进行按需处理,匹配干部数据开始
     * @param manOrgRangeList       干部管理维度的数据
     * @param depEmps               符合干部管理范围的所有任职记录数据
     * @param empJobRels            员工对应的职位关系数据
     * @param empCadres             多条人员对应的多条任职资格数据
     * @param latestRecordEmployeeIds 最新人员记录
     */
    public List<EmployeeMatchDTO> matchDataAssemble(DynamicObject[] manOrgRangeList, DynamicObject[] depEmps,
                                                     DynamicObject[] empJobRels, DynamicObject[] empCadres,
                                                    List<Long> latestRecordEmployeeIds){
        //管理人员信息
        DynamicObject[] erManFiles = HrpiQueryServiceHelper.getErManFileByDepEmp(depEmps);
        // Service records with no management-file entry are treated as invalid and skipped in the
        // loop below. If two files point at the same record id, the later one in the array wins.
        Map<Long, DynamicObject> depEmpErManFileMap = new HashMap<>(16);
        for (DynamicObject erManFile : erManFiles) {
            depEmpErManFileMap.put(erManFile.getLong("depemp.id"),erManFile);
        }
        //1.查询人员任职经历,获取当前人员的任职信息
        Map<Long, DynamicObject> depEmpAdminOrgMap = HrpiQueryServiceHelper.getDepEmpAdminOrgMap(depEmps);
        //2.按员工归集职位关系数据
        Map<Long, List<DynamicObject>> allEmpjobrelMap = new HashMap<>(16);
        // Job relations are grouped per employee in query order. The loop below tries them one at
        // a time and stops at the first one that matches.
        for (DynamicObject empJobRel : empJobRels) {
            long employeeId = empJobRel.getLong("employee.id");
            List<DynamicObject> empjobrelList = allEmpjobrelMap.get(employeeId);
            if(empjobrelList == null){
                List<DynamicObject> newEmpjobrelList = new ArrayList<>(10);
                newEmpjobrelList.add(empJobRel);
                allEmpjobrelMap.put(employeeId,newEmpjobrelList);
            }else {
                empjobrelList.add(empJobRel);
                allEmpjobrelMap.put(employeeId,empjobrelList);
            }
        }
        //3.查询当前人员的任职资格,然后匹配符合的条件
        Map<Long,DynamicObject> allEmpCadreMap = new HashMap<>(16);
        // Only one cadre record is kept per employee: a later record in the array overwrites an
        // earlier one.
        for (DynamicObject empCadre : empCadres) {
            long employeeId = empCadre.getLong("employee.id");
            allEmpCadreMap.put(employeeId,empCadre);
        }

        // Each service record adds at most one DTO to this list, so the list can never be longer
        // than depEmps.
        List<EmployeeMatchDTO> matchEmployeeMatchDTOList = new ArrayList<>(10);
        //反馈时机 每处理百分之一的数据反馈一次进度
        int count = 0;
        // numberOfOnce is one percent of the record count, kept as a fraction. With 250 records it
        // is 2.5, so progress is first reported at count 3 (100*3/250 = 1 percent after integer
        // division) and next at count 5 (2 percent). An empty array never enters the loop, so the
        // division below cannot divide by zero.
        double numberOfOnce = depEmps.length / 100.00;
        int feedBackNumber = 1;
        LOGGER.info("FilPerRuleTask.matchDataAssemble.matchStart");
        for (DynamicObject depEmp : depEmps) {
            // The lookup key is the service record id, matching the depemp.id key used when the
            // map was built.
            DynamicObject erManFile = depEmpErManFileMap.get(depEmp.getLong("id"));
            //无效的人就不参与匹配了
            if(erManFile == null){
                continue;
            }
            DynamicObject person = depEmp.getDynamicObject("person");
            DynamicObject employee = depEmp.getDynamicObject("employee");
            // Records without an employee, or whose employee is not in the latest-record list, are
            // skipped. contains on a List is a linear scan done once per record.
            if(employee == null || !latestRecordEmployeeIds.contains(employee.getLong("id"))){
                continue;
            }
            List<DynamicObject> empJobRelList = allEmpjobrelMap.get(employee.getLong("id"));
            DynamicObject empCadre = allEmpCadreMap.get(employee.getLong("id"));
            // The admin org is looked up by the record's adminorg id. A missing entry leaves
            // adminOrg null, which keeps the org flag false in both match methods, so such a
            // record can never match.
            DynamicObject adminOrg = depEmpAdminOrgMap.get(depEmp.getLong("adminorg.id"));
            //分两种情况,有任职记录
            boolean isMatch;
            // With job relations, one DTO is built per relation, and the DTOs differ only in job,
            // job level and job grade. The first relation that matches any range is kept and the
            // remaining relations are not tried.
            if(empJobRelList!=null){
                for (DynamicObject empJobRel : empJobRelList) {
                    EmployeeMatchDTO employeeMatchDTO = new EmployeeMatchDTO();
                    employeeMatchDTO.setPerson(person);
                    employeeMatchDTO.setEmployee(employee);
                    employeeMatchDTO.setDepEmp(depEmp);
                    employeeMatchDTO.setAdminOrg(adminOrg);
                    employeeMatchDTO.setCadreType(empCadre == null?null:empCadre.getDynamicObject("cadretype"));
                    // Without a cadre record, the cadre type is null and the cadre flag is the
                    // string false. That blocks every cadre-group match and meets the non-cadre
                    // condition of the special groups.
                    employeeMatchDTO.setIsCadre(empCadre == null?"false":empCadre.getString("iscadre"));
                    employeeMatchDTO.setPositionType(depEmp.getString("apositiontype"));

                    employeeMatchDTO.setJob(empJobRel.getDynamicObject("job"));
                    employeeMatchDTO.setPosition(depEmp.getDynamicObject("position"));
                    employeeMatchDTO.setStdPosition(depEmp.getDynamicObject("stdposition"));

                    employeeMatchDTO.setJobLevel(empJobRel.getDynamicObject("joblevel"));
                    employeeMatchDTO.setJobGrade(empJobRel.getDynamicObject("jobgrade"));
                    isMatch = employeeMatchLogic(employeeMatchDTO, manOrgRangeList);
                    if(isMatch){
                        matchEmployeeMatchDTOList.add(employeeMatchDTO);
                        break;
                    }
                }
            }else {//没有任职记录，只匹配任职资格匹配
                // Without job relations, the DTO has no job, job level or job grade. A group can
                // then match only where its job-level and job-grade no-limit flags are "true", and
                // a special group of position type 2 sets its position flag only through its own
                // no-limit flag.
                EmployeeMatchDTO employeeMatchDTO = new EmployeeMatchDTO();
                employeeMatchDTO.setPerson(person);
                employeeMatchDTO.setEmployee(employee);
                employeeMatchDTO.setDepEmp(depEmp);
                employeeMatchDTO.setAdminOrg(adminOrg);
                employeeMatchDTO.setCadreType(empCadre == null?null:empCadre.getDynamicObject("cadretype"));
                employeeMatchDTO.setIsCadre(empCadre == null?"false":empCadre.getString("iscadre"));
                employeeMatchDTO.setPositionType(depEmp.getString("apositiontype"));

                employeeMatchDTO.setPosition(depEmp.getDynamicObject("position"));
                employeeMatchDTO.setStdPosition(depEmp.getDynamicObject("stdposition"));

                 isMatch = employeeMatchLogic(employeeMatchDTO, manOrgRangeList);
                if(isMatch){
                    matchEmployeeMatchDTOList.add(employeeMatchDTO);
                }
            }
            // Records skipped by the continue statements above never advance count, so the
            // reported percent covers only records that reached matching. With fewer than 100
            // records, for example 50, the threshold starts at 0.5 and rises by 0.5 per report, so
            // a report and a checkIsStop call happen at every record from count 1 on.
            if(count>= numberOfOnce*feedBackNumber){
                feedbackProgress(100*count/depEmps.length,ResManager.loadKDString("开始执行", "FilPerRuleTask_1", "sihc-soefam-business"),null);
                feedBackNumber++;
                //执行这个方法，来检查是否进行了手动关闭操作
                checkIsStop();
            }
            count++;
        }
        return matchEmployeeMatchDTOList;
    }


    /**
     * 规则校验逻辑
     * @param employeeMatchDTO 组装好的人员数据
     * @param manOrgRangeList 符合的规则
     * @return 是否匹配成功
     */
    public boolean employeeMatchLogic(EmployeeMatchDTO employeeMatchDTO, DynamicObject[] manOrgRangeList){
        // Ranges are tried in array order, and within each range the cadre groups are tried before
        // the special groups. The first success returns at once, so an earlier range wins and the
        // DTO keeps that range and type. An empty array returns false.
        for (DynamicObject manOrgRange : manOrgRangeList) {
            //优先校验任职资格规则
            if (cadreGroupMatchLogic(employeeMatchDTO, manOrgRange)) {
                return true;
            }
            //二：校验特殊管理规则
            if (specialGroupMatchLogic(employeeMatchDTO, manOrgRange)) {
                return true;
            }
        }
        return false;
    }

    /**
     *任职资格匹配规则
     * @param employeeMatchDTO
     * @param manOrgRange
     * @return
     */
    public boolean cadreGroupMatchLogic(EmployeeMatchDTO employeeMatchDTO, DynamicObject manOrgRange){
        // A cadre group matches only when all five flags are true, and the flags start false again
        // for each group. The first matching group writes the range and type onto the DTO and
        // returns.
        DynamicObjectCollection cadreGroupEntry = manOrgRange.getDynamicObjectCollection("cadregroupentry");
        for (DynamicObject cadreGroup : cadreGroupEntry) {
            //1.根据任职资格群组获取管理单位信息进行匹配
            boolean isOrgMatch = false;
            //是否符合职务类别
            boolean isCadreType = false;
            //是否符合职务级别
            boolean isJobLevel = false;
            //是否命中任职资格级别
            boolean isJobGrade = false;
            //是否为干部
            boolean isCadre = false;

            // The org flag is set when any org row of the group covers the person's admin org. A
            // null admin org leaves the flag false.
            DynamicObjectCollection cadreOrgEntry = cadreGroup.getDynamicObjectCollection("cadreorgentry");
            DynamicObject adminOrg = employeeMatchDTO.getAdminOrg();
            if(adminOrg!=null){
                for (DynamicObject cadreOrg : cadreOrgEntry) {
                    DynamicObject cadreAdmOrg = cadreOrg.getDynamicObject("cadreadmorg");
                    String cadreIncludeSub = cadreOrg.getString("cadreincludesub");
                    if("true".equals(cadreIncludeSub)){
                        String structLongNumber = adminOrg.getString("structlongnumber");
                        // Example: a person whose structlongnumber is A!A01!A0102 matches a rule
                        // org with structnumber A01, but not one with structnumber A0.
                        String structNumber = cadreAdmOrg.getString("structnumber");
                        // Sub-organisation inclusion: structnumber must be one of the "!"-separated
                        // segments of the person's structlongnumber, not just a part of the text.
                        if(Arrays.asList(structLongNumber.split("!")).contains(structNumber)){
                            isOrgMatch = true;
                            break;
                        }
                    }else{
                        // Without sub-organisation inclusion, only an exact id match between the
                        // person's admin org and the rule org counts.
                        long adminOrgId = adminOrg.getLong("id");
                        long admOrgId = cadreAdmOrg.getLong("id");
                        if(adminOrgId == admOrgId){
                            isOrgMatch = true;
                            break;
                        }
                    }
                }
            }
            //2.获取任职资格条件
            DynamicObjectCollection cadreEntry = cadreGroup.getDynamicObjectCollection("cadreentry");
            // Only the first condition row is read. A group with no condition rows leaves the
            // type, level, grade and cadre flags false, so it can never match.
            if(cadreEntry.size()>0){
                //1、 根据任职资格条件中的任职资格类型与无限制获取当前任职资格类型信息进行匹配
                DynamicObjectCollection cadreCategories = cadreEntry.get(0).getDynamicObjectCollection("cadrecategory");
                String cadreNoLimit = cadreEntry.get(0).getString("cadrenolimit");
                DynamicObject cadreType = employeeMatchDTO.getCadreType();
                // A null cadre type fails this check even when the row says no limit. That differs
                // from the job level and grade checks below, where no limit passes even if the
                // value is null.
                if(cadreType != null){
                    if("true".equals(cadreNoLimit)){
                        isCadreType = true;
                    }else {
                        for (DynamicObject cadreCategory : cadreCategories) {
                            long cadreCategoryId = cadreCategory.getLong("fbasedataid.id");
                            long cadreTypeId = cadreType.getLong("id");
                            if(cadreCategoryId == cadreTypeId){
                                isCadreType = true;
                                break;
                            }
                        }
                    }
                }
                //2、根据任职条件中的职务级别与无限制进行匹配
                DynamicObjectCollection cadreJobLevels = cadreEntry.get(0).getDynamicObjectCollection("cadrejoblevel");
                String cadreJobLevelNoLimit = cadreEntry.get(0).getString("cadrejoblevelnolimit");
                DynamicObject jobLevel = employeeMatchDTO.getJobLevel();
                // The no-limit flag accepts the employee regardless of job level. Otherwise the
                // employee's job level id must equal one of the ids selected on the row.
                if("true".equals(cadreJobLevelNoLimit)){
                    isJobLevel = true;
                }else if(jobLevel != null){
                    for (DynamicObject cadreJobLevel : cadreJobLevels) {
                        long cadreJobLevelId = cadreJobLevel.getLong("fbasedataid.id");
                        long jobLevelId = jobLevel.getLong("id");
                        if(cadreJobLevelId == jobLevelId){
                            isJobLevel = true;
                            break;
                        }
                    }
                }
                //3、根据任职条件中的任职资格级别与无限制进行匹配
                DynamicObjectCollection cadreJobGrades = cadreEntry.get(0).getDynamicObjectCollection("cadrejobgrade");
                String cadreJobGradeNoLimit = cadreEntry.get(0).getString("cadrejobgradenolimit");
                DynamicObject jobGrade = employeeMatchDTO.getJobGrade();
                // Job grade follows the same rule as job level: no limit passes, otherwise an id
                // must match one selected on the row.
                if("true".equals(cadreJobGradeNoLimit)){
                    isJobGrade = true;
                }else if(jobGrade != null){
                    for (DynamicObject cadreJobGrade : cadreJobGrades) {
                        long cadreJobGradeId = cadreJobGrade.getLong("fbasedataid.id");
                        long jobGradeId = jobGrade.getLong("id");
                        if(cadreJobGradeId == jobGradeId){
                            isJobGrade = true;
                            break;
                        }
                    }
                }
                //4、根据人员管理信息中的是否为干部进行匹配
                if("true".equals(employeeMatchDTO.getIsCadre())){
                    // Only the exact string true passes. matchDataAssemble supplies the string
                    // false when the employee has no cadre record.
                    isCadre = true;
                }
            }
            if(isOrgMatch && isCadreType && isJobLevel && isJobGrade && isCadre){
                employeeMatchDTO.setManOrgRange(manOrgRange);
                //指定干部类型
                employeeMatchDTO.setRecPersonType(1010L);
                return true;
            }
        }
        return false;
    }


    /**
     * 特殊群组匹配规则
     * @param employeeMatchDTO
     * @param manOrgRange
     * @return
     */
    public boolean specialGroupMatchLogic(EmployeeMatchDTO employeeMatchDTO, DynamicObject manOrgRange){
        // Mirrors cadreGroupMatchLogic, except for the position check and the cadre test, which
        // here requires the string false instead of true. A match writes the range and a different
        // type onto the DTO.
        DynamicObjectCollection specialGroupEntry = manOrgRange.getDynamicObjectCollection("specialgroupentry");
        for (DynamicObject specialGroup : specialGroupEntry) {
            //1.根据特殊管理群组获取管理单位信息进行匹配
            boolean isOrgMatch = false;
            //校验职位
            boolean isPositionType = false;
            //校验职务级别
            boolean isJobLevel = false;
            //是否命中任职资格级别
            boolean isJobGrade = false;
            //校验是否为非干群体
            boolean isNotCadre = false;

            DynamicObjectCollection specialOrgEntry = specialGroup.getDynamicObjectCollection("specialorgentry");
            DynamicObject adminOrg = employeeMatchDTO.getAdminOrg();
            if(adminOrg!=null){
                for (DynamicObject specialOrg : specialOrgEntry) {
                    DynamicObject specialAdmOrg = specialOrg.getDynamicObject("specialadmorg");
                    String specialIncludeSub = specialOrg.getString("specialincludesub");
                    if("true".equals(specialIncludeSub)){
                        String structLongNumber = adminOrg.getString("structlongnumber");
                        String structNumber = specialAdmOrg.getString("structnumber");
                        // Sub-organisation inclusion uses the same whole-segment comparison of the
                        // "!"-separated structlongnumber as the cadre groups do.
                        if(Arrays.asList(structLongNumber.split("!")).contains(structNumber)){
                            isOrgMatch = true;
                            break;
                        }
                    }else{
                        long adminOrgId = adminOrg.getLong("id");
                        long admOrgId = specialAdmOrg.getLong("id");
                        if(adminOrgId == admOrgId){
                            isOrgMatch = true;
                            break;
                        }
                    }
                }
            }
            //2.获取特殊管理条件
            DynamicObjectCollection specialEntry = specialGroup.getDynamicObjectCollection("specialentry");
            // As with cadre groups, only the first condition row is read, and a group with no rows
            // can never match.
            if(specialEntry.size()>0){
                //1、根据特殊管理条件中的职位条件与无限制获取当前职位条件信息开始进行匹配
                String specialPositionType = specialEntry.get(0).getString("positiontype");
                String positionType = employeeMatchDTO.getPositionType();
                // The row's position type must equal the employee's apositiontype string before
                // any position check is made. The no-limit flag then accepts any position of that
                // type. Otherwise type 0 compares the standard position, type 1 the position and
                // type 2 the job, each by id.
                if(specialPositionType.equals(positionType)){
                    String positionTypeNoLimit = specialEntry.get(0).getString("positiontypenolimit");
                    if("true".equals(positionTypeNoLimit)){
                        isPositionType = true;
                    }else if("0".equals(specialPositionType)){
                        DynamicObjectCollection specialStPositions = specialEntry.get(0).getDynamicObjectCollection("stposition");
                        DynamicObject stdPosition = employeeMatchDTO.getStdPosition();
                        if(stdPosition != null){
                            for (DynamicObject specialStPosition : specialStPositions) {
                                long specialStPositionId = specialStPosition.getLong("fbasedataid.id");
                                long stdPositionId = stdPosition.getLong("id");
                                if(specialStPositionId == stdPositionId){
                                    isPositionType = true;
                                    break;
                                }
                            }
                        }
                    }else if("1".equals(specialPositionType)){
                        DynamicObjectCollection specialPositions = specialEntry.get(0).getDynamicObjectCollection("position");
                        DynamicObject position = employeeMatchDTO.getPosition();
                        if(position != null){
                            for (DynamicObject specialPosition : specialPositions) {
                                long specialPositionId = specialPosition.getLong("fbasedataid.id");
                                long positionId = position.getLong("id");
                                if(specialPositionId == positionId){
                                    isPositionType = true;
                                    break;
                                }
                            }
                        }
                    }else if("2".equals(specialPositionType)){
                        DynamicObjectCollection specialJobs = specialEntry.get(0).getDynamicObjectCollection("job");
                        DynamicObject job = employeeMatchDTO.getJob();
                        if(job != null){
                            for (DynamicObject specialJob : specialJobs) {
                                long specialJobId = specialJob.getLong("fbasedataid.id");
                                long jobId = job.getLong("id");
                                if(specialJobId == jobId){
                                    isPositionType = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                //2、根据特殊管理中的职务级别与无限制进行匹配
                DynamicObjectCollection specialJobLevels = specialEntry.get(0).getDynamicObjectCollection("joblevel");
                String jobLevelNoLimit = specialEntry.get(0).getString("joblevelnolimit");
                DynamicObject jobLevel = employeeMatchDTO.getJobLevel();
                // The job level check matches the cadre version: no limit passes even when the DTO
                // has no job level.
                if("true".equals(jobLevelNoLimit)){
                    isJobLevel = true;
                }else if(jobLevel != null){
                    for (DynamicObject specialJobLevel : specialJobLevels) {
                        long specialJobLevelId = specialJobLevel.getLong("fbasedataid.id");
                        long jobLevelId = jobLevel.getLong("id");
                        if(specialJobLevelId == jobLevelId){
                            isJobLevel = true;
                            break;
                        }
                    }
                }
                //3、根据特殊管理中的任职资格级别与无限制进行匹配
                DynamicObjectCollection specialJobGrades = specialEntry.get(0).getDynamicObjectCollection("jobgrade");
                String jobGradeNoLimit = specialEntry.get(0).getString("jobgradenolimit");
                DynamicObject jobGrade = employeeMatchDTO.getJobGrade();
                if("true".equals(jobGradeNoLimit)){
                    isJobGrade = true;
                }else if(jobGrade != null){
                    for (DynamicObject specialJobGrade : specialJobGrades) {
                        long specialJobGradeId = specialJobGrade.getLong("fbasedataid.id");
                        long jobGradeId = jobGrade.getLong("id");
                        if(specialJobGradeId == jobGradeId){
                            isJobGrade = true;
                            break;
                        }
                    }
                }
                //4、根据人员管理信息中的是否为干部开始匹配
                if("false".equals(employeeMatchDTO.getIsCadre())){
                    // A DTO built without a cadre record carries the string false, so it passes
                    // this check.
                    isNotCadre = true;
                }
            }
            if(isOrgMatch && isPositionType && isJobLevel && isJobGrade && isNotCadre){
                employeeMatchDTO.setManOrgRange(manOrgRange);
                //指定非干部类型
                employeeMatchDTO.setRecPersonType(1020L);
                return true;
            }
        }
        return false;
    }

    /**
     * 规则事件(定时任务,保存)分发到后台
     * @param ruleType 执行的任务类型
     * @param manageOrgIds   管理范围id集合
     * @param employeeIds   人员id集合
     * @param view          任务所在页面
     */
    public void dispatchRuleTask(String ruleType, List<Long> manageOrgIds, List<Long> employeeIds, IFormView view){
        // Builds a realtime job whose task class name is this class. The params put here reach
        // execute as its map under the same keys.
        LOGGER.info("FilPerRuleTask.dispatchRuleTask.ruleType:{},manageOrgIds:{},employeeIds:{}",ruleType,manageOrgIds,employeeIds);
        JobInfo jobInfo = new JobInfo();
        //设置后台任务的语言
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("soefam");
        jobInfo.setJobType(JobType.REALTIME);

        //设置执行人
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(ResManager.loadKDString("执行外事管理范围规则", "FilPerRuleTask_0", "sihc-soefam-business"));
        // A new random id is made for each dispatch, so repeated dispatches create separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        //执行的服务类
        jobInfo.setTaskClassname("kd.sihc.soefam.business.task.FilPerRuleTask");
        //封装新增匹配参数
        Map<String, Object> params = new HashMap<>(16);
        params.put("ruleType",ruleType);
        params.put("manageOrgIds",manageOrgIds);
        // Both lists are always put, even when null or not needed for the chosen type. execute
        // reads only the key that its ruleType uses.
        params.put("employeeIds",employeeIds);
        jobInfo.setParams(params);
        // Type 2 goes straight to the scheduler with no progress form, so view is not used on that
        // path. Every other type opens a job form on view that shows progress, can be sent to the
        // background or stopped, and uses FilPerRuleClickTask for clicks.
        if("2".equals(ruleType)){
            ScheduleServiceHelper.dispatch(jobInfo);
        } else{
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            //动态表单标题
            jobFormInfo.setCaption(ResManager.loadKDString("执行外事管理范围规则", "FilPerRuleTask_0", "sihc-soefam-business"));
            //是否可后台运行
            jobFormInfo.setCanBackground(true);
            //是否可终止
            jobFormInfo.setCanStop(true);
            //反馈点击的实现类
            jobFormInfo.setClickClassName("kd.sihc.soefam.business.task.FilPerRuleClickTask");
            //执行动态表单
            JobForm.dispatch(jobFormInfo,view);
        }
    }

}
