/*
 * Checks the services around applications beyond their forms. These cover choosing on-business
 * travellers and filling them from assignments, insight layouts and certificate cards, rebuilding
 * visa rows, and workbench charts and counters. They also cover reminder records,
 * shared-service-centre tasks, query and domain look-ups, and page permission and mobile
 * navigation. Each test loads its tables through Apps.load and checks results as joined strings;
 * Apps.reset after each test clears the user, openHrSsc and the store. Two local helpers, bench
 * and text, register workbench labels and read them back.
 */
package kd.sihc.soefam.business.faapply;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.api.MessageChannels;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soebs.common.constants.dto.message.MsgRecordDTO;
import kd.sihc.soefam.business.domain.messagerecord.MessageRecordDomainService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.queryservice.NotGACApplyDomainService;
import kd.sihc.soefam.business.queryservice.PROutBApplyDomainService;
import kd.bos.list.ListShowParameter;
import kd.sihc.soefam.business.TestData;
import kd.sihc.soefam.business.application.external.task.SscTaskExternalService;
import kd.sihc.soefam.business.application.service.faapply.FaapplyApplicationService;
import kd.sihc.soefam.business.domain.faapply.FaApplyDomainService;
import kd.sihc.soefam.business.domain.onbusabroadapply.OnBusHandInsService;
import kd.sihc.soefam.business.formservice.ForApplyFormService;
import kd.sihc.soefam.business.formservice.OnBusAbroadFormService;
import kd.sihc.soefam.business.formservice.WorkBenchFormService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.task.SscTaskService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.FormDouble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static kd.sihc.soefam.business.faapply.Apps.shown;
import static kd.sihc.soefam.business.faapply.Apps.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * On-business persons and insight cards, visa rows, workbench, reminder records,
 * shared-service-centre tasks, look-ups and mobile navigation.
 */
class FaApplyServicesTest {

    @AfterEach
    void reset() {
        Apps.reset();
    }

    @Test
    void onBusinessPersonsAreChosenOnceAndFilledFromTheirAssignment() {
        // Bill 2001 already holds person 501 and has one empty row. Bill 2002 is a type-C bill
        // OB-9 with auditstatus B that holds dep-emp 701. Bill 2003 has no travellers.
        Apps.load(Apps.PERSON + ",'soefam_faapplication':[{'id':2001,'groupname':'G1','vispersonentity':[{'visperson':501},{}]},"
                + "{'id':2002,'billno':'OB-9','applyformtype':'C','auditstatus':'B','vispersonentity':[{'visdepemp':701,'visperson':501}]},"
                + "{'id':2003}]");
        OnBusAbroadFormService forms = new OnBusAbroadFormService();
        // The multi-select dep-emp chooser excludes person numbers already on bill 2001, so E001
        // appears in a not-in filter.
        ListShowParameter choose = forms.getEmployeeShowParam(TestData.row("soefam_onbusabroad", 2001), null);
        assertEquals("hrpi_depempf7querylist true", choose.getBillFormId() + " " + choose.isMultiSelect());
        assertTrue(choose.getListFilterParameter().getFilter().toString().contains("hrpi_person.number not in [E001]"));

        // The list must be mutable. Dep-emp 701 is removed in place because it is on the
        // in-progress bill OB-9, and the returned message names the person and that bill; 702 is
        // kept.
        List<Long> demIds = new ArrayList<>(Arrays.asList(701L, 702L));
        assertEquals("Zhang San当前已有进行中的因公出国（境）申请单“OB-9”，不能再次发起申请。",
                new FaapplyApplicationService().isExistOnBusAbrApplicant(demIds, "C", 2001L));
        assertEquals(Collections.singletonList(702L), demIds);

        // With no traveller rows, the not-in-system-person flex shows and the person flex is
        // hidden.
        FormDouble view = Apps.view("soefam_onbusabroad", 2003);
        view.addControl(new Tab("tabap"));
        forms.setAccPerFlexVis(view);
        assertEquals("true false", shown(view, "notpersonflex", "personflex"));
        // Dep-emp 701 fills a traveller row with person, dep-emp, filing 3001 and recpersontype
        // 41, plus company 12, org 11 and position 13 from its assignment.
        forms.setInSysPersonEntity(Collections.singletonList(701L), view);
        assertEquals("501 701 3001 41 12 11 13", values(view.getModel().getDataEntity(), "vispersonentity.visperson",
                "vispersonentity.visdepemp", "vispersonentity.visfilpermanage", "vispersonentity.visrecpersontype",
                "vispersonentity.affcompany", "vispersonentity.inorg", "vispersonentity.inposition"));
        // Once a row exists, the in-system tab shows and the out-of-system tab and its delete
        // button are hidden.
        forms.setAccPerFlexVis(view);
        assertEquals("true false false", shown(view, "intabpage", "outtabpage", "sysoutdel"));

        BillShowParameter bill = new BillShowParameter();
        // The caption is a fixed title joined by a hyphen to the bill's groupname, G1 here.
        forms.setBillTitle(bill, 2001L);
        assertEquals("因公出国（境）申请-G1", bill.getCaption());
    }

