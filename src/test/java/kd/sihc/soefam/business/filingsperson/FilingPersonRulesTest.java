/*
 * Unit tests for the filing-person rules, each loading its own rows through FilingFixture and
 * reading results back through TestData. The rule task's matching methods get EmployeeMatchDTOs
 * built by the helpers below. The launch-based tests run the whole rule job on a fixture file and
 * then inspect the soefam_filingperbase rows it leaves. The service tests drive FormDouble views
 * and read back what the code under test recorded: notifications, shown forms, sent actions and
 * Journal entries. Several tests import constants and helpers from FilingPersonJobsTest, so both
 * classes must agree on the base rows they assume.
 */
package kd.sihc.soefam.business.filingsperson;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.TestData;
import kd.sihc.soefam.business.application.service.filingsperson.FilPersonApplicationService;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.domain.filingsperson.FilPerDomainService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.domain.manageorg.ManageOrgRangeService;
import kd.sihc.soefam.business.domain.manageorg.ManageOrgValidatorService;
import kd.sihc.soefam.business.domain.manageorg.dto.ManageOrgMatch;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.formservice.MesReminderFormService;
import kd.sihc.soefam.business.task.FilPerRuleClickTask;
import kd.sihc.soefam.business.task.FilPerRuleTask;
import kd.sihc.soefam.common.constants.dto.EmployeeMatchDTO;
import org.junit.jupiter.api.Test;
import standin.FormDouble;
import standin.Journal;

import static kd.sihc.soefam.business.filingsperson.FilingFixture.ACTIVE;
import static kd.sihc.soefam.business.filingsperson.FilingPersonJobsTest.RANGE_RUN;
import static kd.sihc.soefam.business.filingsperson.FilingPersonJobsTest.TASK;
import static kd.sihc.soefam.business.filingsperson.FilingPersonJobsTest.manageOrgs;
import static kd.sihc.soefam.business.filingsperson.FilingPersonJobsTest.only;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the filing-person jobs rest on: the rule task's paths, the cadre and special-identity matching,
 * the overlap check of ranges, the import's row validation and the branches of the list and form services.
 */
class FilingPersonRulesTest {

    /** Person 2 "Li" as employee 12 with primary depEmp 22 on org 100 and management file 52, not a cadre. */
    private static final String EMP2 = "'hrpi_employee':[{'id':12,'person':2,'islatestrecord':'1'," + ACTIVE + "}],"
            + "'hrpi_depemp':[{'id':22,'person':2,'employee':12,'isprimary':'1','adminorg':100,'apositiontype':'1'," + ACTIVE + "}],"
            + "'hspm_ermanfile':[{'id':52,'depemp':22,'filetype':1010," + ACTIVE + "}]";

    /**
     * Condition fragment that lifts the job-level and job-grade limits of a special-group
     * condition row, leaving only the position or job list to decide.
     */
    private static final String NO_LIMIT = "'joblevelnolimit':true,'jobgradenolimit':true";

    /**
     * On top of NO_LIMIT, also lifts the position-type limit, so a condition row built from it
     * restricts nothing and only org and mode can reject a person.
     */
    private static final String ANY = "'positiontypenolimit':true," + NO_LIMIT;

    /**
     * Returns an entity of type x that carries only an id, or null when the id is null, so a DTO
     * can leave cadre type, level, grade, position or job unset. For example, obj(null) gives null
     * and obj(401L) gives an object whose id is 401.
     */
    private static DynamicObject obj(Long id) {
        DynamicObject obj = id == null ? null : new DynamicObject("x");
        if (obj != null) {
            obj.set("id", id);
        }
        return obj;
    }

    /**
     * Builds a match DTO on the admin-org row with the given id, with isCadre as the text the
     * matcher reads, such as "true" or "false". Any of the three Long ids may be null to leave
     * that attribute unset.
     */
    private static EmployeeMatchDTO dto(long org, String isCadre, Long cadreType, Long level, Long grade) {
        EmployeeMatchDTO dto = new EmployeeMatchDTO();
        dto.setAdminOrg(TestData.row("haos_adminorghr", org));
        dto.setIsCadre(isCadre);
        dto.setCadreType(obj(cadreType));
        dto.setJobLevel(obj(level));
        dto.setJobGrade(obj(grade));
        return dto;
    }

