/*
 * Drives the static handlers of FAApplicationService and ForApplyFormService the way application
 * form and list plug-ins call them, then asserts on space-joined strings built by Apps.values and
 * Apps.shown. Each test loads its own tables through Apps.load, which also resets the request user
 * and the code-rule counters. It then works on a FormDouble, either one opened over a stored bill
 * or a new unsaved one, or on a ListView. Apps.reset runs after every test, so the user id, the
 * soefam.openHrSsc property and stored rows from one test do not leak into the next. Bill-number
 * tests rely on counters kept per base entity that persist across calls within one test.
 */
package kd.sihc.soefam.business.faapply;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.sihc.soefam.business.TestData;
import kd.sihc.soefam.business.formservice.ForApplyFormService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.FormDouble;
import standin.Journal;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static kd.sihc.soefam.business.faapply.Apps.bill;
import static kd.sihc.soefam.business.faapply.Apps.shown;
import static kd.sihc.soefam.business.faapply.Apps.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Application forms and lists, called as their plug-ins call them, then the rules of bill
 * numbers and of what the forms show.
 */
class FaApplyFormJobsTest {

    /**
     * One current, enabled material template 61, whose assapply ',B,' matches form type B only and
     * whose ismustupload is '1', plus one attachment named form.docx on its materialattachment
     * key. The trailing comma lets a test append further tables directly after it.
     */
    private static final String MATERIALS = "'soefam_famaterialtpl':[{'id':61,'iscurrentversion':'1','datastatus':'1','enable':'1',"
            + "'assapply':',B,','ismustupload':'1'}],'bos_attachment':[{'id':1,'formid':'soefam_famaterialtpl','pk':'61',"
            + "'attachkey':'materialattachment','name':'form.docx','url':'http://h/d.do?path=%2Fx%2Fform.docx'}],";

    /**
     * Without this cleanup, a user id or openHrSsc property set by one test would change which
     * person, filter or task path the next test takes.
     */
    @AfterEach
    void reset() {
        Apps.reset();
    }

    /**
     * Only the operation key reaches the handler, and the key alone decides whether the number
     * check runs: save and submit check it, audit does not, as the last numbering test shows.
     */
    private static BeforeDoOperationEventArgs operate(String key) {
        return new BeforeDoOperationEventArgs(new FormOperate(key));
    }

    @Test
    void opensTheApplicationFormOfItsType() {
        // Application 1001 of form type B; no other column is needed for the lookup.
        Apps.load("'soefam_faapplication':[{'id':1001,'applyformtype':'B'}]");
        // Type B resolves to the soefam_proutbapply form, opened in a new main tab in VIEW status
        // with the bill id as its primary key.
        BillShowParameter parameter = FAApplicationService.getBillShowParameter(1001L);
        assertEquals("soefam_proutbapply 1001 MainNewTabPage VIEW", parameter.getFormId() + " " + parameter.getPkId() + " "
                + parameter.getOpenStyle().getShowType() + " " + parameter.getBillStatus());
        // An id with no stored row throws NullPointerException rather than yielding a default
        // parameter, so callers must pass an existing bill id.
        assertThrows(NullPointerException.class, () -> FAApplicationService.getBillShowParameter(999L));
    }

    @Test
    void newSelfServiceApplicationTakesTheUsersAssignmentAndANumber() {
        // User 77 is person 501, who works on dep-emp 701 in admin org 11; that org's HR business
        // unit is 900.
        Apps.load(Apps.PERSON + ",'haos_adminorghr':[{'id':11,'hrbu':900}]");
        // With prefix PR the rule produces PR-0001, then PR-0002, and so on for this entity.
        CodeRuleServiceHelper.setPrefix("soefam_proutbapply_self", "PR");
        RequestContext.setUserId(77L);
        FormDouble view = new FormDouble("soefam_proutbapply_self");
        view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
        // In ADDNEW status the handler resolves the user's person, takes the org's hrbu 900 as org
        // and dep-emp 701 as depemp, and draws a number from the rule.
        FAApplicationService.selfBeforeBindDataHandle(view, "soefam_proutbapply_self");
        assertEquals("900 701 PR-0001", values(bill(view), "org", "depemp", "billno"));

        // User 78 has no person, so org and depemp stay null, but a number is still drawn; the
        // counter has moved on to 0002 because rule state lasts until the next Apps.load.
        RequestContext.setUserId(78L);
        (view = new FormDouble("soefam_proutbapply_self")).getFormShowParameter().setStatus(OperationStatus.ADDNEW);
        FAApplicationService.selfBeforeBindDataHandle(view, "soefam_proutbapply_self");
        assertEquals("null null PR-0002", values(bill(view), "org", "depemp", "billno"));
    }