    @Test
    void insightCardsShowPickUpProgressPerCertificateType() {
        // Bill 2001 requests types 81 and 82. Only type 81 has a certificate (7001 of filing
        // 3001), and it is lent out by registration 5001 in state '1' with a modify time.
        Apps.load("'soefam_faapplication':[{'id':2001,'concerttype':[81,82],'vispersonentity':[{'visperson':501,'visfilpermanage':3001}]}],"
                + "'soefam_concerttype':[{'id':81,'name':'Passport'},{'id':82,'name':'HK-Macau pass'}],"
                + Apps.PERSON + ",'soefam_certificate':[{'id':7001,'concerttype':81,'filperson':3001,'managestatus':'C'}],"
                + "'soefam_certlentoutreg':[{'id':5001,'faid':2001,'registerstate':'1','modifytime':'2024-03-01 09:30:00','certificate':7001}]");
        OnBusHandInsService insight = new OnBusHandInsService();
        FormDouble layout = new FormDouble("soefam_onbusinslayout");
        Container panels = layout.addControl(new Container("flex_onbusinsight"));
        // One panel is added per registration, keyed flex_onbusinsight plus the registration id
        // 5001. One soefam_onbusinsight form is opened with showType 0 and the bill id as faid.
        insight.showOnBusInsSightForm(2001L, layout);
        assertEquals("flex_onbusinsight5001", panels.getItems().get(0).getKey());
        assertEquals(1, layout.getShownForms().size());
        assertEquals("soefam_onbusinsight {showType=0, faid=2001}", layout.getShownForms().get(0).getFormId() + " "
                + layout.getShownForms().get(0).getCustomParams());

        FormDouble cards = new FormDouble("soefam_onbusinsight");
        cards.addControl(new Container("flex_certinfo"));
        // One card form is opened per requested certificate type, two here. The first card carries
        // name Passport, certTypeId 81 and showType 0, and the certdown control is hidden.
        insight.showOnBusInsCarForm("0", 2001L, cards);
        assertEquals(2, cards.getShownForms().size());
        Map<String, Object> card = cards.getShownForms().get(0).getCustomParams();
        assertEquals("Passport 81 0 false", card.get("name") + " " + card.get("certTypeId") + " " + card.get("showType") + " "
                + shown(cards, "certdown"));

        FormDouble parent = new FormDouble("soefam_onbusinsight");
        FormDouble car = new FormDouble("soefam_onbusinscar");
        car.setParentView(parent);
        car.getFormShowParameter().setCustomParams(card);
        Label title = car.addControl(new Label("lab_crename"));
        // The card title is the type name. The row holds the filing person's name and a remark
        // with the registration time formatted to minutes, 2024-03-01 09:30. The description label
        // is hidden and the parent's content panel shown.
        insight.initCardContent(car);
        assertEquals("Passport Zhang San 证照于 2024-03-01 09:30 借出。 false true", title.getText() + " "
                + values(car.getModel().getDataEntity(), "entryentity.text_certname", "entryentity.text_remark") + " "
                + shown(car, "lab_desc") + " " + shown(parent, "panel_content"));

        FormDouble empty = new FormDouble("soefam_onbusinscar");
        empty.addControl(new Label("lab_crename"));
        empty.getFormShowParameter().setCustomParams(cards.getShownForms().get(1).getCustomParams());
        // The type-82 card finds no certificate, so initCardContent closes its view instead of
        // showing an empty card.
        insight.initCardContent(empty);
        assertTrue(empty.isClosed());
    }

