/*
 * Drives each filing-person job against the fixture's tables and checks the stored rows, view
 * notifications and journal entries it leaves behind. Two tests go through TestData.launch with a
 * launcher file from FilingFixture.file: the rule task and the import consumer. The rest load
 * tables with FilingFixture.load or TestData.load, then call a service or form service directly on
 * FormDouble views. The helpers only, texts and manageOrgs turn the resulting records into plain
 * values for positional assertions.
 */
package kd.sihc.soefam.business.filingsperson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.sihc.soefam.business.TestData;
import kd.sihc.soefam.business.application.service.filingsperson.FilPersonApplicationService;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.domain.manageorg.ManageOrgRangeService;
import kd.sihc.soefam.business.domain.manageorg.ManageOrgValidatorService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.formservice.SelectPersonFormService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import org.junit.jupiter.api.Test;
import standin.FormDouble;
import standin.Journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the filing-person area, each on its scenario: the range rule and the import through the
 * launcher, the others as their form or list plug-ins call them.
 */
class FilingPersonJobsTest {

    /**
     * Deliberately left open after "params": each run appends its params object plus two closing
     * braces, one for params and one for the whole run.
     */
    static final String TASK = "{'task':'kd.sihc.soefam.business.task.FilPerRuleTask','params':";

    /**
     * Runs the rule task on range 800 only. Range 800 places cadres of org 100 under manage org
     * 900 with every limit switched off, so the fixture's cadre on depEmp 21 matches.
     */
    static final String RANGE_RUN = TASK + "{'ruleType':'0','manageOrgIds':[800]}}";

    /**
     * Requires exactly one row of the entity, so a second write of the same record also fails the
     * test.
     */
    static DynamicObject only(String entity) {
        DynamicObject[] rows = TestData.rows(entity);
        assertEquals(1, rows.length);
        return rows[0];
    }

    /** The fields' values as text (a reference as its id). */
    static List<String> texts(DynamicObject record, String fields) {
        // The split has no trimming, so callers must list field names with no spaces after the
        // commas. The result keeps the list's order, which the assertions compare position by
        // position.
        List<String> texts = new ArrayList<>();
        for (String field : fields.split(",")) {
            texts.add(record.getString(field));
        }
        return texts;
    }