    /**
     * Special-group DTO that is always on org 100 with job level 401 and no cadre type. The id
     * goes into the position when byPosition is true and into the job otherwise, and the other one
     * stays null. So special("2", false, 601, ...) sets job 601 and no position.
     */
    private static EmployeeMatchDTO special(String mode, boolean byPosition, long id, String isCadre, Long grade) {
        EmployeeMatchDTO dto = dto(100, isCadre, null, 401L, grade);
        dto.setPositionType(mode);
        dto.setPosition(byPosition ? obj(id) : null);
        dto.setJob(byPosition ? null : obj(id));
        return dto;
    }

    /**
     * Builds the text of one special group. String.valueOf(orgs).replace turns each comma into a
     * new org row, so orgs "100,102" gives rows for orgs 100 and 102. The condition is spliced
     * into the single condition row after the position type.
     */
    private static String specialGroup(String name, Object orgs, String mode, String condition) {
        return "{'specialgroupname':'" + name + "','specialorgentry':[{'specialadmorg':"
                + String.valueOf(orgs).replace(",", "},{'specialadmorg':") + "}],"
                + "'specialentry':[{'positiontype':'" + mode + "'," + condition + "}]}";
    }

    /**
     * Checks the cadre-group match, where every listed attribute must fit and the person must be
     * flagged as a cadre.
     */
    @Test
    void cadreGroupNeedsOrgCadreTypeLevelGradeAndTheCadreFlag() {
        // Range 810 has one cadre group G2 on org 100 with sub-orgs, cadre category 701 and job
        // level 401, with no grade limit. Org 103's long number runs through A01. Org 104's number
        // contains A01 only inside XA01.
        FilingFixture.load("'haos_adminorghr':[{'id':103,'structnumber':'A03','structlongnumber':'R!A01!A03'},"
                + "{'id':104,'structnumber':'XA01','structlongnumber':'R!XA01'}],'soefam_manorgrange':[{'id':810,'manageorg':902,'cadregroupentry':[{'cadregroupname':'G2',"
                + "'cadreorgentry':[{'cadreadmorg':100,'cadreincludesub':true}],'cadreentry':[{'cadrecategory':[701],"
                + "'cadrejoblevel':[401],'cadrejobgradenolimit':true}]}]}]");
        FilPerRuleTask task = new FilPerRuleTask();
        DynamicObject range = TestData.row("soefam_manorgrange", 810);
        // Grade 999 still matches because the group sets no grade limit. The match writes record
        // person type 1010 and range 810 onto the DTO, as the next two assertions check.
        EmployeeMatchDTO sub = dto(103, "true", 701L, 401L, 999L);
        assertTrue(task.cadreGroupMatchLogic(sub, range));
        assertEquals(1010L, sub.getRecPersonType());
        assertEquals(810L, sub.getManOrgRange().getLong("id"));
        // Each rejected DTO changes exactly one input from the matching one: org 102, org 104,
        // cadre type 702, level 402, and last the cadre flag "false".
        assertFalse(task.cadreGroupMatchLogic(dto(102, "true", 701L, 401L, 1L), range));
        assertFalse(task.cadreGroupMatchLogic(dto(104, "true", 701L, 401L, 1L), range));
        assertFalse(task.cadreGroupMatchLogic(dto(103, "true", 702L, 401L, 1L), range));
        assertFalse(task.cadreGroupMatchLogic(dto(103, "true", 701L, 402L, 1L), range));
        assertFalse(task.cadreGroupMatchLogic(dto(103, "false", 701L, 401L, 1L), range));
        // Against range 800, null level and grade are still accepted, while a null cadre type and
        // org 103 are each enough to reject.
        DynamicObject noLimit = TestData.row("soefam_manorgrange", 800);
        assertTrue(task.cadreGroupMatchLogic(dto(100, "true", 701L, null, null), noLimit));
        assertFalse(task.cadreGroupMatchLogic(dto(100, "true", null, 401L, 501L), noLimit));
        assertFalse(task.cadreGroupMatchLogic(dto(103, "true", 701L, 401L, 501L), noLimit));
    }

