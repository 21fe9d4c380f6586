/*
 * Builds and maintains filing-person records. saveFilPersonInfo fills four lookup maps through
 * assemblyPerParam, fetches HR business orgs, active cadre ids and a default management org, and
 * then hands each employee to FilPerScopeApplicationService.setFilPerInfoDynObj with one shared
 * output list that is saved in a single call. The remaining public methods load or receive
 * existing records, rewrite status fields such as listtype, effstatus and filingstatus, and pass
 * them to FilPersonService to be updated or deleted. The three service fields are static and are
 * fetched from ServiceFactory once, when the class loads.
 */
package kd.sihc.soefam.business.application.service.filingsperson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.message.apiconsumer.helper.CadreInfoConsumerHelper;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.domain.filingsperson.FilPersonService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonConstants;
import kd.sihc.soefam.common.enums.FilingStatusEnum;

public class FilPersonApplicationService implements FilPersonConstants {

    private static final Log LOG = LogFactory.getLog(FilPersonApplicationService.class);

    private static final FilPersonService FIL_PERSON_SERVICE = ServiceFactory.getService(FilPersonService.class);

    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE = ServiceFactory.getService(FilPersonQueryService.class);

    private static final ManageOrgRangeQueryService MANAGE_ORG_RANGE_QUERY_SERVICE = ServiceFactory.getService(ManageOrgRangeQueryService.class);

    /**
     * 生成正菜单
     */
    public void saveFilPersonInfo(final List<Long> employeeIds, final Map<Long, Map<Long, Long>> empIdAndTypeId) {
        // Person id to employee id. This map and the three below start empty and are filled only
        // by assemblyPerParam.
        Map<Long, Long> matchedEmployeeMap = new HashMap<>(employeeIds.size());
        //查询人员对应ID
        Map<Long, Long> matchedPersonMap = new HashMap<>(employeeIds.size());
        // Keyed by person id, holding that person's position-relation record. paramMap is keyed by
        // admin org id for the HR business org lookup.
        Map<Long, DynamicObject> matchEmpPosOrgRelMap = new HashMap<>(16);
        Map<Long, Set<Long>> paramMap = new HashMap<>(16);
        // Must run before the HR business org call, because that call reads the paramMap this step
        // fills.
        assemblyPerParam(employeeIds, matchedEmployeeMap, matchedPersonMap, matchEmpPosOrgRelMap, paramMap);
        // 获取HR业务组织
        List<Map<String, Long>> resultList = HrmpExternalService.getHrBuByBusinessType(paramMap, HRCSRpcConstants.BIZ_OBJ_TYPE);

        List<DynamicObject> filingPerInfo = new ArrayList<>(employeeIds.size());
        // Only persons matched by assemblyPerParam are looked up for cadre data, so an employee
        // with no match gets no cadre entry.
        List<Long> personIds = new ArrayList<>(matchedEmployeeMap.keySet());
        // Keeps only cadre records whose businessstatus is "1".
        List<DynamicObject> cadreInfoList = Arrays.stream(
            CadreInfoConsumerHelper.getCadreByPersonIds(personIds)).filter(dy -> "1".equals(dy.getString("businessstatus")))
            .collect(Collectors.toList());
        Map<Long, Long> cadreMap = new HashMap<>(cadreInfoList.size());
        for (DynamicObject cadreInfo : cadreInfoList) {
            // If a person has several such cadre records, the last one read overwrites the earlier
            // ones.
            cadreMap.put(cadreInfo.getLong("person.id"), cadreInfo.getLong("id"));
        }

        LOG.info("FilPersonApplicationService.saveFilPersonInfo cadreMap : {}", cadreMap);


        // The first returned row supplies the default management org; if nothing is returned,
        // onBusManageOrgId stays 0.
        DynamicObject[] onBusManageOrg = MANAGE_ORG_RANGE_QUERY_SERVICE.getOnBusManageOrgInfo("0", null);
        long onBusManageOrgId = 0L;
        if (onBusManageOrg.length > 0) {
            onBusManageOrgId = onBusManageOrg[0].getLong("manageorg.id");
        }
        for (Long employeeId : employeeIds) {
            // Every employee id must have an entry here, or dataMap is null and entrySet() throws.
            // When the inner map has several entries, the last one iterated wins; when it is
            // empty, both ids stay 0.
            Map<Long, Long> dataMap = empIdAndTypeId.get(employeeId);
            Long recPersonTypeId = 0L;
            Long managerOrgId = 0L;
            for (Map.Entry<Long, Long> entry : dataMap.entrySet()) {
                recPersonTypeId = entry.getKey();
                managerOrgId = entry.getValue();
            }

            // filingPerInfo is passed in to collect results for all employees.
            // matchedPersonMap.get returns null for an employee that assemblyPerParam did not
            // match.
            FilPerScopeApplicationService.setFilPerInfoDynObj(matchedEmployeeMap, matchEmpPosOrgRelMap, resultList,
                recPersonTypeId, "1", filingPerInfo, matchedPersonMap.get(employeeId), cadreMap, onBusManageOrgId, managerOrgId);
        }
        // One save covers every record collected in the loop; the array is empty when nothing was
        // collected.
        FIL_PERSON_SERVICE.savePersonInfo(filingPerInfo.toArray(new DynamicObject[0]));
    }

