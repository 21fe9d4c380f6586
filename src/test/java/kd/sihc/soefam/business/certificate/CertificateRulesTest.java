/*
 * Exercises the certificate jobs through fixture tables. Each test first loads its own rows with
 * TestData.load, or runs an import message with TestData.launch. It then calls an application,
 * domain, task or form service, and reads the rows back through TestData and the Certs helpers to
 * check status codes, registration states, messages and opened forms. The import tests build their
 * messages from the shared INIT prefix and read the consumer's results from the Journal.
 */
package kd.sihc.soefam.business.certificate;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.sihc.soefam.business.TestData;
import kd.sihc.soefam.business.application.external.PrintTemplateExternalService;
import kd.sihc.soefam.business.domain.certificate.CertificateForRegDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateInRegDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateLendDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateMgDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateNotInRegDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateRepRegDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateReturnDomainService;
import kd.sihc.soefam.business.domain.license.LicenseService;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.formservice.print.PrintPageDataService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.business.task.CertificateTask;
import org.junit.jupiter.api.Test;
import standin.FormDouble;
import standin.Journal;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static kd.sihc.soefam.business.certificate.Certs.app;
import static kd.sihc.soefam.business.certificate.Certs.cert;
import static kd.sihc.soefam.business.certificate.Certs.certOfType;
import static kd.sihc.soefam.business.certificate.Certs.certs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the certificate jobs rest on: stock and manage status transitions, lend-out and return registration
 * states, the import's validation messages, the licence gate and the page helpers.
 */
class CertificateRulesTest {

    /**
     * An unclosed message prefix: it opens the 'run' object and its 'body', naming the consumer,
     * batch 7 and the soefam_certificate entity. Each import test appends an 'action' (plus a
     * 'data' array when validating) and three closing braces for body, run and the outer object.
     * Batch 7 matters: the certificate rows in the status test carry initbatch 7.
     */
    private static final String INIT = "'run':{'consumer':'kd.sihc.soefam.business.message.consumer.InitFilPerDataConsumer',"
            + "'messageId':'m','body':{'service':'kd.sihc.soefam.business.domain.init.FilPerCertInitDataService',"
            + "'batchNumber':7,'entity':'soefam_certificate',";

    @Test
    void stockStatusFollowsFilingOperations() {
        // Certificate 1 starts in stock 'A' with org 30. Certificate 2 is already 'D' with org 31
        // and no certinfo. Both belong to person 50, under types 10 and 11.
        TestData.load("{" + Certs.FILING + ",'soefam_certificate':["
                + "{'id':1,'concerttype':10,'person':50,'manageorg':30,'stockstatus':'A','certinfo':5,'enable':'1'},"
                + "{'id':2,'concerttype':11,'person':50,'manageorg':31,'stockstatus':'D','enable':'1'}]}");
        // Disabling puts both certificates in 'D'. Certificate 2 was 'D' already, and certificate
        // 1's manage status reads empty.
        app().initCertificate("disable", TestData.rows("soefam_filperlist"));
        assertEquals("D", cert(1).getString("stockstatus"));
        assertEquals("", cert(1).getString("managestatus"));
        assertEquals("D", cert(2).getString("stockstatus"));
        // Enabling brings both back to 'A' and links certificate 2 to filing record 40. The row
        // count staying at 2 shows existing certificates are reused, not added.
        app().initCertificate("enable", TestData.rows("soefam_filperlist"));
        assertEquals("A", cert(1).getString("stockstatus"));
        assertEquals("A", cert(2).getString("stockstatus"));
        assertEquals(40L, cert(2).getLong("filperson"));
        assertEquals(2, TestData.rows("soefam_certificate").length);
    }

