/*
 * Builds filtered queries against several HR entities (employment relations, persons, employees,
 * administrative organisations, department assignments, position-organisation relations, cadre
 * identities and a file entity) and returns the matching rows, id lists or maps. Most methods
 * start from getCommonFilter, add an 'in' condition on the caller's ids and run a query with a
 * fixed field list. Some lookups are chained: getDepEmpByManOrgRanges first resolves organisations
 * from range records, and getLatestRecordEmployeeIds goes from employee ids to person ids and back
 * to employee ids. The only shared state is the static set of per-entity helpers used by every
 * method.
 */
package kd.sihc.soefam.business.application.external.hrmp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Holds only static query methods; each method builds its own filters, so calls do not depend on
 * one another or on their order.
 */
public class HrpiQueryServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HrpiQueryServiceHelper.class);

    /**
     * One helper per entity name, created once and shared by all static methods; this
     * employment-relation helper serves getEmpjobrelByEmployeeId, getEmpJobRelByEmployee and
     * getModifiedEmployeeIds.
     */
    private static final HRBaseServiceHelper EMPJOBRELSERVICEHELPER =
            new HRBaseServiceHelper("hrpi_empjobrel");
    // 人员
    private static final HRBaseServiceHelper PERSONSERVICEHELPER =
            new HRBaseServiceHelper("hrpi_person");
    // 雇员
    private static final HRBaseServiceHelper EMPLOYEESERVICEHELPER =
            new HRBaseServiceHelper("hrpi_employee");
    // 行政组织
    private static final HRBaseServiceHelper ADMINORGSERVICEHELPER =
            new HRBaseServiceHelper("haos_adminorghr");
    /**
     * Department-assignment helper, used by the primary-assignment lookups and by the
     * modified-employee scan.
     */
    private static final HRBaseServiceHelper DEPEMPSERVICEHELPER =
            new HRBaseServiceHelper("hrpi_depemp");
    /**
     * Position-organisation relation helper, queried by department-assignment id or scanned by
     * modification time.
     */
    private static final HRBaseServiceHelper EMPPOSORGRELSERVICEHELPER =
            new HRBaseServiceHelper("hrpi_empposorgrel");
    // 干部身份
    private static final HRBaseServiceHelper EMPCADRESERVICEHELPER =
            new HRBaseServiceHelper("hrpi_empcadre");
    /**
     * File helper, queried only by getErManFileByDepEmp.
     */
    private static final HRBaseServiceHelper ERMANFILESERVICEHELPER =
            new HRBaseServiceHelper("hspm_ermanfile");

    /**
     * 获取查询参数
     */
    public static QFilter getCommonFilter() {

        // Each call builds a new filter because callers extend the returned object with and()
        // without reassigning it; sharing one instance would pile conditions from different calls
        // onto it.
        QFilter filter = new QFilter("iscurrentversion", QCP.equals, "1");
        filter.and(new QFilter("datastatus", QCP.equals, "1"));
        filter.and(new QFilter("businessstatus", QCP.equals, "1"));
        return filter;
    }

    /**
     * 根据雇员id获取任职记录
     * 
     * @param employeeIdList 雇佣ID
     * @return DynamicObject 任职记录
     */
    public static DynamicObject[] getEmpjobrelByEmployeeId(List<Object> employeeIdList, String properties) {

        // 根据雇员和生效状态获取任职记录
        QFilter qFilter = new QFilter("employee", QCP.in, employeeIdList);
        // The current-version and status conditions are added after the id condition, and the
        // caller picks the returned fields through properties.
        qFilter.and(getCommonFilter());
        return EMPJOBRELSERVICEHELPER.query(properties, qFilter.toArray());
    }

    /**
     * 根据编号、姓名查询人员信息
     * 
     * @param personnumber 人员编号
     * @param personname 姓名
     * @return DynamicObject
     */
    public static DynamicObject[] getPersonInfoByNameAndNumber(List<Object> personnumber,
        List<Object> personname) {

        // 根据编号、姓名和当前版本获取人员记录
        QFilter filter = new QFilter("number", QCP.in, personnumber);
        // Number and name are two independent 'in' lists, so with numbers [N1,N2] and names [A,B]
        // a person numbered N1 and named B also matches; pairs are not checked against each other.
        filter.and(new QFilter("name", QCP.in, personname));
        // Only the version and data-status flags are applied here, without the businessstatus
        // condition from getCommonFilter.
        filter.and(new QFilter("iscurrentversion", QCP.equals, "1"));
        filter.and(new QFilter("datastatus", QCP.equals, "1"));
        return PERSONSERVICEHELPER.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 根据人员信息查询雇员 Map<人员ID,雇员ID>
     * 
     * @param personIds 人员ID
     * @return Map<Long, Long>
     */
    public static Map<Long, Long> getEmployeeInfoByPerson(List<Long> personIds) {

        // 根据人员、雇员和生效状态获取到对应雇员记录
        QFilter filter = new QFilter("person", QCP.in, personIds);
        // Only the latest employee record per person is wanted, plus the common version and status
        // flags.
        filter.and(new QFilter("islatestrecord", QCP.equals, "1"));
        filter.and(getCommonFilter());
        DynamicObject[] employees = EMPLOYEESERVICEHELPER.loadDynamicObjectArray(filter.toArray());

        // If a person still has more than one matching employee, the one read last overwrites the
        // earlier entry, so the map holds one employee id per person.
        Map<Long, Long> personEmployeeMap = new HashMap<>(16);
        for (DynamicObject employee : employees) {
            personEmployeeMap.put(employee.getLong("person.id"), employee.getLong("id"));
        }
        return personEmployeeMap;
    }

    /**
     * Collects organisation structure numbers from every range record. It then returns the
     * enabled, current organisations that either match a non-subordinate number exactly or contain
     * an include-subordinate number in their long structure number.
     */
    public static DynamicObject[] getAdminOrgByManOrgRanges(DynamicObject[] manOrgRangeList) {

        List<String> includeSubNumberList = new ArrayList<>(10);
        List<String> notIncludeSubNumberList = new ArrayList<>(10);

        for (DynamicObject manOrgRange : manOrgRangeList) {
            assembleAdminOrgNumber(includeSubNumberList, notIncludeSubNumberList, manOrgRange);
        }
        LOGGER.info("HrpiQueryServiceHelper.getAdminOrgByManOrgRanges.notIncludeSubNumberList:{},includeSubNumberList:{}",
            notIncludeSubNumberList, includeSubNumberList);
        // Example: org A (with subordinates) and org B (without) give structnumber in [B] OR
        // structlongnumber like %A%; each include number adds one more like clause.
        QFilter filter = new QFilter("structnumber", QCP.in, notIncludeSubNumberList);
        for (String includeSubNumber : includeSubNumberList) {
            // The pattern has wildcards on both sides, so the number matches anywhere within the
            // long number, not only as its prefix.
            filter.or(new QFilter("structlongnumber", QCP.like, "%" + includeSubNumber + "%"));
        }
        // Uses enable in place of businessstatus, unlike getCommonFilter.
        QFilter hisFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        hisFilter.and(new QFilter("datastatus", QCP.equals, "1"));
        hisFilter.and(new QFilter("enable", QCP.equals, "1"));
        // The version, data-status and enable conditions are attached only after the or-chain is
        // complete.
        return ADMINORGSERVICEHELPER.query(filter.and(hisFilter).toArray());
    }

    /**
     * Appends into the two lists owned by the caller rather than returning new ones, so repeated
     * calls across range records build up numbers, duplicates included. Both the cadre and the
     * special group entries are walked, each two levels deep.
     */
    public static void assembleAdminOrgNumber(List<String> includeSubNumberList,
        List<String> notIncludeSubNumberList, DynamicObject manOrgRange) {
        DynamicObjectCollection cadreGroupEntry =
            manOrgRange.getDynamicObjectCollection("cadregroupentry");
        for (DynamicObject cadreGroup : cadreGroupEntry) {
            DynamicObjectCollection cadreOrgEntry =
                cadreGroup.getDynamicObjectCollection("cadreorgentry");
            for (DynamicObject cadreOrg : cadreOrgEntry) {
                // The per-row flag picks the list: true puts the organisation's structure number
                // in includeSubNumberList, and false puts it in notIncludeSubNumberList.
                boolean cadreIncludeSub = cadreOrg.getBoolean("cadreincludesub");
                if (cadreIncludeSub) {
                    includeSubNumberList
                        .add(cadreOrg.getString("cadreadmorg.structnumber"));
                } else {
                    notIncludeSubNumberList
                        .add(cadreOrg.getString("cadreadmorg.structnumber"));
                }
            }
        }

        // Special groups are split the same way as cadre groups, reading the special* field names.
        DynamicObjectCollection specialGroupEntry =
            manOrgRange.getDynamicObjectCollection("specialgroupentry");
        for (DynamicObject specialGroup : specialGroupEntry) {
            DynamicObjectCollection specialOrgEntry =
                specialGroup.getDynamicObjectCollection("specialorgentry");
            for (DynamicObject specialOrg : specialOrgEntry) {
                boolean specialIncludeSub = specialOrg.getBoolean("specialincludesub");
                if (specialIncludeSub) {
                    includeSubNumberList.add(specialOrg
                        .getString("specialadmorg.structnumber"));
                } else {
                    notIncludeSubNumberList.add(specialOrg
                        .getString("specialadmorg.structnumber"));
                }
            }
        }
    }

    /**
     * Resolves the range records to organisations, then returns the primary department assignments
     * in those organisations with a fixed field list.
     */
    public static DynamicObject[] getDepEmpByManOrgRanges(DynamicObject[] manOrgRangeList) {

        QFilter commonFilter = HrpiQueryServiceHelper.getCommonFilter();
        commonFilter.and(new QFilter("isprimary", QCP.equals, "1"));
        DynamicObject[] adminOrgs = HrpiQueryServiceHelper.getAdminOrgByManOrgRanges(manOrgRangeList);
        List<Long> adminOrgIds = Arrays.stream(adminOrgs)
            .map(adminOrg -> adminOrg.getLong("id")).collect(Collectors.toList());
        LOGGER.info("HrpiQueryServiceHelper.getDepEmpByManOrgRanges.adminOrgIds:{}", adminOrgIds);
        // If no organisation matched, adminOrgIds is empty and this 'in' condition carries no
        // values.
        commonFilter.and(new QFilter("adminorg", QCP.in, adminOrgIds));
        return DEPEMPSERVICEHELPER.query("id,person,employee,isprimary,adminorg,postype,stdposition,position,apositiontype",
            commonFilter.toArray());
    }

    /**
     * Uses the same field list and primary-assignment rule as getDepEmpByManOrgRanges, but is
     * keyed directly by employee ids.
     */
    public static DynamicObject[] getDepEmpByEmployee(List<Long> employeeIds) {
        QFilter commonFilter = HrpiQueryServiceHelper.getCommonFilter();
        commonFilter.and(new QFilter("isprimary", QCP.equals, "1"));
        commonFilter.and(new QFilter("employee", QCP.in, employeeIds));
        return DEPEMPSERVICEHELPER.query("id,person,employee,isprimary,adminorg,postype,stdposition,position,apositiontype",
            commonFilter.toArray());
    }

    /**
     * Returns current employment-relation rows with job level, grade, job and job-classification
     * fields for the given employees.
     */
    public static DynamicObject[] getEmpJobRelByEmployee(List<Long> employeeIds) {
        QFilter commonFilter = HrpiQueryServiceHelper.getCommonFilter();
        commonFilter.and(new QFilter("employee", QCP.in, employeeIds));
        return EMPJOBRELSERVICEHELPER.query("id,person,employee,joblevel,jobgrade,job,jobclass,jobfamily,jobseq",
            commonFilter.toArray());
    }

    /**
     * Returns cadre identity rows for the given employees whose linked department assignment is
     * primary and whose end date is open.
     */
    public static DynamicObject[] getEmpCadreByEmployee(List<Long> employeeIds) {
        QFilter commonFilter = HrpiQueryServiceHelper.getCommonFilter();
        // The condition reaches through the depemp reference, so only cadre rows tied to a primary
        // assignment pass.
        commonFilter.and(new QFilter("depemp.isprimary", QCP.equals, "1"));
        commonFilter.and(new QFilter("employee", QCP.in, employeeIds));
        // Builds a fixed calendar day and zeroes the time fields, because an equals comparison on
        // enddate would miss a value that differs by hours or milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.set(2999, Calendar.DECEMBER, 31);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        QFilter dateFilter = new QFilter("enddate", QCP.equals, cal.getTime());
        // A null end date counts the same as the fixed day; the two conditions are or-ed together
        // before being and-ed onto the common filter.
        dateFilter.or(new QFilter("enddate", QCP.equals, null));
        return EMPCADRESERVICEHELPER.query("id,person,employee,iscadre,cadretype,depemp",
                commonFilter.and(dateFilter).toArray());
    }

    /**
     * DataSet variant of the method above with identical filters. className is passed straight to
     * queryDataSet, and cadretype is returned as its name under the alias cadretype.
     */
    public static DataSet getEmpCadreByEmployee(String className, List<Long> employeeIds) {
        QFilter commonFilter = HrpiQueryServiceHelper.getCommonFilter();
        commonFilter.and(new QFilter("depemp.isprimary", QCP.equals, "1"));
        commonFilter.and(new QFilter("employee", QCP.in, employeeIds));
        Calendar cal = Calendar.getInstance();
        cal.set(2999, Calendar.DECEMBER, 31);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        QFilter dateFilter = new QFilter("enddate", QCP.equals, cal.getTime());
        dateFilter.or(new QFilter("enddate", QCP.equals, null));
        return EMPCADRESERVICEHELPER.queryDataSet(className,"id,employee,cadretype.name as cadretype",
                commonFilter.and(dateFilter).toArray());
    }

    /**
     * Looks up position-organisation relations through the nested depemp.id field, for assignment
     * ids the caller has already matched.
     */
    public static DynamicObject[] getEmpPosOrgRelByDepEmpIds(List<Long> matchedDepEmpIdList) {
        QFilter commonFilter = HrpiQueryServiceHelper.getCommonFilter();
        commonFilter.and(new QFilter("depemp.id", QCP.in, matchedDepEmpIdList));
        return EMPPOSORGRELSERVICEHELPER.query("id,person,adminorg,company,position,job,isprimary,cmpemp,depemp,employee,stdposition",
                commonFilter.toArray());
    }

    /**
     * Collects the ids of the given assignments and returns the file rows attached to them.
     */
    public static DynamicObject[] getErManFileByDepEmp(DynamicObject[] depEmps) {
        List<Long> depEmpIds = Arrays.stream(depEmps).map(depEmp -> depEmp.getLong("id")).collect(Collectors.toList());
        QFilter commonFilter = HrpiQueryServiceHelper.getCommonFilter();
        commonFilter.and(new QFilter("depemp", QCP.in, depEmpIds));
        // Restricts the result to one file type code, compared as a Long.
        commonFilter.and(new QFilter("filetype", QCP.equals, Long.valueOf(1010L)));
        return ERMANFILESERVICEHELPER.query("id,depemp",commonFilter.toArray());
    }

    /**
     * Returns employee ids from the four relation entities whose rows changed between the start of
     * yesterday and the moment of the call.
     */
    public static List<Long> getModifiedEmployeeIds() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Steps back one day and zeroes the time, so the window opens at midnight of the previous
        // day; called at 10:30, it covers from 00:00 of the day before until 10:30.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date yesterdayDate = cal.getTime();
        QFilter filter = new QFilter("modifytime", QCP.large_equals, yesterdayDate);
        // The upper bound takes a fresh new Date(), slightly later than the one used for the
        // start.
        filter.and(new QFilter("modifytime", QCP.less_equals, new Date()));
        filter.and(getCommonFilter());
        // The same filter array is reused for all four entities, so each of them must carry
        // modifytime and the three common flags.
        DynamicObject[] depemps = DEPEMPSERVICEHELPER.loadDynamicObjectArray(filter.toArray());
        DynamicObject[] empjobrels = EMPJOBRELSERVICEHELPER.loadDynamicObjectArray(filter.toArray());
        DynamicObject[] empposorgrels = EMPPOSORGRELSERVICEHELPER.loadDynamicObjectArray(filter.toArray());
        DynamicObject[] empcadres = EMPCADRESERVICEHELPER.loadDynamicObjectArray(filter.toArray());
        // Ids are appended in entity order and are not deduplicated, so an employee changed in
        // both depemp and empjobrel appears twice.
        List<Long> allEmployeeIds = new ArrayList<>(10);
        for (DynamicObject depemp : depemps) {
            allEmployeeIds.add(depemp.getLong("employee.id"));
        }
        for (DynamicObject empjobrel : empjobrels) {
            allEmployeeIds.add(empjobrel.getLong("employee.id"));
        }
        for (DynamicObject empposorgrel : empposorgrels) {
            allEmployeeIds.add(empposorgrel.getLong("employee.id"));
        }
        for (DynamicObject empcadre : empcadres) {
            allEmployeeIds.add(empcadre.getLong("employee.id"));
        }
        return allEmployeeIds;
    }

    /**
     * Despite the parameter name, the map is keyed by admin organisation id and holds each
     * organisation's id and structure numbers; assignments in the same organisation share one
     * entry.
     */
    public static Map<Long, DynamicObject> getDepEmpAdminOrgMap(DynamicObject[] depemps) {
        List<Long> adminOrgIds = Arrays.stream(depemps).map(depemp -> depemp.getLong("adminorg.id")).collect(Collectors.toList());
        // No version or status filter is applied here, so any organisation row with a listed id is
        // returned.
        DynamicObject[] adminOrgs = ADMINORGSERVICEHELPER.query("id,structnumber,structlongnumber",
                new QFilter("id", QCP.in, adminOrgIds).toArray());

        Map<Long, DynamicObject> adminOrgMap = new HashMap<>(16);
        for (DynamicObject adminOrg : adminOrgs) {
            adminOrgMap.put(adminOrg.getLong("id"), adminOrg);
        }
        return adminOrgMap;
    }

    /**
     * Keeps only the given employee ids whose own record is the latest and passes the common
     * flags; ids that fail are dropped rather than replaced.
     */
    public static List<Long> filterLatestRecordEmployeeIds(List<Long> employeeIds) {
        // 查询最新的人员信息
        QFilter filter = new QFilter("id", QCP.in, employeeIds);
        filter.and(new QFilter("islatestrecord", QCP.equals, "1"));
        filter.and(getCommonFilter());
        DynamicObject[] latestRecordEmployees =
                EMPLOYEESERVICEHELPER.query("id,islatestrecord", filter.toArray());
        return Arrays.stream(latestRecordEmployees).map(latestRecordEmployee -> latestRecordEmployee.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Maps each employee id to its person, then returns the latest-record employee ids of those
     * persons. Example: an older record 11 of person 5 yields person 5's latest record, say 12, so
     * superseded ids are replaced rather than dropped.
     */
    public static List<Long> getLatestRecordEmployeeIds(List<Long> employeeIds) {
        // This first query has no status filter, so superseded or non-current records still lead
        // to their person.
        DynamicObject[] employees = EMPLOYEESERVICEHELPER.query("id,person,islatestrecord",
                new QFilter("id", QCP.in, employeeIds).toArray());
        List<Long> personIds = Arrays.stream(employees).map(employee -> employee.getLong("person.id")).collect(Collectors.toList());
        QFilter filter = new QFilter("person", QCP.in, personIds);
        filter.and(new QFilter("islatestrecord", QCP.equals, "1"));
        filter.and(getCommonFilter());
        DynamicObject[] latestRecordEmployees =
                EMPLOYEESERVICEHELPER.query("id,person,islatestrecord", filter.toArray());
        return Arrays.stream(latestRecordEmployees).map(latestRecordEmployee -> latestRecordEmployee.getLong("id"))
                .collect(Collectors.toList());
    }
}