    @Test
    void specialGroupNeedsThePersonsPositionModeAndANonCadre() {
        // Range 811 has S1 in position mode 1 (position 301, grade 501) and S2 in job mode 2 (job
        // 601), both on org 100 without sub-orgs. Range 812 has S3 on org 100 with sub-orgs and no
        // conditions, made by inserting specialincludesub after the org id in the text.
        FilingFixture.load("'haos_adminorghr':[{'id':103,'structnumber':'A03','structlongnumber':'R!A01!A03'},"
                + "{'id':104,'structnumber':'XA01','structlongnumber':'R!XA01'}],'soefam_manorgrange':[{'id':811,'manageorg':903,'specialgroupentry':["
                + specialGroup("S1", 100, "1", "'position':[301],'joblevelnolimit':true,'jobgrade':[501]") + ","
                + specialGroup("S2", 100, "2", "'job':[601]," + NO_LIMIT) + "]},{'id':812,'specialgroupentry':["
                + specialGroup("S3", 100, "1", ANY).replace("100}", "100,'specialincludesub':true}") + "]}]");
        FilPerRuleTask task = new FilPerRuleTask();
        DynamicObject range = TestData.row("soefam_manorgrange", 811);
        EmployeeMatchDTO byPosition = special("1", true, 301, "false", 501L);
        // A position-mode match records person type 1020, unlike the 1010 of cadre groups.
        assertTrue(task.specialGroupMatchLogic(byPosition, range));
        assertEquals(1020L, byPosition.getRecPersonType());
        assertTrue(task.specialGroupMatchLogic(special("2", false, 601, "false", 1L), range));
        // Rejections in order: position 302 is not listed, mode 0 matches no group, grade 502 is
        // not 501, the person is a cadre, and job 602 is not listed for S2.
        assertFalse(task.specialGroupMatchLogic(special("1", true, 302, "false", 501L), range));
        assertFalse(task.specialGroupMatchLogic(special("0", true, 301, "false", 501L), range));
        assertFalse(task.specialGroupMatchLogic(special("1", true, 301, "false", 502L), range));
        assertFalse(task.specialGroupMatchLogic(special("1", true, 301, "true", 501L), range));
        assertFalse(task.specialGroupMatchLogic(special("2", false, 602, "false", 1L), range));
        // with sub-orgs: org 103 lies below org 100, org 104 only has a number that contains A01
        for (long org : new long[]{103, 104}) {
            // A fresh DTO is built for each org so that state written by one match cannot carry
            // into the next.
            EmployeeMatchDTO below = special("1", true, 301, "false", 501L);
            below.setAdminOrg(TestData.row("haos_adminorghr", org));
            assertEquals(org == 103, task.specialGroupMatchLogic(below, TestData.row("soefam_manorgrange", 812)));
        }

        // ranges in order, cadre groups before special groups
        DynamicObject[] ranges = {TestData.row("soefam_manorgrange", 800), range};
        EmployeeMatchDTO cadre = dto(100, "true", 701L, 401L, 501L);
        assertTrue(task.employeeMatchLogic(cadre, ranges));
        assertEquals(800L, cadre.getManOrgRange().getLong("id"));
        EmployeeMatchDTO other = special("1", true, 301, "false", 501L);
        assertTrue(task.employeeMatchLogic(other, ranges));
        assertEquals(811L, other.getManOrgRange().getLong("id"));
    }

    @Test
    void unmatchedRuleRecordsAreDroppedOrMovedAndReturningOnesComeBack() throws Exception {
        // The moved depEmp puts employee 11 on org 102, outside the ranges. Record 5001 is
        // rule-entered (entrymethod 0) with its list type and status filled by format. Record 5002
        // is entered by hand (entrymethod 1).
        String moved = "'hrpi_depemp':[{'id':21,'person':1,'employee':11,'isprimary':'1','adminorg':102," + ACTIVE + "}],";
        String records = "'soefam_filingperbase':[{'id':5001,'person':1,'primanageorg':900,'entrymethod':'0','listtype':'%s',"
                + "'effstatus':'%s'},{'id':5002,'person':1,'primanageorg':900,'entrymethod':'1','listtype':'1'}]";
        // Rule record with list type 1 and no status: the run deletes 5001 and leaves the
        // hand-entered 5002 as it was.
        TestData.launch(FilingFixture.file(moved + String.format(records, "1", ""), RANGE_RUN));
        assertNull(TestData.row("soefam_filingperbase", 5001));
        assertEquals("1", TestData.row("soefam_filingperbase", 5002).getString("listtype"));

        // An effective record on list 0 is not deleted but moved to list type 2.
        TestData.launch(FilingFixture.file(moved + String.format(records, "0", "1"), RANGE_RUN));
        assertEquals("2", TestData.row("soefam_filingperbase", 5001).getString("listtype"));

        // Without the moved depEmp the person matches again: 5001 goes from list 2 back to 0, and
        // no new row is added, so the count stays at 2.
        TestData.launch(FilingFixture.file(String.format(records, "2", "1"), RANGE_RUN));
        assertEquals("0", TestData.row("soefam_filingperbase", 5001).getString("listtype"));
        assertEquals(2, TestData.rows("soefam_filingperbase").length);
    }