    @Test
    void aBillNumberHeldByAnotherBillIsReplaced() {
        // Two stored bills share PR-0001, so whichever one is saved finds its number held by the
        // other.
        Apps.load("'soefam_faapplication':[{'id':1,'billno':'PR-0001'},{'id':2,'billno':'PR-0001'}]");
        FormDouble view = Apps.view("soefam_proutbapply_self", 2);
        // No prefix is set in this test, so the replacement number takes the form of the base
        // entity name plus a counter instead of PR.
        FAApplicationService.prSelfBeforeDoOperationFormHandle(operate("save"), view);
        assertEquals("soefam_proutbapply-0001", view.getModel().getValue("billno"));

        // a new, never-saved bill whose number another bill holds gets a new one as well
        FormDouble fresh = new FormDouble("soefam_proutbapply_self");
        // A bill that was never stored is still compared against stored bills, so the duplicate is
        // caught before its first save.
        fresh.getModel().setValue("billno", "PR-0001");
        FAApplicationService.prSelfBeforeDoOperationFormHandle(operate("save"), fresh);
        // The not-going-abroad form has its own counter: proutbapply continues to 0002 while
        // notgacapply starts at 0001.
        FormDouble freshNotGac = new FormDouble("soefam_notgacapply_self");
        freshNotGac.getModel().setValue("billno", "PR-0001");
        FAApplicationService.notGacSelfBeforeDoOperationFormHandle(operate("save"), freshNotGac);
        assertEquals("soefam_proutbapply-0002 soefam_notgacapply-0001", fresh.getModel().getValue("billno") + " "
                + freshNotGac.getModel().getValue("billno"));
    }

    @Test
    void selfServiceListShowsOwnBillsAndHidesOthersDrafts() {
        // Bill 1001 has auditstatus 'A' and was created by user 77, who is person 501.
        Apps.load(Apps.PERSON + ",'soefam_faapplication':[{'id':1001,'auditstatus':'A','creator':77}]");
        RequestContext.setUserId(77L);
        SetFilterEvent own = new SetFilterEvent();
        // The filter limits the self-service list to bills whose travelling-person entry holds the
        // current user's person, 501 here.
        FAApplicationService.selfSetFilterHandle(own);
        assertEquals("vispersonentity.visperson = 501", own.getCustomQFilters().get(0).toString());
        ListView list = new ListView("soefam_proutbapply_self");
        list.setSelectedRows(1001L);
        HyperLinkClickArgs click = new HyperLinkClickArgs("billno", 0);
        // The selected row's creator is the current user, so the bill-number hyperlink is not
        // cancelled.
        FAApplicationService.isCanBeViewed(click, list);
        assertFalse(click.isCancel());

        RequestContext.setUserId(78L);
        // User 78 has no person, so the filter becomes id = null, which matches no row, instead of
        // the filter being dropped and every bill being listed.
        FAApplicationService.selfSetFilterHandle(own = new SetFilterEvent());
        assertEquals("id = null", own.getCustomQFilters().get(0).toString());
        // The same click by a user other than the creator is cancelled, and an error notification
        // is posted on the list view.
        FAApplicationService.isCanBeViewed(click, list);
        assertTrue(click.isCancel());
        assertEquals("只能查看本人创建的暂存单据。", list.getNotifications("error").get(0));
    }