    @Test
    void saveGivesEachCertificateTheManageOrgOfItsOwnType() {
        TestData.load("{" + Certs.FILING + "}");
        app().initCertificate("audit", TestData.rows("soefam_filperlist"));
        // Changing the filing's primanageorg to 32 before saving reaches only type 11, while type
        // 10 keeps org 30. So the save sets the org per type instead of copying one value to every
        // certificate.
        Certs.set("soefam_filperlist", 40, "primanageorg", 32L);
        app().initCertificate("save", TestData.rows("soefam_filperlist"));
        assertEquals(30L, certOfType(10).getLong("manageorg"));
        assertEquals(32L, certOfType(11).getLong("manageorg"));
    }

    @Test
    void publicTypeWithoutOnBusinessManageOrgKeepsOneCertificate() {
        // The only change from the fixture is controlclass '1' instead of '0'. The replace depends
        // on FILING holding that exact text.
        TestData.load("{" + Certs.FILING.replace("'controlclass':'0'", "'controlclass':'1'") + "}");
        app().initCertificate("audit", TestData.rows("soefam_filperlist"));
        // A second audit must not add rows: the count stays at one certificate per type.
        app().initCertificate("audit", TestData.rows("soefam_filperlist"));
        assertEquals(2, TestData.rows("soefam_certificate").length);
        // Under control class '1', type 10 is left without a manage org, which reads as 0.
        assertEquals(0L, certOfType(10).getLong("manageorg"));
        // Unauditing removes every certificate the audits made.
        app().initCertificate("unaudit", TestData.rows("soefam_filperlist"));
        assertEquals(0, TestData.rows("soefam_certificate").length);
    }

    @Test
    void manageStatusFollowsRegistrationKeys() {
        // Certificate 1 has a lend-out registration in state '0' for application 80. Certificate
        // 2's registration for application 81 has a blank state.
        TestData.load("{'soefam_certificate':[{'id':1,'stockstatus':'B','managestatus':'A'},"
                + "{'id':2,'stockstatus':'B','managestatus':'C'}],"
                + "'soefam_certlentoutreg':[{'id':3,'certificate':1,'faid':80,'registerstate':'0'},"
                + "{'id':4,'certificate':2,'faid':81,'registerstate':' '}]}");
        // A lend-out registration moves certificate 1 from 'A' to 'C'.
        app().initCertificateManageStatus("lentout_reg", certs(1));
        assertEquals("C", cert(1).getString("managestatus"));
        // One return call gives different results: certificate 1, whose registration is still '0',
        // becomes 'B', while certificate 2 becomes 'A'. No task rows are written along the way.
        app().initCertificateManageStatus("return_reg", certs(1, 2));
        assertEquals("B", cert(1).getString("managestatus"));
        assertEquals("A", cert(2).getString("managestatus"));
        assertEquals(0, TestData.rows("task_task").length);
        app().initCertificateManageStatus("over_reg", certs(2));
        assertEquals("A", cert(2).getString("managestatus"));

        // Certificate 2 is put back to 'C' first, so the replace check can show the status is left
        // alone.
        Certs.set("soefam_certificate", 2, "managestatus", "C");
        DynamicObject[] replaced = certs(2);
        replaced[0].set("storageplace", "Cabinet 2");
        // Replacing saves the storage place edited on the passed row but keeps manage status 'C'.
        app().initCertificateManageStatus("replace_reg", replaced);
        assertEquals("C", cert(2).getString("managestatus"));
        assertEquals("Cabinet 2", cert(2).getString("storageplace"));

        DynamicObject fa = new DynamicObject("soefam_faapplication");
        fa.set("id", 81L);
        // The application id 81 matches certificate 2's registration, so that certificate is
        // marked 'C' and records 81 as its recent application.
        app().initCertificateManageStatus("fa_apply", fa);
        assertEquals("C", cert(2).getString("managestatus"));
        assertEquals(81L, cert(2).getLong("recentfaid"));

        // An unknown key clears the manage status and leaves stock status 'B' untouched.
        app().initCertificateManageStatus("other", certs(1));
        assertEquals("", cert(1).getString("managestatus"));
        assertEquals("B", cert(1).getString("stockstatus"));
    }