    @Test
    void visaRowsAreRebuiltPerPrivateTypeKeepingChecks() {
        // Types 81 and 82 are private (controlclassify '1') and type 83 is public. Bill 9 already
        // has one checked Passport visa row.
        Apps.load("'hbss_credentialstype':[{'id':1,'orinumber':'1020_S'},{'id':2,'orinumber':'1030_S'}],"
                + "'soefam_concerttype':[{'id':81,'enable':'1','controlclassify':'1','number':'01','name':'Passport','credentialstype':1},"
                + "{'id':82,'enable':'1','controlclassify':'1','number':'02','name':'HK-Macau pass','credentialstype':2},"
                + "{'id':83,'enable':'1','controlclassify':'0','number':'03','name':'Public','credentialstype':2}],"
                + "'soefam_faapplication':[{'id':9,'visaprocessentity':[{'certname':'Passport','certpromatter':'签证','ischecked':true}]}]");
        FormDouble view = Apps.view("soefam_proutbapply", 9);
        // Rows are rebuilt from scratch on each call rather than appended. That is why two calls
        // still give six rows, all from the two private types, with the public type 83 skipped.
        new ForApplyFormService().dealVisaEntity(view);
        // a second call on the same form (after create, then after bind) rebuilds the rows again
        new ForApplyFormService().dealVisaEntity(view);
        List<DynamicObject> rows = view.getModel().getEntryEntity("visaprocessentity");
        // The checked Passport row keeps its check at index 2 because certname and certpromatter
        // match; no other row is checked.
        assertEquals("6 签证 true HK-Macau pass 签注 1", rows.size() + " " + values(rows.get(2), "certpromatter", "ischecked") + " "
                + values(rows.get(5), "certname", "certpromatter") + " " + rows.stream().filter(r -> r.getBoolean("ischecked")).count());
    }

    /**
     * Bills 1 to 4 have form types A, B, C, B and audit statuses B, D, B, C. All are in org 900
     * except bill 3 in 901, and only bill 4 has an audit date.
     */
    private static final String BILLS = "'soefam_faapplication':[{'id':1,'applyformtype':'A','auditstatus':'B','org':900},"
            + "{'id':2,'applyformtype':'B','auditstatus':'D','org':900},{'id':3,'applyformtype':'C','auditstatus':'B','org':901},"
            + "{'id':4,'applyformtype':'B','auditstatus':'C','auditdate':'2024-03-01','org':900}]";

    private static FormDouble bench() {
        // These labels are the ones the workbench service writes to: per-type percentages and
        // counts, and the two filing-status counters.
        FormDouble bench = new FormDouble("soefam_workbench");
        for (String key : new String[]{"prpercentage", "onbuspercentage", "notpercentage", "prnumber", "onbusnumber", "notnumber",
                "label_num0", "label_num1"}) {
            bench.addControl(new Label(key));
        }
        return bench;
    }