    @Test
    void choosingTheApplicantFillsPersonOrganisationContactAndIdNumber() {
        // Adds gender, birthday, region, contact and a credential of type 1010_S to person 501.
        // Bill 9 has one empty travelling-person row for the handler to fill.
        Apps.load(Apps.PERSON.replace("'user':77", "'user':77,'gender':1,'birthday':'1990-05-01'")
                + ",'hrpi_perregion':[{'id':1,'person':501,'politicalstatus':5,'nativeplace':'Hangzhou'}],"
                + "'hrpi_percontact':[{'id':2,'person':501,'phone':'13800000000'}],"
                + "'hbss_credentialstype':[{'id':9,'orinumber':'1010_S','number':'1010_S'}],"
                + "'hrpi_percre':[{'id':3,'person':501,'credentialstype':9,'number':'110101199005010012'}],"
                + "'soefam_faapplication':[{'id':9,'vispersonentity':[{}]}]");
        FormDouble view = Apps.view("soefam_notgacapply", 9);
        // From dep-emp 701 the handler finds person 501 and its effective filing record 3001
        // (recpersontype 41). It copies org 11 into both adminorg and admorg, along with company
        // 12 and position 13.
        FAApplicationService.personInfoAssignment(TestData.row("hrpi_depemp", 701), view);
        assertEquals("501 3001 41 11 11 12 13", values(bill(view), "person", "filpermanage", "recpersontype", "adminorg",
                "admorg", "company", "position"));
        // The same filing, person and dep-emp ids are written into the first travelling-person
        // row, so the header and the entry agree.
        assertEquals("3001 41 501 701", values(bill(view), "vispersonentity.visfilpermanage",
                "vispersonentity.visrecpersontype", "vispersonentity.visperson", "vispersonentity.visdepemp"));

        DynamicObject person = TestData.row("hrpi_person", 501);
        // Name, number and gender come from the person, political status and native place from
        // hrpi_perregion, recipient repeats the name, telephone comes from hrpi_percontact, and
        // idno from the 1010_S credential.
        FAApplicationService.personBaseInfoAssignment(view, person);
        FAApplicationService.setContactInfo(view, person);
        new ForApplyFormService().dealIdNo(view);
        assertEquals("Zhang San E001 1 5 Hangzhou Zhang San 13800000000 110101199005010012", values(bill(view), "name", "number",
                "gender", "politicalstatus", "nativeplace", "recipient", "telephone", "idno"));
        // Birthday is compared as a formatted date, so the time part stored with it does not
        // affect the check.
        assertEquals("1990-05-01", new SimpleDateFormat("yyyy-MM-dd").format(view.getModel().getValue("birthday")));
        // This 18-character number differs from the one just filled only in its last character,
        // and validNumber rejects it with an error notification on the view.
        new ForApplyFormService().validNumber(view, "110101199005010011");
        assertEquals("证件号码格式有误，请重新填写。", view.getNotifications("error").get(0));
    }

    @Test
    void materialRowsComeFromTheTemplatesOfTheOrgAndType() {
        // Bill 9 belongs to org 900; template 61 applies to form type B.
        Apps.load(MATERIALS + "'soefam_faapplication':[{'id':9,'org':900}]");
        FormDouble view = Apps.view("soefam_proutbapply", 9);
        // For type B, the template's row is added with its attachment name as the download text,
        // and the material flex is made visible.
        FAApplicationService.faMaterialAssignment(view, "B");
        assertEquals("61 form.docx", values(bill(view), "famaterialentity.famaterialtpl", "famaterialentity.materialdownload"));
        assertEquals("true", shown(view, "famaterialentityflex"));
        // Clicking the materialdownload cell of row 0 downloads the url stored on the template's
        // attachment.
        FAApplicationService.downFAMaterial(new CellClickEvent(view, "materialdownload", 0), view);
        assertEquals("http://h/d.do?path=%2Fx%2Fform.docx", view.getDownloads().get(0));
        // Type A matches no template, since assapply holds only B. The entry is emptied rather
        // than keeping the type-B rows, and the flex is hidden.
        FAApplicationService.faMaterialAssignment(view, "A");
        assertEquals(0, view.getModel().getEntryEntity("famaterialentity").size());
        assertEquals("false", shown(view, "famaterialentityflex"));
    }