    @Test
    void certificateInfoIsEffectiveUntilItsValidUntilDay() {
        TestData.load("{'soefam_certificate':[{'id':1},{'id':2}]}");
        // Each call adds certinfo rows. The one valid until 2020-01-01 is past and stored as
        // effectivestatus '0', and the 2099 one as '1'.
        app().initCertinfo("in_reg", new DynamicObject[]{info(1, "2020-01-01"), info(2, "2099-01-01")});
        // The replacement adds a third row for certificate 2 rather than overwriting, so the rows
        // read in the order written.
        app().initCertinfo("replace_reg", new DynamicObject[]{info(2, "2099-02-01")});
        DynamicObject[] infos = TestData.rows("soefam_certinfo");
        assertEquals(3, infos.length);
        assertEquals(Arrays.asList("0", "1", "1"), Arrays.asList(infos[0].getString("effectivestatus"),
                infos[1].getString("effectivestatus"), infos[2].getString("effectivestatus")));
        // The expired info still has enable '1', so effectivestatus and enable are kept apart.
        assertEquals("1", infos[0].getString("enable"));

        // the nightly task keeps an info valid until today effective
        TestData.load("{'soefam_certinfo':[{'id':1,'enable':'1','effectivestatus':'1','pervaldate':'" + LocalDate.now().minusDays(1)
                + "'},{'id':2,'enable':'1','effectivestatus':'1','pervaldate':'" + LocalDate.now() + "'},"
                + "{'id':3,'enable':'1','effectivestatus':'1','pervaldate':'" + LocalDate.now().plusYears(1) + "'}]}");
        // The task runs with a null context and an empty parameter map. The day boundary is
        // inclusive: yesterday's date turns '0', while today's stays '1'.
        new CertificateTask().execute(null, Collections.emptyMap());
        infos = TestData.rows("soefam_certinfo");
        assertEquals(Arrays.asList("0", "1", "1"), Arrays.asList(infos[0].getString("effectivestatus"),
                infos[1].getString("effectivestatus"), infos[2].getString("effectivestatus")));
    }

    /**
     * Builds an unsaved certinfo row holding only the certificate id and the valid-until date as
     * ISO text. initCertinfo supplies effectivestatus and enable.
     */
    private static DynamicObject info(long certificateId, String validUntil) {
        DynamicObject info = new DynamicObject("soefam_certinfo");
        info.set("certificate", certificateId);
        info.set("pervaldate", validUntil);
        return info;
    }

    @Test
    void terminationGivesBackOnlyCertificatesToBeLent() {
        // Both certificates have an open ('0') registration for application 80. Certificate 2 also
        // has an older one for application 70 in state '1'.
        TestData.load("{'soefam_certificate':[{'id':1,'managestatus':'B'},{'id':2,'managestatus':'C'}],'soefam_certlentoutreg':["
                + "{'id':3,'certificate':1,'faid':80,'registerstate':'0'},{'id':4,'certificate':2,'faid':80,'registerstate':'0'},"
                + "{'id':5,'certificate':2,'faid':70,'registerstate':'1'}]}");
        DynamicObject fa = new DynamicObject("soefam_faapplication");
        fa.set("id", 80L);
        // Ending application 80 moves both of its open registrations from '0' to '2', whatever the
        // certificate's status. Only certificate 1, in 'B', is returned to 'A', while certificate
        // 2 stays 'C'. The four values are joined so one assertion shows them all on failure.
        app().initCertificateManageStatus("fa_over", fa);
        assertEquals("A C 2 2", cert(1).getString("managestatus") + " " + cert(2).getString("managestatus") + " "
                + TestData.row("soefam_certlentoutreg", 3).getString("registerstate") + " "
                + TestData.row("soefam_certlentoutreg", 4).getString("registerstate"));
    }