    @Test
    void employeeAndNightlyRunsMatchOnlyTheEmployeesTheyExamine() throws Exception {
        // Employee 12 has no rows in this file, so its run records nothing. Employee 11 is then
        // matched by a cadre group and gets type 1010.
        TestData.launch(FilingFixture.file("", TASK + "{'ruleType':'2','employeeIds':[12]}}"));
        assertEquals(0, TestData.rows("soefam_filingperbase").length);
        TestData.launch(FilingFixture.file("", TASK + "{'ruleType':'2','employeeIds':[11]}}"));
        assertEquals(1010L, only("soefam_filingperbase").getLong("recpersontype"));

        // The nightly run only looks at employees whose job relation was modified today, so the
        // run without such a relation adds nothing. The date is formatted yyyy-MM-dd to match the
        // modifytime text.
        TestData.launch(FilingFixture.file("", TASK + "{}}"));
        assertEquals(0, TestData.rows("soefam_filingperbase").length);
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        TestData.launch(FilingFixture.file("'hrpi_empjobrel':[{'id':31,'employee':11,'joblevel':401,'jobgrade':501,'job':601,"
                + "'modifytime':'" + today + "'," + ACTIVE + "}]", TASK + "{}}"));
        assertEquals(900L, only("soefam_filingperbase").getLong("primanageorg"));

        // not a cadre any more (the cadre row ended): only a special group takes the person
        TestData.launch(FilingFixture.file("'hrpi_empcadre':[{'id':41,'employee':11,'iscadre':true,'cadretype':701,'depemp':21,"
                + "'enddate':'2020-01-01'," + ACTIVE + "}],'soefam_manorgrange':[{'id':800,'manageorg':900,'enable':'1',"
                + "'controlclass':'1','specialgroupentry':[" + specialGroup("S1", 100, "1", "'position':[301]," + NO_LIMIT)
                + "]}]", TASK + "{'ruleType':'2','employeeIds':[11]}}"));
        assertEquals(1020L, only("soefam_filingperbase").getLong("recpersontype"));
    }

    @Test
    void dispatchRunsTheTaskThroughTheSchedulerAndTheClickAnswersThreeWays() {
        FilingFixture.load(EMP2);
        FormDouble view = new FormDouble("soefam_manorgrange");
        // With a view, dispatch opens a job form (logged under jobForm) with FilPerRuleClickTask
        // as its click class, reports progress 50 with a start text, and the run still records
        // person 1.
        new FilPerRuleTask().dispatchRuleTask("0", Collections.singletonList(800L), null, view);
        Map<?, ?> jobForm = (Map<?, ?>) Journal.values("jobForm").get(0);
        assertEquals("执行外事管理范围规则", jobForm.get("caption"));
        assertEquals("kd.sihc.soefam.business.task.FilPerRuleClickTask", jobForm.get("clickClassName"));
        Map<?, ?> progress = (Map<?, ?>) Journal.values("progress").get(0);
        assertEquals(50, progress.get("percent"));
        assertEquals("开始执行", progress.get("desc"));
        assertEquals(1L, only("soefam_filingperbase").getLong("person"));

        FilingFixture.load(EMP2);
        // Without a view there is no job form. The parameters are logged under dispatch with
        // ruleType 2, and exactly one filing record must result.
        new FilPerRuleTask().dispatchRuleTask("2", null, Collections.singletonList(11L), null);
        assertTrue(Journal.values("jobForm").isEmpty());
        assertEquals("2", ((Map<?, ?>) ((Map<?, ?>) Journal.values("dispatch").get(0)).get("params")).get("ruleType"));
        only("soefam_filingperbase");

        FilPerRuleClickTask click = new FilPerRuleClickTask();
        FormDouble main = new FormDouble("main");
        TaskInfo task = new TaskInfo();
        // An ended task makes the click clear the task. A running task with no parent view adds a
        // second message to the main view instead. The two texts are asserted in that order.
        task.setTaskEnd(true);
        click.setTaskInfo(task);
        click.setMainView(main);
        ClickEventArgs evt = new ClickEventArgs();
        click.click(evt);
        assertTrue(evt.isClearTask());
        task.setTaskEnd(false);
        click.click(new ClickEventArgs());
        assertEquals(Arrays.asList("任务已经结束", "启动任务的页面已经关闭，不能打开进度界面。"), main.getMessages());

        // Once job info, task id and parent view are set, the click opens the sch_taskprogress
        // form on the parent view with the task id and app id. The test clicks twice and expects
        // one form shown and one action sent to the main view.
        JobInfo job = new JobInfo();
        job.setAppId("soefam");
        JobFormInfo info = new JobFormInfo(job);
        info.setCaption("执行外事管理范围规则");
        click.setJobFormInfo(info);
        click.setTaskId("t1");
        click.setParentView(view);
        click.click(new ClickEventArgs());
        click.click(new ClickEventArgs());
        assertEquals(1, view.getShownForms().size());
        FormShowParameter progressForm = view.getShownForms().get(0);
        assertEquals("sch_taskprogress", progressForm.getFormId());
        assertEquals("t1", progressForm.getCustomParam("sch_taskid"));
        assertEquals("soefam", progressForm.getCustomParam("ServiceAppId"));
        assertEquals(Collections.singletonList(view), main.getFormActionsSent());
    }