    @Test
    void clearingForAnotherTypeResetsTheFieldsOfThatType() {
        // Bill 9 starts with business type 1, an id number, receipt method 1, a road country, a
        // telephone and one certificate type.
        Apps.load("'soefam_faapplication':[{'id':9,'businesstype':'1','idno':'x','certrecmethod':'1','roadcountry':'r',"
                + "'telephone':'t','concerttype':[81]}]");
        FormDouble view = Apps.view("soefam_notgacapply", 9);
        // The attachment panel gets one row, so the test can see that clearing empties it.
        AttachmentPanel panel = view.addControl(new AttachmentPanel("attachmentpanel"));
        panel.setAttachmentData(Collections.singletonList(new HashMap<>()));
        // Clearing for type A resets businesstype and certrecmethod to 0, nulls idno and
        // telephone, and empties concerttype and the attachments. Road country is kept.
        FAApplicationService.clearFieldValue(view, "A");
        // With businesstype now 0, setBusFieldVisData shows the borrow flex and hides the
        // id-number and post-delivery flexes.
        new ForApplyFormService().setBusFieldVisData(view);
        assertEquals("0 null 0 r null 0", values(bill(view), "businesstype", "idno", "certrecmethod", "roadcountry", "telephone")
                + " " + bill(view).getDynamicObjectCollection("concerttype").size());
        assertEquals("true false false", shown(view, "borrowflex", "idnoflex", "posdelflex"));
        assertTrue(panel.getAttachmentData().isEmpty());
        // Road country is cleared only when clearing for type B.
        FAApplicationService.clearFieldValue(view, "B");
        assertNull(view.getModel().getValue("roadcountry"));
    }

    @Test
    void auditedApplicationWithAnOpenLendOutShowsOnlyTheInsightTab() {
        // Certificate 7001 has a lend-out registration in state '1' for bill 1001; the bill has
        // billstatus C and no workflow.
        Apps.load("'soefam_certificate':[{'id':7001,'stockstatus':'B','managestatus':'C'}],"
                + "'soefam_certlentoutreg':[{'id':1,'faid':1001,'certificate':7001,'registerstate':'1'}],"
                + "'soefam_faapplication':[{'id':1001,'billstatus':'C','isexistsworkflow':false,'filpermanage':3001}]");
        FormDouble view = Apps.view("soefam_proutbapply", 1001);
        Tab tab = view.addControl(new Tab("tabap"));
        // Without workflow the approval tab and flow-chart button are hidden, and the insight tab
        // is shown and made the current tab.
        FAApplicationService.setTabVisible(view);
        assertEquals("false true true false", shown(view, "approvaltab", "insighttab", "otherflex", "bar_viewflowchart"));
        assertEquals("insighttab", tab.getCurrentTab());
        // Selecting the insight tab opens soefam_handleinsight inside that tab, passing the bill
        // id as custom parameter id.
        FAApplicationService.tabSelectedHandle(new TabSelectEvent(tab, "insighttab"), view);
        FormShowParameter insight = view.getShownForms().get(0);
        assertEquals("soefam_handleinsight InContainer insighttab 1001", insight.getFormId() + " " + insight.getOpenStyle().getShowType()
                + " " + insight.getOpenStyle().getTargetKey() + " " + insight.getCustomParam("id"));
        // Selecting the approval tab only updates that tab's view and opens no form.
        FAApplicationService.tabSelectedHandle(new TabSelectEvent(tab, "approvaltab"), view);
        assertEquals("approvaltab", view.getUpdatedViews().get(0));
        // Once the form carries a businessKey custom parameter, the same call hides otherflex and
        // the instruction link.
        view.getFormShowParameter().setCustomParam("businessKey", "1001");
        FAApplicationService.setTabVisible(view);
        assertEquals("false false", shown(view, "otherflex", "viewinstruction"));
    }