    @Test
    void workbenchChartsAndCountersShowTheApplicationsInProgress() {
        Apps.load(BILLS);
        // Bill 4 (auditstatus C) is left out, so each of types A, B and C has one bill in
        // progress. Items follow type order with a fixed colour per type.
        Map<String, List<DynamicObject>> inApp = new FaApplyQueryService().getInAppFABill();
        ItemValue[] items = WorkBenchFormService.getFaBillItemValue(inApp);
        assertEquals("1 #40A9FF 1 #45DAD1 1 #73D13D", items[0].getValue() + " " + items[0].getColor() + " " + items[1].getValue()
                + " " + items[1].getColor() + " " + items[2].getValue() + " " + items[2].getColor());
        PieChart chart = new PieChart("piechart");
        // The chart name is the total, 3, and the title is placed at x 89 and y 86.
        WorkBenchFormService.setPieChart(chart, "apply", items);
        assertEquals("3 89 86", chart.getName().getLocaleValue() + " " + chart.getTitleProps().get("x") + " " + chart.getTitleProps().get("y"));
        FormDouble bench = bench();
        // Three equal shares are rounded so they add up to 100%: the first gets 33.34% and the
        // others 33.33%.
        WorkBenchFormService.detailValueAssignment(inApp, bench);
        assertEquals("33.34% 33.33% 33.33% 1 1 1", text(bench, "prpercentage", "onbuspercentage", "notpercentage", "prnumber",
                "onbusnumber", "notnumber"));
        List<Integer> counts = new ArrayList<>();
        // A count of 1200 is shown as 999+, while the exact value is cached under the label key
        // and appended to counts. A non-zero count gets colour #7F93BC.
        WorkBenchFormService.getNumByFilingStatusCount(0, 1200, counts, "soefam_notgacapply", bench);
        WorkBenchFormService.colorDetail(counts, bench);
        assertEquals("999+ 1200 [1200] #7F93BC", text(bench, "label_num0") + " " + bench.getPageCache().get("label_num0") + " "
                + counts + " " + bench.getControlMetadata("label_num0").get("fc"));
    }

    @Test
    void workbenchCountsFollowAuditDatesPermissionsAndZeroShares() {
        // The user may not see soefam_proutbapply and is assigned org 900 only.
        Apps.load(BILLS + ",'perm_denied':[{'entity':'soefam_proutbapply'}],'perm_userorg':[{'user':1,'org':900}]");
        FaApplyQueryService query = new FaApplyQueryService();
        // Only bill 1 is left: type B is the denied proutbapply form, and the type-C bill 3 sits
        // in org 901.
        Map<String, List<DynamicObject>> limited = query.getInAppFABill();
        assertEquals("1 0 0", limited.get("A").size() + " " + limited.get("B").size() + " " + limited.get("C").size());
        FormDouble bench = bench();
        List<Integer> counts = new ArrayList<>(Collections.singletonList(3));
        // The counted entity is denied, so the input 5 is replaced by 0, and a zero count takes
        // the grey colour #bbbbbb.
        WorkBenchFormService.getNumByFilingStatusCount(1, 5, counts, "soefam_proutbapply", bench);
        WorkBenchFormService.colorDetail(counts, bench);
        assertEquals("0 0 #bbbbbb", text(bench, "label_num1") + " " + counts.get(1) + " " + bench.getControlMetadata("label_num1").get("fc"));

        // Reloading drops the permission rows. Bill 4, audited on 2024-03-01, falls inside a range
        // ending on that day but not inside one starting on 2024-03-02.
        Apps.load(BILLS);
        Map<String, List<DynamicObject>> approved = query.getApprovedFABillByDateRange(date("2024-02-01"), date("2024-03-01"));
        assertEquals(0, query.getApprovedFABillByDateRange(date("2024-03-02"), date("2024-03-31")).get("B").size());
        WorkBenchFormService.detailValueAssignment(approved, bench);
        // Bill 4 is type B, shown on the pr labels as 100.00%. Types with a count of zero show '-'
        // instead of 0.00%.
        assertEquals("100.00% - - 1 0", text(bench, "prpercentage", "onbuspercentage", "notpercentage", "prnumber", "notnumber"));

        // Certificate-class key "1" holds all four bills and key "0" none. The detail writes key
        // "1" to the pr labels and key "0" to the onbus labels, with '-' for the empty share.
        Map<String, List<DynamicObject>> certs = new HashMap<>();
        certs.put("0", new ArrayList<>());
        certs.put("1", Arrays.asList(TestData.rows("soefam_faapplication")));
        assertEquals(4, WorkBenchFormService.getInCerTypeItemValue(certs)[1].getValue());
        WorkBenchFormService.inCerTypeValueDetail(certs, bench);
        assertEquals("100.00% - 4 0", text(bench, "prpercentage", "onbuspercentage", "prnumber", "onbusnumber"));
        // Only the refreshap key triggers a refresh, so exactly one refresh operation is recorded.
        WorkBenchFormService.isRefresh("other", bench);
        WorkBenchFormService.isRefresh("refreshap", bench);
        assertEquals(Collections.singletonList("refresh"), bench.getOperations());
    }