    @Test
    void overlapCheckReportsDuplicatesAndModeMismatchesOncePerEntry() {
        // Cadre condition with no category, level or grade limit, so cadre groups overlap whenever
        // their orgs do.
        String cadre = "'cadreentry':[{'cadrenolimit':true,'cadrejoblevelnolimit':true,'cadrejobgradenolimit':true}]";
        // R1 and R2 overlap twice: G9 sits on org 103, below G1's org 100, and S1 and T1 share
        // position 302. R3's T2 differs from S1 by grade, 502 against 501. R4 is mode 0 on org
        // 100. R5 has E1 in mode 1 on orgs 100 and 102 and E2 on 102. R6 mixes modes on org 100.
        // R7 is on org 105. Ranges 8 and 9 have groups without condition rows.
        FilingFixture.load("'haos_adminorghr':[{'id':103,'name':'Org103','structlongnumber':'R!A01!A03','status':'C',"
                + "'enable':'1','iscurrentversion':'1'},{'id':105,'name':'Org105','structlongnumber':'R!A011','status':'C',"
                + "'enable':'1','iscurrentversion':'1'}],'soefam_manorgrange':["
                + "{'id':1,'number':'R1','name':'R1','cadregroupentry':[{'cadregroupname':'G1','cadreorgentry':[{'cadreadmorg':100,"
                + "'cadreincludesub':true}]," + cadre + "}],'specialgroupentry':["
                + specialGroup("S1", 100, "1", "'position':[301,302],'joblevelnolimit':true,'jobgrade':[501]") + "]},"
                + "{'id':2,'number':'R2','name':'R2','cadregroupentry':[{'cadregroupname':'G9','cadreorgentry':[{'cadreadmorg':103}],"
                + cadre + "}],'specialgroupentry':[" + specialGroup("T1", 100, "1", "'position':[302],'joblevel':[401],"
                + "'jobgradenolimit':true") + "]},"
                + "{'id':3,'number':'R3','name':'R3','specialgroupentry':["
                + specialGroup("T2", 100, "1", "'position':[301],'joblevelnolimit':true,'jobgrade':[502]") + "]},"
                + "{'id':4,'number':'R4','name':'R4','specialgroupentry':[" + specialGroup("S", 100, "0", ANY) + "]},"
                + "{'id':5,'number':'R5','name':'R5','specialgroupentry':[" + specialGroup("E1", "100,102", "1",
                ANY) + "," + specialGroup("E2", 102, "0", ANY) + "]},"
                + "{'id':6,'number':'R6','specialgroupentry':[" + specialGroup("P1", 100, "1", ANY) + ","
                + specialGroup("P0", 100, "0", ANY) + "]},"
                + "{'id':7,'number':'R7','name':'R7','cadregroupentry':[{'cadregroupname':'G7','cadreorgentry':[{'cadreadmorg':105}],"
                + cadre + "}]},{'id':8,'cadregroupentry':[{'cadreorgentry':[{'cadreadmorg':100}]}]},"
                + "{'id':9,'specialgroupentry':[{'specialorgentry':[{'specialadmorg':100}]}]}]");
        ManageOrgValidatorService validator = new ManageOrgValidatorService();
        Map<Long, Map<String, ManageOrgMatch>> judged = new HashMap<>();
        // Each judge object is built once and then compared pairwise through judgeRepeat.
        for (long id = 1; id <= 5; id++) {
            judged.put(id, validator.generateJudgeObj(TestData.row("soefam_manorgrange", id)));
        }
        // One message per overlapping group of the first range, cadre group first, each naming the
        // other range.
        assertEquals(Arrays.asList("领导干部备案-G1组合中的规则与R2规则重复。", "特殊身份备案-S1组合中的规则与R2规则重复。"),
                validator.errorMessage(Collections.singletonList(validator.judgeRepeat(judged.get(1L), judged.get(2L)))));
        assertTrue(validator.judgeRepeat(judged.get(1L), judged.get(3L)).isEmpty());
        // org 105 (R!A011) is not below org 100 (R!A01)
        assertTrue(validator.judgeRepeat(judged.get(1L),
                validator.generateJudgeObj(TestData.row("soefam_manorgrange", 7))).isEmpty());
        // a group task that fails (here: a group without its condition row) ends the check with an error
        for (long broken : new long[]{8, 9}) {
            KDException error = assertThrows(KDException.class,
                    () -> validator.generateJudgeObj(TestData.row("soefam_manorgrange", broken)));
            assertEquals("管理职务范围判重未能完成，请重试。", error.getMessage());
        }
        // only E1 on org 100 has another mode; E1 on org 102 and E2 do not overlap S, so they are not reported
        assertEquals(Collections.singletonList("S组合与R5在同一行政组织下的任岗模式不统一。"),
                validator.errorMessage(Collections.singletonList(validator.judgeRepeat(judged.get(4L), judged.get(5L)))));

        // checkManageOrgPosition returns null when no org in the range carries two modes. R6's P1
        // and P0 on org 100 give a single message naming that org.
        assertNull(validator.checkManageOrgPosition(judged.get(1L)));
        assertEquals("Org100行政组织下的任岗模式不统一。",
                validator.checkManageOrgPosition(validator.generateJudgeObj(TestData.row("soefam_manorgrange", 6))));
    }