    /**
     * Loads the records by id, sets listtype to "2" on each, and saves them all back.
     */
    public void savePenFilPersonInfo(final List<Long> filPerIds) {
        DynamicObject[] filPersonInfos = FIL_PERSON_QUERY_SERVICE.getFilPersonInfos(filPerIds);
        for (DynamicObject filPerDynObj : filPersonInfos) {
            filPerDynObj.set("listtype", "2");
        }
        FIL_PERSON_SERVICE.savePersonInfo(filPersonInfos);
    }

    /**
     * 查询所需数据并拼装装填
     */
    private void assemblyPerParam(final List<Long> employeeIds, final Map<Long, Long> matchedEmployeeMap,
                                  final Map<Long, Long> matchedPersonMap, final Map<Long, DynamicObject> matchEmpPosOrgRelMap,
                                  final Map<Long, Set<Long>> paramMap) {

        QFilter commonFilter = FilPerScopeApplicationService.getCommonFilter();

        QFilter empQf = commonFilter.and(new QFilter("employee.id", "in", employeeIds));
        // Employee-to-person matches are read under the common filter narrowed to the given
        // employee ids.
        DynamicObject[] allDepEmp = FilPerScopeApplicationService.getEmpMatchDep(new QFilter[]{empQf});
        for (DynamicObject depEmp : allDepEmp) {
            long employeeId = depEmp.getLong("employee.id");
            long personId = depEmp.getLong("person.id");
            // Both directions are stored so that callers can look up by person id or by employee
            // id.
            matchedEmployeeMap.put(personId, employeeId);
            matchedPersonMap.put(employeeId, personId);
        }

        // 查询人员任职信息
        DynamicObject[] empPosOrgRel = FilPerScopeApplicationService.getEmpposorgrelByEmployeeIds(employeeIds);
        // 获取要查询的任职信息HR业务组织ID
        for (DynamicObject empPosOrg : empPosOrgRel) {
            // Each admin org is queried for the single BIZ_TYPE, so repeated org ids collapse to
            // one key. With several relations per person, the last one read is kept.
            paramMap.put(empPosOrg.getLong("adminorg.id"), Collections.singleton(HRCSRpcConstants.BIZ_TYPE));
            matchEmpPosOrgRelMap.put(empPosOrg.getLong("person.id"), empPosOrg);
        }
    }