    /**
     * Reads each label's text and joins the texts with single spaces.
     */
    private static String text(FormDouble view, String... labels) {
        StringBuilder out = new StringBuilder();
        for (String label : labels) {
            out.append(out.length() == 0 ? "" : " ").append(view.<Label>getControl(label).getText());
        }
        return out.toString();
    }

    private static Date date(String text) {
        // Parses a day-only text to a Date at midnight, used as the date-range bounds.
        return kd.bos.login.utils.DateUtils.parseDateTime(text, "yyyy-MM-dd");
    }

    @Test
    void reminderRecordsAreBuiltSavedAndUpdated() {
        // Starts from an empty reminder-record table, so each record read below was written by
        // this test.
        Apps.load("'soefam_reminderrecord':[]");
        MessageRecordDomainService records = new MessageRecordDomainService();
        // One email message covering objects 1001 and 1002, and one message with no channel
        // covering 1003.
        MessageContentDO email = message(MessageChannels.EMAIL, 1001L, 1002L);
        MessageContentDO other = message(null, 1003L);
        // Scene key recremain is turned into a push scene; the DTOs follow the message order, so
        // the first carries the email message's id.
        List<MsgRecordDTO> dtos = records.getMsgRecordDTOS(Arrays.asList(email, other), "recremain");
        assertEquals(email.getMsgId(), (long) dtos.get(0).getMsgID());
        records.saveMessageByMsgIds(dtos);
        // The record for object 1001 stores push scene 2020, channel 0 for email, send status 1,
        // sender 1 and the message text.
        assertEquals("2020 0 1 1 hi", values(records.getDynamicObjects(1001L)[0], "pushscene", "sendchannel", "sendstatus", "sender",
                "msgcontent_tag"));
        // Updating stores channel and status 2 for the channel-less message's object 1003, while
        // object 1002 keeps status 1.
        records.updateIntoStorage(dtos);
        assertEquals("2 2 1", values(records.getDynamicObjects(1003L)[0], "sendchannel", "sendstatus") + " "
                + records.getDynamicObjects(1002L)[0].getString("sendstatus"));
        // A numeric scene string is used as the push scene directly, while a text such as x that
        // is not a scene key throws NumberFormatException.
        assertEquals(3000L, (long) records.getMsgRecordDTOS(Collections.singletonList(other), "3000").get(0).getPushScene());
        assertThrows(NumberFormatException.class, () -> records.getMsgRecordDTOS(Collections.singletonList(other), "x"));
    }

    private static MessageContentDO message(MessageChannels channel, Long... objects) {
        MessageContentDO message = new MessageContentDO();
        message.setMessageChannel(channel);
        message.setMessageContent("hi");
        message.setBusObjId(Arrays.asList(objects));
        return message;
    }