    @Test
    void afterOperationsTheFormRefreshesOffersTerminationAndMirrorsAttachments() {
        // Bill 1001 has one attachment on attachmentpanel of the self-service form; its url
        // carries the file path as an encoded query parameter.
        Apps.load("'soefam_faapplication':[{'id':1001,'processstatus':'B'}],'bos_attachment':[{'id':1,'formid':'soefam_proutbapply_self',"
                + "'pk':'1001','attachkey':'attachmentpanel','uid':'u1','url':'http://h/download.do?path=%2Fattach%2Fa.pdf'}]");
        FormDouble view = Apps.view("soefam_proutbapply_self", 1001);
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        OperationResult ok = new OperationResult();
        // After a successful save the handler refreshes the view.
        FAApplicationService.afterDoOperationFormHandle(new AfterDoOperationEventArgs("save", ok), view, plugin);
        assertEquals("refresh", view.getOperations().get(0));
        // The attachment is copied to the non-self form soefam_proutbapply. The copy's uid gets
        // the suffix -other, its url is reduced to the decoded path (%2F becomes /), and
        // lastModified is left null.
        Map<String, Object> mirrored = AttachmentServiceHelper.getAttachments("soefam_proutbapply", 1001L, "attachmentpanel").get(0);
        assertEquals("u1-other /attach/a.pdf null", mirrored.get("uid") + " " + mirrored.get("url") + " " + mirrored.get("lastModified"));
        Map<String, Object> removed = new HashMap<>();
        removed.put("uid", "u1");
        // Removing uid u1 from the self form also removes the mirrored copy, which is found
        // through the same uid.
        FAApplicationService.afterRemoveHandle(new UploadEvent(view, new Object[]{removed}), view);
        assertTrue(AttachmentServiceHelper.getAttachments("soefam_proutbapply", 1001L, "attachmentpanel").isEmpty());

        // The termination operation opens soefam_terfaprocess as a modal with close-callback
        // action terProcess, so the reason entered there comes back to the plug-in.
        FAApplicationService.afterDoOperationFormHandle(new AfterDoOperationEventArgs("donothing_termination", ok), view, plugin);
        FormShowParameter termination = view.getShownForms().get(0);
        assertEquals("soefam_terfaprocess Modal terProcess", termination.getFormId() + " " + termination.getOpenStyle().getShowType()
                + " " + termination.getCloseCallBack().getActionId());
        // The flow-chart operation records exactly one entry in the flowchart journal.
        FAApplicationService.afterDoOperationFormHandle(new AfterDoOperationEventArgs("donothing_viewflowchart", ok), view, plugin);
        assertEquals(1, Journal.values("flowchart").size());
    }

    @Test
    void billNumberIsReplacedOnlyWhenAnotherBillHoldsItOnSaveOrSubmit() {
        // Bill 1 is the only holder of PR-0001, while bills 3 and 4 share NG-1.
        Apps.load("'soefam_faapplication':[{'id':1,'billno':'PR-0001'},{'id':3,'billno':'NG-1'},{'id':4,'billno':'NG-1'}]");
        FormDouble owner = Apps.view("soefam_proutbapply_self", 1);
        // Submit on the sole holder keeps PR-0001, because the number changes only when another
        // bill holds it.
        FAApplicationService.prSelfBeforeDoOperationFormHandle(operate("submit"), owner);
        FormDouble audit = Apps.view("soefam_notgacapply_self", 4);
        // Audit skips the check, so bill 4 keeps NG-1 even though bill 3 holds it too.
        FAApplicationService.notGacSelfBeforeDoOperationFormHandle(operate("audit"), audit);
        assertEquals("PR-0001 NG-1", owner.getModel().getValue("billno") + " " + audit.getModel().getValue("billno"));
        // Submit does check, so bill 4 receives the first notgacapply number.
        FAApplicationService.notGacSelfBeforeDoOperationFormHandle(operate("submit"), audit);
        assertEquals("soefam_notgacapply-0001", audit.getModel().getValue("billno"));
    }