    @Test
    void listServicesReportPartialAddsAndGateTheAuditByLicence() {
        // Employee 11 already has an effective list row 5001 and an ineffective row 5003. Employee
        // 12 from EMP2 has none.
        FilingFixture.load(EMP2 + ",'soefam_filperlist':[{'id':5001,'person':1,'employee':11,'effstatus':'1','filingstatus':'B',"
                + "'listtype':'0'},{'id':5003,'person':1,'employee':11,'effstatus':'0','listtype':'0'}]");
        FilPersonListFormService service = new FilPersonListFormService();
        FormDouble view = new FormDouble("soefam_filperlist");
        // The employee picker's filters leave out employees already on the list, so the query over
        // them returns only employee 12.
        List<QFilter> picker = service.getEmployeeShowParam(null).getListFilterParameter().getQFilters();
        DynamicObject[] free = new HRBaseServiceHelper("hrpi_employee").query("id", picker.toArray(new QFilter[0]));
        assertEquals("[12]", Arrays.toString(Arrays.stream(free).mapToLong(row -> row.getLong("id")).toArray()));
        Map<Long, Map<Long, Long>> types = new HashMap<>();
        types.put(11L, Collections.singletonMap(1020L, 900L));
        types.put(12L, Collections.singletonMap(1020L, 900L));
        // Both employees are added, and the add is expected to refuse 11 because of its effective
        // record and to create a row for 12. The result form then reports 2 rows, 1 added and 1
        // failed, with one error text.
        service.addEmpPerOperate(view, new ArrayList<>(Arrays.asList(11L, 12L)), types);
        FormShowParameter result = view.getShownForms().get(0);
        assertEquals("bos_operationresult", result.getFormId());
        assertEquals("共2条单据，添加成功1条，失败1条。", result.getCustomParam("title"));
        assertEquals(Collections.singletonList("Zhang是已生效的备案人员，无需添加。"), result.getCustomParam("errorMsg"));
        // Id of the row just created for employee 12, used later for the licence and ignore steps.
        long added = new HRBaseServiceHelper("soefam_filperlist").query("id", new QFilter("employee", "=", 12L).toArray())[0].getLong("id");

        // The exit picker's filter over soefam_filpermanage keeps only the effective record 5001.
        QFilter exitPicker = service.getListShowParameter(null).getListFilterParameter().getFilter();
        DynamicObject[] leaving = new HRBaseServiceHelper("soefam_filpermanage").query("id", exitPicker.toArray());
        assertEquals("[5001]", Arrays.toString(Arrays.stream(leaving).mapToLong(row -> row.getLong("id")).toArray()));
        service.addFilingPerOperate(view, new ArrayList<>(Collections.singletonList(5003L)));
        assertEquals(Collections.singletonList("Zhang是已失效的备案人员，无需添加。"), view.getNotifications("error"));

        // The proxy forwards each call to the same view but is not a FormDouble, so the licence
        // check rejects it as a non-list call and puts its tip on that view.
        IFormView form = (IFormView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IFormView.class},
                (proxy, method, args) -> method.invoke(view, args));
        FormDouble list = new FormDouble("soefam_filpermanage");
        // An empty selection on the list view fails with a tip. Selecting the row added above
        // makes the check pass.
        assertFalse(service.checkEffectLicense(form));
        assertFalse(service.checkEffectLicense(list));
        assertEquals(Collections.singletonList("only list calls are supported"), view.getNotifications("tip"));
        assertEquals(Collections.singletonList("please select data"), list.getNotifications("tip"));
        list.setSelectedRows(added);
        assertTrue(service.checkEffectLicense(list));