    @Test
    void lendOutRegistrationStates() {
        TestData.load("{'soefam_certificate':[{'id':1,'person':50}],'soefam_certlentoutreg':["
                + "{'id':2,'certificate':1,'faid':80,'registerstate':'0','modifytime':'2024-01-01'},"
                + "{'id':3,'certificate':1,'faid':81,'registerstate':'0','modifytime':'2024-02-01'},"
                + "{'id':4,'certificate':1,'faid':70,'registerstate':'2','latestrecord':'1'}]}");
        CertificateLendDomainService lend = new CertificateLendDomainService();
        // Only registrations in state '0' count here, so row 4 (state '2') is left out and two
        // application ids remain.
        assertEquals(2, lend.getFaidsByCertId(1L).length);
        // Of the two open registrations, the one modified on 2024-02-01 wins, mapping certificate
        // 1 to application 81.
        assertEquals(Collections.singletonMap(1L, 81L), lend.getnewFaidsByCertId(Collections.singletonList(1L)));

        List<DynamicObject> out = new ArrayList<>();
        // Closing application 80 for certificate 1 from the page's entry rows gives one result
        // object in out.
        lend.updateCertoverreg(Certs.registrationPage(1).getModel().getEntryEntity("entryentity"), out,
                Collections.singletonList(1L), Collections.singletonList(80L));
        // Row 2 becomes state '2' and takes over the latestrecord flag from row 4, so one row per
        // certificate stays marked.
        assertEquals("2", TestData.row("soefam_certlentoutreg", 2).getString("registerstate"));
        assertTrue(TestData.row("soefam_certlentoutreg", 2).getBoolean("latestrecord"));
        assertFalse(TestData.row("soefam_certlentoutreg", 4).getBoolean("latestrecord"));
        // Row 3 belongs to application 81 and is untouched, and closing a lend-out writes no
        // return registrations.
        assertEquals("0", TestData.row("soefam_certlentoutreg", 3).getString("registerstate"));
        assertEquals(0, TestData.rows("soefam_certreturnreg").length);
        assertEquals(1, out.size());
    }

    @Test
    void returnRegistrationStates() {
        TestData.load("{'soefam_certreturnreg':["
                + "{'id':2,'certificate':1,'faid':80,'registerstate':'0','modifytime':'2024-01-01'},"
                + "{'id':3,'certificate':1,'faid':81,'registerstate':'0','modifytime':'2024-02-01'},"
                + "{'id':4,'certificate':1,'faid':70,'registerstate':'1'}]}");
        CertificateReturnDomainService back = new CertificateReturnDomainService();
        // Return registrations use '1' for a closed row, so row 4 is left out of the two open
        // application ids.
        assertEquals(2, back.getFaidsByCertId(1L).length);
        // Unlike the lend-out variant, this map holds the whole registration row. The newer
        // modification date picks application 81.
        Map<Long, DynamicObject> open = back.getnewFaidsByCertId(Collections.singletonList(1L));
        assertEquals(81L, open.get(1L).getLong("faid"));
    }

    @Test
    void licenceGateChecksOnlyEffectiveCadres() {
        // Person 50's cadre file has businessstatus '1' and person 51's has '0'; the test name
        // ties the gate to that status.
        TestData.load("{'soefam_certificate':[{'id':1,'person':50},{'id':2,'person':51}],"
                + "'soebs_cadrefile':[{'id':7,'person':50,'businessstatus':'1'},{'id':8,'person':51,'businessstatus':'0'}]}");
        FormDouble lendPage = Certs.registrationPage(2);
        BeforeClickEvent lend = Certs.click(lendPage);
        // The lend check passes: the click is not cancelled and nothing is shown.
        new CertificateLendDomainService().checkEffectLicense(lendPage, lend);
        assertFalse(lend.isCancel());
        assertTrue(lendPage.getNotifications().isEmpty());

        FormDouble returnPage = Certs.registrationPage(2, 1);
        BeforeClickEvent giveBack = Certs.click(returnPage);
        // The return check on a page built from a different selection cancels the click and posts
        // exactly one error.
        new CertificateReturnDomainService().checkEffectLicense(returnPage, giveBack);
        assertTrue(giveBack.isCancel());
        assertEquals(1, returnPage.getNotifications("error").size());

        LicenseService licence = ServiceFactory.getService(LicenseService.class);
        // Under this fixture the licence count check fails. isOverLicenseNum agrees and shows one
        // error on the list page.
        assertFalse(licence.checkLicenseNum("soefam_certificate").getSuccess());
        FormDouble list = new FormDouble("soefam_certificate");
        assertTrue(licence.isOverLicenseNum(list, "soefam_certificate"));
        assertEquals(1, list.getNotifications("error").size());
    }