    @Test
    void sharedServiceCentreTasksAreCreatedCompletedOrEnded() {
        // Entity soefam_certlend_ssc is bound to bill type 2. Bill 7001 has task 1 in pool 0 and
        // task 2 in pool 1, the latter assigned to person 88.
        String tasks = "'bos_entityobject':[{'id':1,'number':'soefam_certlend_ssc'}],'task_billtype':[{'id':2,'bindbill':1}],"
                + "'task_task':[{'id':1,'billlongid':7001,'billtype':2,'pooltype':'0'},"
                + "{'id':2,'billlongid':7001,'billtype':2,'pooltype':'1','personid':88}]";
        List<Long> bills = Collections.singletonList(7001L);
        Apps.load(tasks);
        // Without the openHrSsc property the handler does nothing and returns an empty list.
        assertTrue(SscTaskService.shareTaskHandle(bills, "1", "soefam_certlend_ssc").isEmpty());

        System.setProperty("soefam.openHrSsc", "true");
        // Action "1" completes the pool-1 task with its own person 88 as handler and returns its
        // id; the pool-0 task is left as it was.
        assertEquals(Collections.singletonList(2L), SscTaskService.shareTaskHandle(bills, "1", "soefam_certlend_ssc"));
        assertEquals("complete 88 0", values(TestData.row("task_task", 2), "state", "handler") + " "
                + TestData.row("task_task", 1).getString("pooltype"));
        // After a reload, action "0" deletes the pool-0 task and terminates task 2 with the
        // current user 77 as handler.
        Apps.load(tasks);
        RequestContext.setUserId(77L);
        assertEquals(Collections.singletonList(2L), SscTaskService.shareTaskHandle(bills, "0", "soefam_certlend_ssc"));
        assertNull(TestData.row("task_task", 1));
        assertEquals("terminate 77", values(TestData.row("task_task", 2), "state", "handler"));
        // Tasks are created for bills 7001 and 7002; the query by bill id 7002 returns one task in
        // its data list.
        SscTaskExternalService.createTask4HRNotActivity("soefam_certlend_ssc", Arrays.asList(7001L, 7002L));
        assertEquals(1, ((List<?>) SscTaskExternalService.taskQueryByBillId(
                TestData.json("{'billId':7002,'entityNumber':'soefam_certlend_ssc'}")).get("data")).size());
    }

    @Test
    void applicationLookUpsForCertificateAndFilingPages() {
        // Filing 3001 of person 501 is under manage org 31. Certificate 7001 is registered on bill
        // 1001 (billstatus C) and bill 1002 (billstatus B). Bill 1003 is a type-B bill of person
        // 501 with auditstatus D.
        Apps.load("'soefam_filpermanage':[{'id':3001,'person':501,'manageorg':[31]}],'hrpi_person':[{'id':501,'name':'Zhang San'}],"
                + "'soefam_certlentoutreg':[{'id':1,'certificate':7001,'faid':1001},{'id':2,'certificate':7001,'faid':1002}],"
                + "'soefam_faapplication':[{'id':1001,'billno':'PR-1','billstatus':'C','org':900,'applyformtype':'B','certrecmethod':'1',"
                + "'recipient':'Li Si','businesstype':'0','vispersonentity':[{'visperson':501,'visfilpermanage':3001}]},"
                + "{'id':1002,'billstatus':'B','org':900},{'id':1003,'person':501,'applyformtype':'B','auditstatus':'D','certrecmethod':'0'}]");
        FaApplyQueryService query = new FaApplyQueryService();
        List<Long> orgs = Collections.singletonList(31L);
        // Of the two bills registered on certificate 7001, only 1001 is returned.
        assertEquals("1 1001 1001", query.getFaApplyByCertId(7001L).length + " " + query.getFaApplyByCertId(7001L)[0].getLong("id")
                + " " + query.getFaBillByBillNo("PR-1").getLong("id"));
        // Which of the last two list arguments holds org 31 changes the result: in the third
        // position one bill is found, in the fourth none.
        assertEquals("1 0", query.getFaApplyByFilPersonId(501L, orgs, new ArrayList<>(), orgs).length + " "
                + query.getFaApplyByFilPersonId(501L, orgs, orgs, new ArrayList<>()).length);
        // The same-applicant check finds bill 1003 unless 1003 itself is the id passed to exclude.
        assertEquals(1003L, query.isExistSameApplicant(501L, "B", null).getLong("id"));
        assertNull(query.isExistSameApplicant(501L, "B", 1003L));

        FaApplyDomainService domain = new FaApplyDomainService();
        // For bill 1001 the text is its recipient, for bill 1003 its person's name, and a bare "C"
        // gives that form type's caption. The form type of 1001 is read back as B.
        Map<Long, DynamicObject> types = domain.getApplyformtypes(Arrays.asList(1001L, 1003L));
        assertEquals("Li Si Zhang San 因公出国（境）申请单 B", domain.applyFormTypeToString(types.get(1001L)) + " "
                + domain.applyFormTypeToString(types.get(1003L)) + " " + domain.applyFormTypeToString((Object) "C") + " "
                + domain.getApplyformtype(1001L).getString("applyformtype"));
        // All three look-ups by id return bill 1001.
        assertEquals("PR-1 1001 1001", domain.queryDynamicObjById("billno", Collections.singletonList(1001L), null)[0].getString("billno")
                + " " + NotGACApplyDomainService.getNotGACApplyBill(1001L).getLong("id") + " "
                + PROutBApplyDomainService.getPROutboundApplyBill(1001L).getLong("id"));
    }