    /** The ids of a multi-basedata field. */
    static List<Long> manageOrgs(DynamicObject record, String field) {
        // Each row of a multi-basedata collection holds the referenced id under fbasedataid_id.
        // Collection order is kept, and the assertion on manage orgs depends on it.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection(field)) {
            ids.add(row.getLong("fbasedataid_id"));
        }
        return ids;
    }

    @Test
    void rangeRuleFilesMatchedCadreAsPendingEntry() throws Exception {
        TestData.launch(FilingFixture.file("", RANGE_RUN));
        DynamicObject record = only("soefam_filingperbase");
        // Traced from the fixture: assignment 61, admin org 100, org 1000 as org 100's hrbu,
        // primary manage org 900 from range 800, person type 1010 from management file 51's
        // filetype, and cadre file 71.
        assertEquals(Arrays.asList("1", "11", "Zhang", "61", "100", "1000", "900", "1010", "0", "1", "C", "", "71", "true"),
                texts(record, "person,employee,number,empposorgrel,admorg,org,primanageorg,recpersontype,entrymethod,"
                        + "listtype,status,effstatus,cadrefile,iscadre"));
        // The record is expected to carry 901, the manage org of the on-business range 801
        // (control class "0"), ahead of range 800's 900.
        assertEquals(Arrays.asList(901L, 900L), manageOrgs(record, "manageorg"));
    }

    @Test
    void importIsRefusedByTheLicenceCheck() throws Exception {
        // Both import actions must be refused. Each launch builds its tables from its own file, so
        // the first action cannot affect the second.
        for (String action : new String[]{"validate", "save"}) {
            Map<String, Object> out = TestData.launch(FilingFixture.file("'soefam_recpersontype':[{'id':1010,'name':'L',"
                    + "'enable':'1'}]", "{'consumer':'kd.sihc.soefam.business.message.consumer.InitFilPerDataConsumer',"
                    + "'messageId':'i1','body':{'service':'kd.sihc.soefam.business.domain.init.FilPerInitDataService',"
                    + "'action':'" + action + "','batchNumber':77,'entity':'soefam_filperlist','data':[{'id':1,"
                    + "'personnumber':'P001','personname':'Zhang','manageorg':'OrgP','effstatus':'1','filingstatus':'B',"
                    + "'iregscopedate':'2024-01-02','regdate':'2024-01-03','recpersontype':'L'}]}}"));
            // The journal's first initResult is a map keyed by the Long row number, so it must be
            // read with 1L; an Integer 1 key would return null.
            Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) Journal.values("initResult").get(0)).get(1L);
            assertEquals(false, result.get("success"));
            assertEquals("许可校验未通过，当前功能没有有效的许可。", result.get("message"));
            // An empty changed map shows that the refused import wrote no rows.
            assertTrue(((Map<?, ?>) out.get("changed")).isEmpty());
        }
    }

    @Test
    void employeeAddedToPendingEntryOnce() {
        FilingFixture.load("");
        FormDouble view = new FormDouble("soefam_filperlist");
        // Employee 11 maps to person type 1010, which in turn maps to manage org 900. The service
        // is expected to copy 900 into primanageorg.
        Map<Long, Map<Long, Long>> types = Collections.singletonMap(11L, Collections.singletonMap(1010L, 900L));
        new FilPersonListFormService().addEmpPerOperate(view, new ArrayList<>(Collections.singletonList(11L)), types);
        DynamicObject record = only("soefam_filperlist");
        // List type "1" means pending entry here. The org is 1000 because employee 11's primary
        // depEmp sits on org 100, whose hrbu is 1000.
        assertEquals(Arrays.asList("11", "1", "1", "1010", "900", "1000"),
                texts(record, "employee,listtype,entrymethod,recpersontype,primanageorg,org"));
        assertEquals(Collections.singletonList("添加成功。"), view.getNotifications("success"));
        assertEquals("soefam_filperlist", ((Map<?, ?>) Journal.values("log").get(0)).get("bizObjId"));

        // The same employee is added again. The error names the person, and only() confirms that
        // no second row was written.
        new FilPersonListFormService().addEmpPerOperate(view, new ArrayList<>(Collections.singletonList(11L)), types);
        assertEquals(Collections.singletonList("Zhang在待进入名单管理中已存在，无法重复添加。"), view.getNotifications("error"));
        only("soefam_filperlist");
    }

    @Test
    void filingPersonAddedToPendingExitOnce() {
        // Row 5001 is an effective filing person in list type "0", the state from which it can be
        // moved to pending exit.
        FilingFixture.load("'soefam_filperlist':[{'id':5001,'person':1,'employee':11,'effstatus':'1',"
                + "'filingstatus':'B','listtype':'0'}]");
        FormDouble view = new FormDouble("soefam_filingperpenter");
        new FilPersonListFormService().addFilingPerOperate(view, new ArrayList<>(Collections.singletonList(5001L)));
        assertEquals("2", TestData.row("soefam_filperlist", 5001).getString("listtype"));
        assertEquals(Collections.singletonList("添加成功。"), view.getNotifications("success"));
        assertEquals("soefam_filingperpenter", ((Map<?, ?>) Journal.values("log").get(0)).get("bizObjId"));

        // The second call finds list type "2" already set and is refused with an error naming the
        // person.
        new FilPersonListFormService().addFilingPerOperate(view, new ArrayList<>(Collections.singletonList(5001L)));
        assertEquals(Collections.singletonList("Zhang在待退出名单管理中已存在，无法重复添加。"), view.getNotifications("error"));
    }

    @Test
    void pendingEntryAndExitAreConfirmedAndTheLicenceGateRefusesCadres() {
        // Row 5001 is waiting for entry (list type "1") and row 5002 for exit (list type "2").
        FilingFixture.load("'soefam_filperlist':[{'id':5001,'person':1,'listtype':'1'},"
                + "{'id':5002,'person':1,'listtype':'2','effstatus':'1','filingstatus':'B'}]");
        FilPersonApplicationService service = new FilPersonApplicationService();
        service.updateConFilPersonStatusForAudit(new DynamicObject[]{TestData.row("soefam_filperlist", 5001)});
        service.updatePenFilPersonStatusForAudit(new DynamicObject[]{TestData.row("soefam_filperlist", 5002)});
        DynamicObject entry = TestData.row("soefam_filperlist", 5001);
        // A confirmed entry returns to list type "0", becomes effective and gets filing status A.
        assertEquals("0", entry.getString("listtype"));
        assertEquals("1", entry.getString("effstatus"));
        assertEquals("A", entry.getString("filingstatus"));
        DynamicObject exit = TestData.row("soefam_filperlist", 5002);
        // A confirmed exit loses its effective status, gets filing status C and its list type
        // cleared. Its indexfield is expected to point at its own id, 5002.
        assertEquals("0", exit.getString("effstatus"));
        assertEquals("C", exit.getString("filingstatus"));
        assertEquals(5002L, exit.getLong("indexfield"));
        assertEquals("", exit.getString("listtype"));

        FormDouble list = new FormDouble("soefam_filpermanage");
        list.setSelectedRows(5001L);
        // The effect action on a selected row is refused by the licence check with the same
        // message the import received.
        assertFalse(new FilPersonListFormService().checkEffectLicense(list));
        assertEquals(Collections.singletonList("许可校验未通过，当前功能没有有效的许可。"), list.getNotifications("error"));
    }

    @Test
    void personTypeIsChangedFromTheDialog() {
        FilingFixture.load("'soefam_filperlist':[{'id':5001,'person':1,'recpersontype':1010}]");
        FormDouble dialog = new FormDouble("soefam_modpersontype");
        // The entry row must exist before values are written at index 0. Each dialog row pairs a
        // filing-person id with its new person type.
        dialog.getModel().createNewEntryRow("entryentity");
        dialog.getModel().setValue("filpersonid", 5001L, 0);
        dialog.getModel().setValue("modrecpersontype", 1020L, 0);
        new FilPersonApplicationService().updatePersonInfos(dialog, Collections.singletonList(5001L));
        assertEquals(1020L, TestData.row("soefam_filperlist", 5001).getLong("recpersontype"));
    }

    @Test
    void workbenchCountsLeaveOutUnfinishedImports() {
        // Row 1 is filed directly, row 2 is a filed import with initstatus "1", and row 3 has
        // filing status B with person type 1010. Each count is expected to be 1.
        TestData.load("{'soefam_filpermanage':[{'id':1,'filingstatus':'A','initdatasource':'0'},"
                + "{'id':2,'filingstatus':'A','initdatasource':'1','initstatus':'1'},"
                + "{'id':3,'filingstatus':'B','recpersontype':1010}]}");
        FilPersonQueryService query = new FilPersonQueryService();
        assertEquals(1, query.getFilManNoFilCount("x"));
        assertEquals(1, query.getLeaderTypeCount("x"));
    }

    @Test
    void primaryAssignmentRefreshMovesRecordAndCertificatesToTheNewOrg() {
        // Assignment 62 puts person 1 on org 101, whose hrbu is 1001. Certificate 7001 belongs to
        // record 5001, and cert info 7101 hangs off that certificate.
        FilingFixture.load("'soefam_filpermanage':[{'id':5001,'person':1,'effstatus':'1'}],"
                + "'hrpi_empposorgrel':[{'id':62,'person':1,'employee':11,'adminorg':101,'isprimary':'1','startdate':'2024-01-01',"
                + "'iscurrentversion':'1','businessstatus':'1'}],'haos_adminorghr':[{'id':101,'hrbu':1001}],"
                + "'soefam_certificate':[{'id':7001,'person':1,'filperson':5001,'enable':'1'}],"
                + "'soefam_certinfo':[{'id':7101,'certificate':7001}]");
        FilPersonMgDomainService.init().updateFilPersonEmpPosOrgRel(1L, 11L);
        DynamicObject record = TestData.row("soefam_filpermanage", 5001);
        // The refresh is expected to rebind the record to assignment 62, admin org 101 and org
        // 1001. The certificate and its info row follow to org 1001.
        assertEquals(62L, record.getLong("empposorgrel"));
        assertEquals(101L, record.getLong("admorg"));
        assertEquals(1001L, record.getLong("org"));
        assertEquals(1001L, TestData.row("soefam_certificate", 7001).getLong("org"));
        assertEquals(1001L, TestData.row("soefam_certinfo", 7101).getLong("org"));
    }

    @Test
    void duplicateCadreGroupNameBlocksTheSave() {
        // The same group appears twice in one range, so the group name G1 is duplicated.
        String group = "{'cadregroupname':'G1','cadreorgentry':[{'cadreadmorg':100}],'cadreentry':[{'cadrenolimit':true,"
                + "'cadrejoblevelnolimit':true,'cadrejobgradenolimit':true}]}";
        TestData.load("{'soefam_manorgrange':[{'id':1,'cadregroupentry':[" + group + "," + group + "]}]}");
        FormDouble form = new FormDouble("soefam_manorgrange", TestData.row("soefam_manorgrange", 1));
        BeforeItemClickEvent evt = new BeforeItemClickEvent(form, "save");
        // The check is expected to post a tip naming G1 and to cancel the save click.
        ManageOrgRangeService.init().checkRequiredAndGroupName(form, evt);
        assertEquals(Collections.singletonList("领导干部备案存在重复的组合名称“G1”。"), form.getNotifications("tip"));
        assertTrue(evt.isCancel());
    }

    @Test
    void overlappingCadreGroupsAreRefused() {
        // Group G1 covers org 100 without sub-orgs, job level 401 and job grade 501.
        String group = "'cadregroupentry':[{'cadregroupname':'G1','cadreorgentry':[{'cadreadmorg':100,'cadreincludesub':false}],"
                + "'cadreentry':[{'cadrenolimit':true,'cadrejoblevel':[401],'cadrejobgrade':[501]}]}]";
        FilingFixture.load("'soefam_manorgrange':[{'id':1,'number':'R1','name':'R1'," + group + "},"
                + "{'id':2,'number':'R2','name':'R2'," + group.replace("'cadrejobgrade':[501]", "'cadrejobgradenolimit':true") + "}]");
        ManageOrgValidatorService validator = new ManageOrgValidatorService();
        // Range 1 is judged against range 2, and the expected message names R1's group G1 and the
        // range R2.
        List<String> messages = validator.errorMessage(Collections.singletonList(validator.judgeRepeat(
                validator.generateJudgeObj(TestData.row("soefam_manorgrange", 1)),
                validator.generateJudgeObj(TestData.row("soefam_manorgrange", 2)))));
        assertEquals(Collections.singletonList("领导干部备案-G1组合中的规则与R2规则重复。"), messages);
    }

    @Test
    void droppedRangeDeletesPendingRecordsAndMovesEffectiveOnesToExit() {
        // Rows 1 and 2 fall under manage org 900 and row 3 under 901. Only row 2 is effective and
        // in list type "0".
        TestData.load("{'soefam_filingperbase':[{'id':1,'primanageorg':900},{'id':2,'primanageorg':900,'effstatus':'1',"
                + "'listtype':'0'},{'id':3,'primanageorg':901}]}");
        new ManageOrgApplicationService().updateFilPerManage(Collections.singletonList(900L));
        // Dropping org 900 deletes the non-effective row 1 and moves the effective row 2 to
        // pending exit ("2"). Row 3, under 901, keeps its unset list type.
        assertNull(TestData.row("soefam_filingperbase", 1));
        assertEquals("2", TestData.row("soefam_filingperbase", 2).getString("listtype"));
        assertEquals("", TestData.row("soefam_filingperbase", 3).getString("listtype"));
    }

    @Test
    void selectedHoldersAreGroupedByFilingPersonAndCanBeRemoved() {
        // Certificates 7001 and 7002 belong to record 5001 (person 1) and 7003 to record 5002
        // (person 2).
        FilingFixture.load("'soefam_filingperbase':[{'id':5001,'person':1},{'id':5002,'person':2}],"
                + "'soefam_certificate':[{'id':7001,'filperson':5001,'enable':'1'},{'id':7002,'filperson':5001,'enable':'1'},"
                + "{'id':7003,'filperson':5002,'enable':'1'}]");
        FormDouble parent = new FormDouble("soefam_mesreminder");
        FormDouble view = new FormDouble("soefam_selectperson");
        view.setParentView(parent);
        view.getFormShowParameter().setCustomParam("id", Arrays.asList(7001L, 7002L, 7003L));
        view.getFormShowParameter().setCustomParam("parameteroptype", "instoreremin");
        CardEntry cards = view.addControl(new CardEntry("entryentity"));
        SelectPersonFormService service = new SelectPersonFormService();
        // Three certificates group into two cards, one per filing person. Each card's count text
        // ends with that person's number of certificates.
        service.initFilPerInfo(view);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("Zhang(P001)", rows.get(0).getString("name"));
        assertTrue(rows.get(0).getString("certnum").endsWith("：2"));
        assertTrue(rows.get(1).getString("certnum").endsWith("：1"));
        // The summary on the parent view reads "2 persons, 3 certificates", and the label labelap
        // is hidden.
        assertEquals("已选（共2人，3份证照）", String.valueOf(parent.getControlMetadata("selectperflex").get("text")));
        assertEquals(Boolean.FALSE, view.getVisible("labelap"));

        // Card 1 is person 2's. Removing it drops certificate 7003 and leaves 7001 and 7002.
        cards.setSelectRows(1);
        service.deleteFilPers(view);
        assertEquals(Arrays.asList(7001L, 7002L), service.getSelectedCertIds(view));
        assertEquals(1, rows.size());
    }
}