    @Test
    void importValidationMessages() throws Exception {
        TestData.launch("{'tables':{'hrpi_person':[{'id':50,'number':'E001','name':'Zhang'},{'id':51,'number':'E002','name':'Li'}],"
                + "'hrpi_empposorgrel':[{'id':70,'businessstatus':'1','datastatus':'1'},{'id':71,'businessstatus':'0','datastatus':'1'}],"
                + "'soefam_filpermanage':[{'id':40,'person':50,'effstatus':'1','empposorgrel':70},"
                + "{'id':41,'person':51,'effstatus':'1','empposorgrel':71}],"
                + "'soefam_concerttype':[{'id':12,'name':'护照','enable':'1'},{'id':13,'name':'签证','enable':'0'}],"
                + "'soefam_certificate':[{'id':90,'filperson':40,'person':50,'concerttype':12,'certinfo':95}],"
                + "'soefam_certinfo':[{'id':95,'certificate':90,'certnumber':'E9','effectivestatus':'1'}]},"
                + INIT + "'action':'validate','data':["
                + "{'id':1,'personnumber':'E001','personname':'Zhang','concerttype':'护照','certnumber':'E9','storagedate':'2024-01-01'},"
                + "{'id':2,'personnumber':'E002','personname':'Li','concerttype':'签证','signdate':'2031-01-01',"
                + "'pervaldate':'2030-01-01','storagedate':'2999-01-01'},"
                + "{'id':3,'personnumber':'E001','personname':'Li','concerttype':'签证','storagedate':'2024-01-01'}]}}}");
        // The consumer writes a map keyed by import row id. Each value holds success and message,
        // and the message joins every failed check in a fixed order.
        Map<?, ?> results = (Map<?, ?>) Journal.values("initResult").get(0);
        // Row 1 reuses number E9, which certinfo 95 of certificate 90 already holds under type 12,
        // and that certinfo is effective. Both checks report.
        assertEquals("“护照”存在相同证照号码“E9”。存在生效中的“护照”。", message(results, 1L));
        // Row 2 fails four checks in this order: sign date 2031 after valid-until 2030, type 13
        // disabled, person 51's only employment record in businessstatus '0', and storage date
        // 2999 in the future.
        assertEquals("签发日期应早于有效期至日期。管控证照类型“签证”不可用。人员无生效中的任职经历。入库日期应早于或等于当前日期。",
                message(results, 2L));
        // Row 3 pairs number E001 with the name the person table gives to E002, and also names the
        // disabled type 13. Only two messages come back.
        assertEquals("无已生效的备案人员。管控证照类型“签证”不可用。", message(results, 3L));
    }

    /**
     * Fails the test unless the row was reported unsuccessful, then returns its message. The long
     * id is boxed to Long, so the consumer's keys must be Long for the lookup to find them.
     */
    private static Object message(Map<?, ?> results, long id) {
        Map<?, ?> row = (Map<?, ?>) results.get(id);
        assertEquals(Boolean.FALSE, row.get("success"));
        return row.get("message");
    }