    /**
     * Copies modrecpersontype from each entryentity row of the form into the loaded record whose
     * id equals the row's filpersonid. Records with no matching row are still sent to the update
     * unchanged.
     */
    public void updatePersonInfos(final IFormView view, final List<Long> perIds) {
        DynamicObject[] filPersonInfo = FIL_PERSON_QUERY_SERVICE.getFilPersonInfos(perIds);

        DynamicObjectCollection entityColl = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject filPer : filPersonInfo) {
            for (DynamicObject entity : entityColl) {
                // getLong returns a primitive long, so == compares values here. If several rows
                // match one record, the last row wins.
                if (filPer.getLong("id") == entity.getLong("filpersonid")) {
                    filPer.set("recpersontype", entity.get("modrecpersontype"));
                }
            }
        }

        FIL_PERSON_SERVICE.updatePersonInfos(filPersonInfo);
    }

    /**
     * Only records whose filingstatus is empty are changed: they are marked unregistered, with
     * listtype "0", effstatus "1", status "C" and today's iregscopedate. All other records are
     * neither changed nor saved.
     */
    public void updateConFilPersonStatusForAudit(final DynamicObject[] dataEntities) {
        List<DynamicObject> filPersonList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            String filingStatus = dynamicObject.getString("filingstatus");
            if (HRStringUtils.isEmpty(filingStatus)) {
                dynamicObject.set("listtype", "0");
                dynamicObject.set("effstatus", "1");
                dynamicObject.set("iregscopedate", new Date());
                dynamicObject.set("status", "C");
                dynamicObject.set("filingstatus", FilingStatusEnum.UNREGISTERED.code);
                filPersonList.add(dynamicObject);
            }
        }
        // The update is skipped when no record qualified.
        if (!filPersonList.isEmpty()) {
            FIL_PERSON_SERVICE.updatePersonInfos(filPersonList.toArray(new DynamicObject[0]));
        }
    }


    /**
     * Removes the given records by id and changes no fields. Nothing is called for an empty array.
     */
    public void updateFilPersonStatusForIgnore(final DynamicObject[] dataEntities) {
        List<Long> filPersonIds = Arrays.stream(dataEntities).map(filPer -> filPer.getLong("id")).collect(Collectors.toList());

        if (!filPersonIds.isEmpty()) {
            FIL_PERSON_SERVICE.delPersonInfos(filPersonIds.toArray(new Object[0]));
        }
    }

    /**
     * Sets listtype to "0" on every record passed in and updates all of them, even when the array
     * is empty.
     */
    public void updateFilPersonStatusForExitIgnore(final DynamicObject[] dataEntities) {
        for (DynamicObject dynObj : dataEntities) {
            dynObj.set("listtype", "0");
        }

        FIL_PERSON_SERVICE.updatePersonInfos(dataEntities);
    }

    /**
     * Every record gets listtype cleared, effstatus "0", today's oregscopedate and indexfield set
     * to its own id. For example, a RECORDED filingstatus becomes PEND_TERM_FILING, and any other
     * value, including null, becomes null.
     */
    public void updatePenFilPersonStatusForAudit(final DynamicObject[] dataEntities) {
        List<DynamicObject> filPersonList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            dynamicObject.set("listtype", null);
            dynamicObject.set("effstatus", "0");
            if (dynamicObject.get("filingstatus") != null
                && FilingStatusEnum.RECORDED.code.equals(dynamicObject.get("filingstatus"))) {
                dynamicObject.set("filingstatus", FilingStatusEnum.PEND_TERM_FILING.code);
            } else {
                dynamicObject.set("filingstatus", null);
            }
            dynamicObject.set("oregscopedate", new Date());
            dynamicObject.set("indexfield", dynamicObject.getLong("id"));
            filPersonList.add(dynamicObject);
        }
        // Every input record is added above, so the list is empty only when dataEntities is empty.
        if (!filPersonList.isEmpty()) {
            FIL_PERSON_SERVICE.updatePersonInfos(filPersonList.toArray(new DynamicObject[0]));
        }
    }
}