    @Test
    void mobileNavigationDialogsAndPagePermission() {
        // The user is denied the query right on soefam_proutbapply_self in app hssc.
        Apps.load("'perm_denied':[{'app':'hssc','entity':'soefam_proutbapply_self'}],'soefam_faapplication':[{'id':1001,'applyformtype':'B'}]");
        ForApplyFormService forms = new ForApplyFormService();
        PreOpenFormEventArgs denied = new PreOpenFormEventArgs(new FormShowParameter());
        // The denied page is cancelled with a message quoting the page title passed in, and the
        // other page opens.
        forms.queryPermission(denied, "soefam_proutbapply_self", "因私出国（境）申请");
        PreOpenFormEventArgs allowed = new PreOpenFormEventArgs(new FormShowParameter());
        forms.queryPermission(allowed, "soefam_notgacapply_self", "不出国（境）申请");
        assertEquals("true 无“因私出国（境）申请”的“查询”权限，请联系管理员。 false", denied.isCancel() + " " + denied.getCancelMessage()
                + " " + allowed.isCancel());

        FormDouble view = Apps.view("soefam_proutbapply_self", 1001);
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);
        // The child mobile bill opens on id 1001 with close callback childViewClose and asks to be
        // called before it closes.
        MobileBillShowParameter child = forms.getMobileShowParameter("soefam_proutbapply_self", 1001L, ShowType.Modal, plugin);
        assertEquals("1001 childViewClose true", child.getPkId() + " " + child.getCloseCallBack().getActionId() + " "
                + child.getClientParams().get("requestBeforeClose"));
        // The feedback page floats, its caption is the entity's title, and the text passed in is
        // carried as the prompt.
        MobileFormShowParameter feedback = forms.getApplyFeedbackShowParam(1001L, "submit", "soefam_proutbapply_self", "ok", plugin);
        assertEquals("soefam_applyfeedback Floating 因私出国（境）申请 ok", feedback.getFormId() + " " + feedback.getOpenStyle().getShowType()
                + " " + feedback.getCaption() + " " + feedback.getCustomParam("prompt"));

        // Forms are recorded in call order: the person page opens modal and centred with the bill
        // id, and the viewinstruction click opens soefam_instruction with the bill's form type B.
        FAApplicationService.showMobPersonInfoPage(view);
        FAApplicationService.clickHandle(new EventObject(new Control("viewinstruction")), view);
        FormShowParameter person = view.getShownForms().get(0);
        assertEquals("soefam_personinfo_m Modal center 1001", person.getFormId() + " " + person.getOpenStyle().getShowType() + " "
                + person.getOpenStyle().getCustParam().get("position") + " " + person.getCustomParam("id"));
        assertEquals("soefam_instruction B", view.getShownForms().get(1).getFormId() + " "
                + view.getShownForms().get(1).getCustomParam("applyformtype"));
    }
}