    @Test
    void importStatusChangesAndRollback() throws Exception {
        // The tables text ends in a comma so INIT can follow. Certificate 90 carries batch 7 and
        // an import source, and certificate 91 adds a second type for the same person.
        String tables = "{'tables':{'soefam_concerttype':[{'id':12,'controlclassify':'1','enable':'1'},"
                + "{'id':13,'controlclassify':'1','enable':'1'}],"
                + "'soefam_filpermanage':[{'id':40,'person':50,'org':60,'primanageorg':31,'initdatasource':'0','initbatch':3}],"
                + "'soefam_certificate':[{'id':90,'filperson':40,'person':50,'concerttype':12,'manageorg':31,"
                + "'stockstatus':'B','certinfo':95,'enable':'1','initbatch':7,'initdatasource':'1','initstatus':'0'},"
                + "{'id':91,'filperson':40,'person':50,'concerttype':13,'manageorg':31,'stockstatus':'B','enable':'1','initbatch':7}],"
                + "'soefam_certinfo':[{'id':95,'certificate':90,'initbatch':7,'initstatus':'0'}],"
                + "'soefam_certinreg':[{'id':96,'certificate':90,'certinfo':95}]},";
        // Validation marks both the imported certinfo and its certificate with initstatus '1'.
        TestData.launch(tables + INIT + "'action':'changeValidatedStatus'}}}");
        assertEquals("1", TestData.row("soefam_certinfo", 95).getString("initstatus"));
        assertEquals("1", cert(90).getString("initstatus"));
        // Success moves the certinfo on to initstatus '2'.
        TestData.launch(tables + INIT + "'action':'changeSuccessStatus'}}}");
        assertEquals("2", TestData.row("soefam_certinfo", 95).getString("initstatus"));

        TestData.launch(tables + INIT + "'action':'rollback'}}}");
        // a person who imported two types gets one certificate of each again
        assertEquals(2, TestData.rows("soefam_certificate").length);
        // Rollback deletes the imported certinfo and its in-storage registration.
        assertEquals(0, TestData.rows("soefam_certinfo").length);
        assertEquals(0, TestData.rows("soefam_certinreg").length);
        // The rebuilt type 12 certificate takes initbatch 3 and initdatasource '0' from filing
        // record 40, not batch 7 and source '1' from the import, and starts in stock 'A'.
        DynamicObject again = certOfType(12);
        assertEquals("A", again.getString("stockstatus"));
        assertEquals(3L, again.getLong("initbatch"));
        assertEquals("0", again.getString("initdatasource"));
    }

    @Test
    void registrationPageHelpers() {
        TestData.load("{'soefam_certificate':[{'id':101,'nostorereason':'x'}],'soefam_certnotinreg':["
                + "{'id':1,'certificate':101,'latestrecord':'1'},{'id':2,'certificate':101,'latestrecord':'0'}]}");
        // Record 1 is the latest not-in-storage record, so its reason also lands on certificate
        // 101. Record 2 is not latest, so only its own row changes.
        CertificateNotInRegDomainService.init().updateNotInReg(1L, "lost", "r1");
        CertificateNotInRegDomainService.init().updateNotInReg(2L, "old", "r2");
        assertEquals("lost", cert(101).getString("nostorereason"));
        assertEquals("old", TestData.row("soefam_certnotinreg", 2).getString("nostorereason"));

        FormDouble page = Certs.registrationPage(101);
        page.getModel().setValue("newcertnumber", "N1", 0);
        // Opens the certificate card with the number typed in the first entry row, the certificate
        // id, and a close callback the page uses to react.
        CertificateRepRegDomainService.init().showCertificateInfo(page, null);
        FormShowParameter shown = page.getShownForms().get(0);
        assertEquals("soefam_certificateser", shown.getFormId());
        assertEquals("N1", shown.getCustomParam("certnumber"));
        assertEquals(101L, shown.getCustomParam("id"));
        assertEquals("CLOSE_CERTIFICATESER_PAGE", shown.getCloseCallBack().getActionId());

        FormDouble card = new FormDouble("soefam_certificateser");
        card.setParentView(page);
        page.getModel().setValue("jsonstr", "{\"k1\":1,\"k2\":2}");
        // The test holds the page's hideloading lock before removing keys.
        DLock held = DLock.create(page.getPageId() + "/hideloading");
        assertTrue(held.tryLock());
        CertificateForRegDomainService cards = new CertificateForRegDomainService();
        // With that lock held, the first removal leaves both keys, and the second removes k1. The
        // card's actions go to the parent page once.
        cards.remove(card, "k1");
        assertEquals(2, JSON.parseObject(cards.getJsonStr(card)).size());
        cards.remove(card, "k1");
        assertEquals(Collections.singleton("k2"), JSON.parseObject(cards.getJsonStr(card)).keySet());
        assertEquals(Collections.singletonList(page), card.getFormActionsSent());

        QFilter filter = new QFilter("stockstatus", "=", "B");
        // The picker uses the no-selection list form over the batch bill with multi-select on, and
        // passes the given filter through unchanged.
        ListShowParameter pick = new CertificateserFormService().getCertificateListShowParameter(
                new CloseCallBack(null, "pick"), "Pick", filter);
        assertEquals("soefam_listf7_noselected", pick.getFormId());
        assertEquals("soefam_certificate_batch", pick.getBillFormId());
        assertTrue(pick.isMultiSelect());
        assertEquals(filter, pick.getListFilterParameter().getFilter());
    }