    @Test
    void formsShowWhatTheTypeDeliveryMaterialsAndRegistrationsAllow() {
        // Adds template 62 for types B and C with ismustupload '0'. Certificates 7002 and 7003
        // each get a lend-out registration in state '0' on bills 1002 and 2001; bill 1002 also has
        // a return registration in state '2'. Bill 9 has receipt method 2 and business type 1,
        // bill 1002 runs with workflow, and on-business bill 2001 runs without it.
        Apps.load(MATERIALS.replace("}],'bos", "},{'id':62,'iscurrentversion':'1','datastatus':'1','enable':'1','assapply':',B,C,',"
                + "'ismustupload':'0'}],'bos") + "'soefam_certificate':[{'id':7002,'stockstatus':'B','managestatus':'A'},"
                + "{'id':7003,'stockstatus':'B','managestatus':'B'}],'soefam_certlentoutreg':[{'id':2,'faid':1002,'certificate':7002,"
                + "'registerstate':'0'},{'id':3,'faid':2001,'certificate':7003,'registerstate':'0'}],"
                + "'soefam_certreturnreg':[{'id':4,'faid':1002,'certificate':7002,'registerstate':'2'}],"
                + "'soefam_faapplication':[{'id':9,'org':900,'certrecmethod':'2','businesstype':'1'},{'id':1002,'billstatus':'C',"
                + "'isexistsworkflow':true,'filpermanage':3001},{'id':2001,'billstatus':'C','isexistsworkflow':false,"
                + "'vispersonentity':[{'visfilpermanage':3001}]}]");
        FormDouble mobile = Apps.view("soefam_proutbapply", 9);
        CardEntry cards = mobile.addControl(new CardEntry("famaterialentity"));
        // The mobile form uses a card entry, and visibility is set per card row instead of on a
        // flex. Row 1's attachment control is hidden, while row 0's is never set and stays null.
        FAApplicationService.faMaterialAssignmentMob(mobile, "B");
        new ForApplyFormService().setFaMaterialVis(mobile);
        assertEquals("false null false", cards.getChildVisible(0, "cardentrylineflex") + " " + cards.getChildVisible(0, "famaterialatt")
                + " " + cards.getChildVisible(1, "famaterialatt"));
        // The desktop material flex is not touched on this mobile path.
        assertNull(mobile.getVisible("famaterialentityflex"));
        // The download text of each row is filled with the template attachment's name.
        FAApplicationService.faMaterialDownload(mobile);
        assertEquals("form.docx", mobile.getModel().getValue("materialdownload", 0));
        new ForApplyFormService().setBusFieldVisData(mobile);
        // With business type 1 the id-number flex shows while borrow and post-delivery stay
        // hidden, the reverse of the business-type-0 case above.
        assertEquals("false true false", shown(mobile, "borrowflex", "idnoflex", "posdelflex"));
        FormDouble optional = Apps.view("soefam_proutbapply", 9);
        // Type C matches only template 62, whose upload is optional, and the mobile material flex
        // is hidden.
        FAApplicationService.faMaterialAssignmentMob(optional, "C");
        assertEquals("false", shown(optional, "famaterialentityflex"));

        FormDouble flow = Apps.view("soefam_proutbapply", 1002);
        // Bill 1002 runs with workflow, so the approval tab and flow-chart button show while the
        // insight tab and the submit-effect button stay hidden.
        FAApplicationService.setTabVisible(flow);
        assertEquals("true false false true", shown(flow, "approvaltab", "insighttab", "bar_submiteffect", "bar_viewflowchart"));
        FormDouble onBus = Apps.view("soefam_onbusabroad", 2001);
        // On-business bill 2001 without workflow shows its insight tab and opens
        // soefam_onbusinslayout in VIEW status with the bill id.
        FAApplicationService.setOnBusTabVisible(onBus);
        assertEquals("true soefam_onbusinslayout 2001 VIEW", shown(onBus, "insighttab") + " " + onBus.getShownForms().get(0).getFormId()
                + " " + onBus.getShownForms().get(0).getCustomParam("id") + " " + onBus.getShownForms().get(0).getStatus());
    }
}