        FilPersonApplicationService app = new FilPersonApplicationService();
        // Ignoring the newly added row deletes it. An exit-ignore on 5003 returns it to list type
        // 0.
        app.updateFilPersonStatusForIgnore(new DynamicObject[]{TestData.row("soefam_filperlist", added)});
        assertNull(TestData.row("soefam_filperlist", added));
        app.updateFilPersonStatusForExitIgnore(new DynamicObject[]{TestData.row("soefam_filperlist", 5003)});
        assertEquals("0", TestData.row("soefam_filperlist", 5003).getString("listtype"));
    }

    @Test
    void rangeFormIsFilledFromTheCadreConfigurationAndChecksItsGroups() {
        // The cadre configuration for manage org 900 has G1 (no limits, org 100 with sub-orgs) and
        // G2 (category 701, org 102). Ranges 1 to 3 each leave out one required item: a group
        // name, the orgs and category of G3, and the mode input of S1.
        FilingFixture.load("'soebs_manageorg':[{'id':1,'manageorg':900,'groupentity':[{'groupname':'G1','groupdesc':'d1',"
                + "'cadsubentity':[{'nolimit':true,'levelnolimit':true,'gradenolimit':true}],'subentryentity':[{'admorg':100,"
                + "'includesub':true}]},{'groupname':'G2','cadsubentity':[{'cadrecategory':[701],'levelnolimit':true,"
                + "'gradenolimit':true}],'subentryentity':[{'admorg':102}]}]}],'soefam_manorgrange':["
                + "{'id':1,'cadregroupentry':[{'cadreentry':[{}]}]},"
                + "{'id':2,'cadregroupentry':[{'cadregroupname':'G3','cadreentry':[{'cadrejoblevelnolimit':true,"
                + "'cadrejobgradenolimit':true}]}]},"
                + "{'id':3,'specialgroupentry':[{'specialgroupname':'S1','specialorgentry':[{'specialadmorg':100}],"
                + "'specialentry':[{'positiontype':'1'," + NO_LIMIT + "}]}]}]");
        ManageOrgRangeService service = ManageOrgRangeService.init();
        FormDouble form = new FormDouble("soefam_manorgrange");
        form.getModel().setValue("manageorg", 900L);
        // setCadreInfo copies the configured groups into cadregroupentry in their order, with each
        // group's orgs and categories. G1's name also shows in the view field of row 0.
        service.setCadreInfo(form);
        List<DynamicObject> groups = form.getModel().getEntryEntity("cadregroupentry");
        assertEquals(2, groups.size());
        assertEquals("G2", groups.get(1).getString("cadregroupname"));
        assertEquals("G1", form.getModel().getValue("cadregroupnameview", 0));
        assertEquals(102L, groups.get(1).getDynamicObjectCollection("cadreorgentry").get(0).getLong("cadreadmorg"));
        assertEquals(701L, manageOrgs(groups.get(1).getDynamicObjectCollection("cadreentry").get(0), "cadrecategory").get(0));
        BeforeItemClickEvent passed = new BeforeItemClickEvent(form, "save");
        // The filled form passes, so the save click is not cancelled.
        service.checkRequiredAndGroupName(form, passed);
        assertFalse(passed.isCancel());

        List<String> tips = new ArrayList<>();
        // Each range form is checked on its own and its tips are collected in order, giving
        // exactly one tip per range.
        for (long id = 1; id <= 3; id++) {
            FormDouble range = new FormDouble("soefam_manorgrange", TestData.row("soefam_manorgrange", id));
            service.checkRequiredAndGroupName(range, new BeforeItemClickEvent(range, "save"));
            tips.addAll(range.getNotifications("tip"));
        }
        assertEquals(Arrays.asList("请按要求填写领导干部备案的“组合名称”。", "请按要求填写领导干部备案-G3的“行政组织”、“干部类别”。",
                "请按要求填写特殊身份备案-S1的“任岗模式”。"), tips);
    }

    @Test
    void manageOrgsPersonTypesDetailPagesAndReminderFormsWorkOnTheirRecords() {
        // Certificate 7001 has a cert type with control class 0, and 7002 one with class 1. Manage
        // record 5001 already belongs to manage org 900.
        FilingFixture.load("'soefam_concerttype':[{'id':81,'controlclassify':'0'},{'id':82,'controlclassify':'1'}],"
                + "'soefam_certificate':[{'id':7001,'concerttype':81},{'id':7002,'concerttype':82}],"
                + "'soefam_filpermanage':[{'id':5001,'person':1,'employee':11,'effstatus':'1','manageorg':[900]}]");
        ManageOrgApplicationService orgs = new ManageOrgApplicationService();
        assertEquals(Collections.singletonList(900L), orgs.getManageOrgInfo("1", "soefam_manorgrange"));
        // Moving to 905 updates only the certificate whose type has class 0, so 7002 keeps 0. Org
        // 905 is placed before 900 on the manage record, and the used-org list follows that order.
        orgs.updateManageOrgForFilPerAndCert(905L);
        assertEquals(905L, TestData.row("soefam_certificate", 7001).getLong("manageorg"));
        assertEquals(0L, TestData.row("soefam_certificate", 7002).getLong("manageorg"));
        assertEquals(Arrays.asList(905L, 900L), manageOrgs(TestData.row("soefam_filpermanage", 5001), "manageorg"));
        assertEquals(Arrays.asList(905L, 900L), new FilPerDomainService().getUsedManageOrgIdList());

        FilPersonMgDomainService detail = FilPersonMgDomainService.init();
        BaseShowParameter page = new BaseShowParameter();
        page.setPkId(5001L);
        // The detail page caption is built from the record's person name, and status 1 maps to a
        // label with font colour #1BA854.
        detail.setInfoPageTitle(new PreOpenFormEventArgs(page));
        assertEquals("备案人员-Zhang", page.getCaption());
        assertEquals("#1BA854", detail.getLabelStyle("1").get("fc"));

        // Two entry rows: with both selected the check passes, and with only row 1 selected it
        // fails with a tip.
        FormDouble dialog = new FormDouble("soefam_modpersontype");
        EntryGrid grid = dialog.addControl(new EntryGrid("entryentity"));
        dialog.getModel().batchCreateNewEntryRow("entryentity", 2);
        grid.setSelectRows(0, 1);
        assertTrue(new FilPersonListFormService().checkEntityRow(dialog, "entryentity"));
        grid.setSelectRows(1);
        assertFalse(new FilPersonListFormService().checkEntityRow(dialog, "entryentity"));
        assertEquals(Collections.singletonList("请至少保留一行数据。"), dialog.getNotifications("tip"));

        FormDouble reminder = new FormDouble("soefam_mesreminder");
        // With email on, template text set and the theme required, cleanMessageInfo turns email
        // off, clears the template and drops the required flag.
        reminder.getModel().setValue("email", true);
        RichTextEditor email = reminder.addControl(new RichTextEditor("emailtemplate"));
        email.setText("hello");
        FieldEdit theme = reminder.addControl(new FieldEdit("emailtheme"));
        theme.setMustInput(true);
        new MesReminderFormService().cleanMessageInfo(reminder);
        assertEquals(Boolean.FALSE, reminder.getModel().getValue("email"));
        assertNull(email.getText());
        assertFalse(theme.isMustInput());
    }
}