    @Test
    void latestInStorageDataIsKeyedByCertificate() {
        TestData.load("{'soefam_certificate':[{'id':1},{'id':2}],'soefam_certinreg':["
                + "{'id':11,'certificate':1,'storagedate':'2024-01-01','latestrecord':'0'},"
                + "{'id':12,'certificate':1,'storagedate':'2024-02-02','latestrecord':'1'},"
                + "{'id':21,'certificate':2,'storagedate':'2024-03-03','latestrecord':'0'},"
                + "{'id':22,'certificate':2,'storagedate':'2024-04-04','latestrecord':'1'}]}");
        // Rows 12 and 22 are both flagged latest and carry the later dates, so either rule gives
        // the same pick. The result maps each certificate id to one row.
        Map<Long, DynamicObject> latest = CertificateInRegDomainService.init().getEffectiveData(certs(1, 2));
        assertEquals("2 12 22", latest.size() + " " + latest.get(1L).getLong("id") + " " + latest.get(2L).getLong("id"));
    }

    @Test
    void ledgerPageHelpers() {
        TestData.load("{'hrpi_person':[{'id':50,'name':'Zhang'}],'soefam_recpersontype':[{'id':3,'name':'特殊身份备案'}],"
                + "'soefam_filperlist':[{'id':40,'person':50,'recpersontype':3}],"
                + "'soefam_concerttype':[{'id':10,'name':'护照'}],'soefam_certinfo':[{'id':5,'certnumber':'E1'}],"
                + "'soefam_faapplication':[{'id':80,'applyformtype':'B'}],"
                + "'soefam_certificate':[{'id':1,'certinfo':5,'recentfaid':80},{'id':2,'filperson':40,'concerttype':10}]}");
        CertificateMgDomainService ledger = CertificateMgDomainService.init();
        OperationResult result = new OperationResult();
        result.getAllErrorOrValidateInfo().addAll(Arrays.asList(new OperateInfo(1L, "m"), new OperateInfo(2L, "m")));
        // Certificate 1's message is prefixed with its certinfo number. Certificate 2 has no
        // certinfo, so its prefix is the person's name and type name joined by a hyphen.
        ledger.updateOperationResult(result, new Object[]{1L, 2L});
        assertEquals("E1: m", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("Zhang-护照: m", result.getAllErrorOrValidateInfo().get(1).getMessage());

        FormDouble list = new FormDouble("soefam_certificate");
        list.setSelectedRows(1L);
        // The selected certificate's recent application 80 has form type 'B', which opens
        // soefam_proutbapply.
        ledger.showForeignApplicationForm(list);
        assertEquals("soefam_proutbapply", list.getShownForms().get(0).getFormId());
        // buildParameter shows the form with the id list and a refresh callback, as the second
        // shown form.
        ledger.buildParameter(new FormShowParameter(), "soefam_certoutreg", list, null, Arrays.asList(1L, 2L));
        assertEquals(Arrays.asList(1L, 2L), list.getShownForms().get(1).getCustomParam("idList"));
        assertEquals("CALLBACK_REFRESH", list.getShownForms().get(1).getCloseCallBack().getActionId());

        FormDouble form = new FormDouble("soefam_certificate", cert(2));
        // Certificate 2's filing uses person type 3, so the special-filing panel shows and the
        // cadre panel hides.
        ledger.modifyRecPersonType(cert(2), form);
        assertTrue(form.getVisible("specialfiling"));
        assertFalse(form.getVisible("cadrefiling"));
        form.getModel().setValue("pervaldatereg", "2020-01-01");
        // A past valid-until date sets effectivestatus '0', and clearing the date clears it.
        ledger.OCRIdentify(new PropertyChangedArgs("pervaldatereg", null, "2020-01-01"), form);
        assertEquals("0", form.getModel().getValue("effectivestatus"));
        form.getModel().setValue("pervaldatereg", null);
        ledger.OCRIdentify(new PropertyChangedArgs("pervaldatereg", "2020-01-01", null), form);
        assertEquals("", form.getModel().getValue("effectivestatus"));
    }

    @Test
    void printBlanksNodesAfterAStopAndServesTemplates() {
        TestData.load("{'wf_approvalrecord':[{'id':1,'businesskey':'77','group':'g','bizidentifykey':'a1',"
                + "'handlestate':'terminate','activityname':'Dept','message':'No','assignee':'Li','time':'2024-01-02 10:00:00'},"
                + "{'id':2,'businesskey':'77','group':'g','bizidentifykey':'a3','handlestate':'approved','activityname':'Boss'}],"
                + "'bos_printtemplate':[{'id':5,'formid':'soefam_proutbapply','isdefault':'0'},"
                + "{'id':6,'formid':'soefam_proutbapply','isdefault':'1'}],"
                + "'hrpi_percre':[{'id':9,'person':50,'number':'ID1'}]}");
        // Node slots follow the bizidentifykey suffix. a1's terminate opinion fills slot 1, slot 2
        // has no record and reads empty, and a3 fills slot 3.
        DataRowSet rows = new PrintPageDataService().getDataRowSet(77L);
        assertEquals("No", rows.get("appropinions1").getValue());
        assertEquals("", rows.get("nodename2").getValue());
        assertEquals("Boss", rows.get("nodename3").getValue());

        // The default template is the one flagged '1' (id 6), the first is id 5, and a form with
        // no templates gives null.
        assertEquals(6L, PrintTemplateExternalService.defaultPrintTemplate("soefam_proutbapply").get("id"));
        assertEquals(5L, PrintTemplateExternalService.getFirstPrintTemplate("soefam_proutbapply").get("id"));
        assertEquals(2, PrintTemplateExternalService.getNumberOfTemplate("soefam_proutbapply"));
        assertNull(PrintTemplateExternalService.defaultPrintTemplate("soefam_notgacapply"));
        // The download URL carries the task id and first attachment id that the print call logged,
        // with a pdf export.
        String url = PrintTemplateExternalService.getDownloadUrl("6", Collections.singletonList(80L));
        Map<?, ?> print = (Map<?, ?>) Journal.values("print").get(0);
        assertTrue(url.endsWith("/api/print/download.do?taskId=" + print.get("taskId") + "&attachId="
                + ((Map<?, ?>) ((List<?>) print.get("tasks")).get(0)).get("attachId")));
        assertEquals("pdf", print.get("expType"));
        // Contact rows come back keyed by person id as a Long, though the id was passed as text.
        Map<Long, List<Map<String, Object>>> ids = PrintTemplateExternalService.getTargetResult(
                PrintTemplateExternalService.getContactInfoMap(Collections.singletonList("50")), "hrpi_percre");
        assertEquals("ID1", ids.get(50L).get(0).get("number"));
    }
}
