/*
 * Exercises the certificate jobs by calling domain and application services directly, as form and
 * operation plug-ins would. The jobs cover creating certificates from filing persons, lending,
 * return, storage and shipment registrations, workbench counts, org follow-up, printing, licence
 * checks and numbering. Most cases seed the in-memory store with TestData.load and then read rows
 * back. Certs provides shared fixtures such as the FILING tables, the application service and
 * registration page doubles. Status codes follow the enums: stock A not stored, B stored, C to
 * ship out, D shipped out; manage A normal, B to lend, C to return.
 */
package kd.sihc.soefam.business.certificate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soefam.business.TestData;
import kd.sihc.soefam.business.application.external.inte.InternationService;
import kd.sihc.soefam.business.domain.certificate.CertificateInRegDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateLendDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateMgDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateOutRegDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateReturnDomainService;
import kd.sihc.soefam.business.formservice.CodeRuleService;
import kd.sihc.soefam.business.formservice.print.PrintPageDataService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.business.task.ConCertTypeAsyTask;
import org.junit.jupiter.api.Test;
import standin.FormDouble;
import standin.Journal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static kd.sihc.soefam.business.certificate.Certs.app;
import static kd.sihc.soefam.business.certificate.Certs.cert;
import static kd.sihc.soefam.business.certificate.Certs.certOfType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the certificates area, one scenario each, called as the platform or a form or operation
 * plug-in calls them.
 */
class CertificateJobsTest {

    @Test
    void filingPersonOperationsKeepCertificatesInStep() {
        TestData.load("{" + Certs.FILING + "}");
        // Auditing the filing list creates one certificate for each of types 10 and 11. Each
        // certificate takes its manage org and org from the fixture and starts as not stored.
        app().initCertificate("audit", TestData.rows("soefam_filperlist"));
        DynamicObject c0 = certOfType(10);
        DynamicObject c1 = certOfType(11);
        assertEquals(30L, c0.getLong("manageorg"));
        assertEquals(31L, c1.getLong("manageorg"));
        assertEquals("A", c0.getString("stockstatus"));
        assertEquals(60L, c1.getLong("org"));

        // Marks c1 as stored, so unaudit must treat it differently from c0, which was never
        // stored.
        Certs.set("soefam_certificate", c1.getLong("id"), "stockstatus", "B");
        // Unaudit deletes the never-stored certificate and moves the stored one to C, to ship out,
        // instead of deleting it.
        app().initCertificate("unaudit", TestData.rows("soefam_filperlist"));
        assertNull(certOfType(10));
        assertEquals("C", cert(c1.getLong("id")).getString("stockstatus"));

        // Re-auditing puts c1 back to B and recreates type 10 as A. The total of two shows that c1
        // is not duplicated.
        app().initCertificate("audit", TestData.rows("soefam_filperlist"));
        assertEquals("B", cert(c1.getLong("id")).getString("stockstatus"));
        assertEquals("A", certOfType(10).getString("stockstatus"));
        assertEquals(2, TestData.rows("soefam_certificate").length);
    }

    @Test
    void certificateTypeChangeRollsOutInTheBackground() throws Exception {
        // Enabling type 12 in the background creates a certificate only for filing person 40,
        // whose status is C. Person 41, with status A, is skipped, as the single changed
        // certificate row shows.
        Map<String, Object> out = TestData.launch("{'tables':{"
                + "'soefam_concerttype':[{'id':12,'controlclassify':'1','enable':'1'}],"
                + "'soefam_filperlist':[{'id':40,'person':50,'org':60,'primanageorg':31,'status':'C','effstatus':'1'},"
                + "{'id':41,'person':51,'org':60,'primanageorg':31,'status':'A','effstatus':'1'}]},"
                + "'run':{'task':'kd.sihc.soefam.business.task.ConCertTypeAsyTask',"
                + "'params':{'operationKey':'enable','conCertIds':[12]}}}");
        assertEquals(1, ((List<?>) ((Map<?, ?>) out.get("changed")).get("soefam_certificate")).size());
        DynamicObject made = certOfType(12);
        assertEquals(40L, made.getLong("filperson"));
        assertEquals(50L, made.getLong("person"));
        assertEquals("A", made.getString("stockstatus"));
        assertEquals(60L, made.getLong("org"));
        assertEquals(31L, made.getLong("manageorg"));

        // Disabling goes through dispatchRuleTask, which records one dispatch in the journal and
        // removes the type-12 certificate.
        new ConCertTypeAsyTask().dispatchRuleTask("disable", Collections.singletonList(12L));
        assertEquals(1, Journal.values("dispatch").size());
        assertNull(certOfType(12));
    }

    @Test
    void registrationsMoveStockAndManageStatus() {
        TestData.load("{'soefam_certificate':[{'id':1,'stockstatus':'A','managestatus':'A','enable':'1'}],"
                + "'soefam_certlentoutreg':[{'id':2,'certificate':1,'faid':80,'registerstate':'0'}],"
                + "'soefam_certinfo':[{'id':3,'certificate':1,'certnumber':'E1','effectivestatus':'1'}]}");
        // The shared-service switch is read from a system property on each call. It is set only
        // around the in_reg call and cleared in finally, so other tests see it off.
        System.setProperty("soefam.openHrSsc", "true");
        try {
            app().initCertificateManageStatus("in_reg", Certs.certs(1));
        } finally {
            System.clearProperty("soefam.openHrSsc");
        }
        // With an open lend registration seeded, storing sets both statuses to B and creates one
        // shared task for certificate 1 bound to soefam_certlend_ssc.
        assertEquals("B", cert(1).getString("stockstatus"));
        assertEquals("B", cert(1).getString("managestatus"));
        DynamicObject[] tasks = TestData.rows("task_task");
        assertEquals(1, tasks.length);
        assertEquals(1L, tasks[0].getLong("billlongid"));
        assertEquals("soefam_certlend_ssc", tasks[0].getString("billtype.bindbill.number"));

        // Shipping out ends the open lend registration, setting state 2, the latest-record flag
        // and a fixed remark. It also moves stock to D and clears manage status to an empty
        // string.
        app().initCertificateManageStatus("out_reg", Certs.certs(1));
        DynamicObject reg = TestData.row("soefam_certlentoutreg", 2);
        assertEquals("2", reg.getString("registerstate"));
        assertTrue(reg.getBoolean("latestrecord"));
        assertEquals("基于证照出库终止借出", reg.getString("remark"));
        assertEquals("D", cert(1).getString("stockstatus"));
        assertEquals("", cert(1).getString("managestatus"));

        DynamicObject info = new DynamicObject("soefam_certinfo");
        info.set("certificate", 1L);
        info.set("certnumber", "E2");
        info.set("pervaldate", "2030-01-01");
        // A new info for certificate 1 replaces the existing one, so only E2 remains, with status
        // C.
        app().initCertinfo("in_reg", new DynamicObject[]{info});
        DynamicObject[] infos = TestData.rows("soefam_certinfo");
        assertEquals(1, infos.length);
        assertEquals("E2", infos[0].getString("certnumber"));
        assertEquals("C", infos[0].getString("status"));
    }

    @Test
    void auditedApplicationWaitsToLendTheCertificates() {
        // Certificate 1 (type 10) has no registration. Certificate 2 (type 11) already has a
        // blank-state lend registration for application 80.
        TestData.load("{" + Certs.FILING + ",'soefam_certificate':[{'id':1,'filperson':40,'concerttype':10,'enable':'1','managestatus':'A'},"
                + "{'id':2,'filperson':40,'concerttype':11,'enable':'1','managestatus':'A'}],"
                + "'soefam_certlentoutreg':[{'id':3,'certificate':2,'faid':80,'registerstate':' '}]}");
        DynamicObject fa = new DynamicObject("soefam_faapplication");
        fa.set("id", 80L);
        // Generating for application 80 with only type 10 leaves exactly one registration, and it
        // belongs to certificate 1, so certificate 2's blank registration does not survive.
        app().generateToLentOutReg(fa, new DynamicObject[]{TestData.row("soefam_concerttype", 10)},
                new DynamicObject[]{TestData.row("soefam_filperlist", 40)});
        DynamicObject[] regs = TestData.rows("soefam_certlentoutreg");
        assertEquals(1, regs.length);
        assertEquals(1L, regs[0].getLong("certificate"));

        // fa_apply sets the registration to state 0, stores application 80 as certificate 1's most
        // recent application and moves certificate 1 to B. Certificate 2 has no registration and
        // stays A.
        app().initCertificateManageStatus("fa_apply", fa);
        assertEquals("0", TestData.rows("soefam_certlentoutreg")[0].getString("registerstate"));
        assertEquals(80L, cert(1).getLong("recentfaid"));
        assertEquals("B", cert(1).getString("managestatus"));
        assertEquals("A", cert(2).getString("managestatus"));
    }

    @Test
    void lendRegistrationHandsTheCertificateOut() {
        // Certificate 1 is waiting to be lent and points to info 5. Registration 2 is open for
        // application 80, and registration 3 is an older finished registration that currently
        // holds the latest-record flag.
        TestData.load("{'soefam_certificate':[{'id':1,'person':50,'certinfo':5,'managestatus':'B'}],"
                + "'soefam_certlentoutreg':[{'id':2,'certificate':1,'faid':80,'registerstate':'0'},"
                + "{'id':3,'certificate':1,'faid':70,'registerstate':'1','latestrecord':'1'}]}");
        FormDouble view = Certs.registrationPage(1);
        view.getModel().setValue("lenddate", "2024-05-01", 0);
        view.getModel().setValue("remark", "r", 0);
        view.getModel().setValue("receiver", 9L, 0);
        List<DynamicObject> out = new ArrayList<>();
        // Receives the page's entry rows together with the certificate and application IDs, and
        // collects the certificates it updated into out.
        new CertificateLendDomainService().updateCertlentout(view.getModel().getEntryEntity("entryentity"), out,
                Collections.singletonList(1L), Collections.singletonList(80L));
        // Registration 2 becomes lent, takes the entered remark and receiver and becomes the
        // latest record, while registration 3 loses that flag. One open return registration is
        // created, carrying info 5 and application 80.
        DynamicObject lent = TestData.row("soefam_certlentoutreg", 2);
        assertEquals("1", lent.getString("registerstate"));
        assertTrue(lent.getBoolean("latestrecord"));
        assertEquals("r", lent.getString("remark"));
        assertEquals(9L, lent.getLong("receiver"));
        assertFalse(TestData.row("soefam_certlentoutreg", 3).getBoolean("latestrecord"));
        DynamicObject[] returns = TestData.rows("soefam_certreturnreg");
        assertEquals(1, returns.length);
        assertEquals(5L, returns[0].getLong("certinfo"));
        assertEquals(80L, returns[0].getLong("faid"));
        assertEquals("0", returns[0].getString("registerstate"));
        assertEquals(1, out.size());
        assertEquals(1L, out.get(0).getLong("id"));
    }

    @Test
    void returnRegistrationTakesTheCertificateBack() {
        // Mirrors the lending case: an open return registration for application 80 and an older
        // finished one that holds the latest-record flag.
        TestData.load("{'soefam_certificate':[{'id':1,'person':50,'managestatus':'C'}],"
                + "'soefam_certreturnreg':[{'id':2,'certificate':1,'faid':80,'registerstate':'0'},"
                + "{'id':3,'certificate':1,'faid':70,'registerstate':'1','latestrecord':'1'}]}");
        FormDouble view = Certs.registrationPage(1);
        view.getModel().setValue("returndate", "2024-06-01", 0);
        view.getModel().setValue("goabroad", "1", 0);
        List<DynamicObject> out = new ArrayList<>();
        new CertificateReturnDomainService().updateCertreturn(view.getModel().getEntryEntity("entryentity"), out,
                Collections.singletonList(1L), Collections.singletonList(80L));
        DynamicObject back = TestData.row("soefam_certreturnreg", 2);
        assertEquals("1", back.getString("registerstate"));
        assertTrue(back.getBoolean("latestrecord"));
        assertEquals("1", back.getString("goabroad"));
        assertFalse(TestData.row("soefam_certreturnreg", 3).getBoolean("latestrecord"));
        assertEquals(1, out.size());

        // Passing the returned certificates to return_reg puts manage status back to A, normal.
        app().initCertificateManageStatus("return_reg", out.toArray(new DynamicObject[0]));
        assertEquals("A", cert(1).getString("managestatus"));
    }

    @Test
    void registrationPagesListInFilingOrderAndUpdateRows() throws Exception {
        // Cadre files 7 and 8 have sort numbers 2 and 1. Certificate 101 belongs to filing person
        // 40, with file 7, and certificate 102 to person 41, with file 8.
        TestData.load("{'soebs_cadrefile':[{'id':7,'rulesortnum':2},{'id':8,'rulesortnum':1}],"
                + "'soefam_filperlist':[{'id':40,'cadrefile':7},{'id':41,'cadrefile':8}],"
                + "'soefam_certificate':[{'id':101,'filperson':40},{'id':102,'filperson':41},{'id':103,'filperson':41}],"
                + "'soefam_certoutreg':[{'id':900,'certificate':101}]}");
        FormDouble view = new FormDouble("soefam_certinreg");
        view.getFormShowParameter().setCustomParam("idList", "[101,102]");
        DynamicObject[] listed = CertificateInRegDomainService.init().getCertificateArray(view);
        // Only the IDs given in idList are loaded, and they are ordered by the cadre file's sort
        // number, so 102 (sort 1) comes before 101 (sort 2).
        assertEquals(Arrays.asList(102L, 101L), Arrays.asList(listed[0].getLong("id"), listed[1].getLong("id")));

        // Writes the out date and remark straight onto registration 900.
        CertificateOutRegDomainService.init().updateOutReg(900L, HRDateTimeUtils.parseDate("2024-07-01"), "sent");
        DynamicObject reg = TestData.row("soefam_certoutreg", 900);
        assertEquals("sent", reg.getString("remark"));
        assertEquals(HRDateTimeUtils.parseDate("2024-07-01"), reg.getDate("outdate"));
    }

    @Test
    void ledgerColumnsShowTheRegistrationDates() {
        TestData.load("{'soefam_certlentoutreg':[{'id':2,'certificate':1,'lenddate':'2024-05-01'},"
                + "{'id':3,'certificate':4,'lenddate':'2024-05-02'}]}");
        // Rows are keyed by certificate.id. Filtering on certificate 1 gives a single key, and the
        // row for certificate 4 is excluded.
        Map<Object, DynamicObject> byCert = CertificateMgDomainService.init().queryValidData("soefam_certlentoutreg",
                new QFilter("certificate", "in", Collections.singletonList(1L)), "certificate,lenddate", "certificate.id");
        assertEquals(Collections.singleton(1L), byCert.keySet());
        PackageDataEvent cell = new PackageDataEvent();
        // Formats certificate 1's lend date with the given pattern into the cell's display value.
        CertificateMgDomainService.init().setReceiveDateData(cell, 1L, byCert, new SimpleDateFormat("yyyy-MM-dd"));
        assertEquals("2024-05-01", cell.getFormatValue());
    }

    @Test
    void faceImageChangeEndsAtTheOcrLicenceCheck() {
        FormDouble view = new FormDouble("soefam_certificate");
        view.getModel().setValue("faceimage", "img/1.png");
        // With no OCR licence, recognition stops before filling the recognized fields and without
        // showing loading text or notifications.
        CertificateMgDomainService.init().OCRIdentify(new PropertyChangedArgs("faceimage", null, "img/1.png"), view);
        assertNull(view.getModel().getValue("certnumberreg"));
        assertNull(view.getModel().getValue("signdatereg"));
        assertTrue(view.getLoadingTexts().isEmpty());
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    void importStoresCertificatesAlreadyHeld() throws Exception {
        // Person E001 already holds certificate 90 of the imported type, with stock A. Importing a
        // row for the same person and type updates that certificate to stock B and manage A,
        // stores the storage place and batch 7, and attaches a new effective info E123. One
        // storage registration is created that points to that info.
        Map<String, Object> out = TestData.launch("{'tables':{"
                + "'hrpi_person':[{'id':50,'number':'E001','name':'Zhang'}],"
                + "'hrpi_empposorgrel':[{'id':70,'person':50,'businessstatus':'1','datastatus':'1'}],"
                + "'soefam_filpermanage':[{'id':40,'person':50,'org':60,'effstatus':'1','empposorgrel':70}],"
                + "'soefam_concerttype':[{'id':12,'name':'护照','enable':'1'}],"
                + "'soefam_certificate':[{'id':90,'filperson':40,'person':50,'concerttype':12,'org':60,'stockstatus':'A'}]},"
                + "'run':{'consumer':'kd.sihc.soefam.business.message.consumer.InitFilPerDataConsumer','messageId':'m1',"
                + "'body':{'service':'kd.sihc.soefam.business.domain.init.FilPerCertInitDataService','action':'save',"
                + "'batchNumber':7,'entity':'soefam_certificate','data':[{'id':1,'personnumber':'E001',"
                + "'personname':'Zhang','concerttype':'护照','certnumber':'E123','signdate':'2020-01-01',"
                + "'pervaldate':'2099-01-01','storagedate':'2024-01-01','storageplace':'Cabinet 1','onfilenum':1}]}}}");
        // Results for each imported row are recorded in the journal, keyed by the import row's ID,
        // 1.
        Map<?, ?> row = (Map<?, ?>) ((Map<?, ?>) Journal.values("initResult").get(0)).get(1L);
        assertEquals(Boolean.TRUE, row.get("success"));
        assertEquals("m1", Journal.values("ack").get(0));
        DynamicObject c = cert(90);
        assertEquals("B", c.getString("stockstatus"));
        assertEquals("A", c.getString("managestatus"));
        assertEquals("Cabinet 1", c.getString("storageplace"));
        assertEquals(7L, c.getLong("initbatch"));
        assertEquals("E123", c.getString("certinfo.certnumber"));
        assertEquals("1", c.getString("certinfo.effectivestatus"));
        DynamicObject[] inRegs = TestData.rows("soefam_certinreg");
        assertEquals(1, inRegs.length);
        assertEquals(c.getLong("certinfo"), inRegs[0].getLong("certinfo"));
        assertTrue(((Map<?, ?>) out.get("changed")).containsKey("soefam_certinreg"));
    }

    @Test
    void workbenchCountsHideUnfinishedImports() {
        TestData.load("{'soefam_certificate':[{'id':1,'stockstatus':'A','initdatasource':'0'},"
                + "{'id':2,'stockstatus':'A','initdatasource':'1','initstatus':'1'},"
                + "{'id':3,'stockstatus':'B','managestatus':'B'},{'id':4,'stockstatus':'C','managestatus':'C'}]}");
        CertificateQueryService query = ServiceFactory.getService(CertificateQueryService.class);
        // Only certificate 1 counts as not stored. Certificate 2 is also stock A but comes from an
        // import with initstatus 1, and it is left out.
        assertEquals(1, query.getCertificateDidNoCount());
        assertEquals(2, query.getCertificateReceiveCount());
        // The lend, return and ship-out counts each find one row: manage status B, manage status C
        // and stock status C. The ship-out list returns certificate 4.
        assertEquals(1, query.getCertificateLendCount());
        assertEquals(1, query.getCertificateReturnCount());
        assertEquals(1, query.getCertificateShipOutCount());
        assertEquals(4L, query.getCertificateShipOut()[0].getLong("id"));
    }

    @Test
    void orgChangeFollowsOntoCertificatesAndInfos() {
        TestData.load("{'soefam_certificate':[{'id':1,'person':50,'org':60,'enable':'1'},"
                + "{'id':2,'person':50,'org':60,'enable':'1'},{'id':3,'person':51,'org':60,'enable':'1'}],"
                + "'soefam_certinfo':[{'id':5,'certificate':1,'org':60,'pervaldate':'2099-01-01'}]}");
        DynamicObject filPerson = new DynamicObject("soefam_filperlist");
        filPerson.set("person", 50L);
        filPerson.set("org", 61L);
        // Person 50's two certificates and the info under certificate 1 move to org 61. Person
        // 51's certificate stays at 60.
        app().updateCertOrg(filPerson);
        assertEquals(61L, cert(1).getLong("org"));
        assertEquals(61L, cert(2).getLong("org"));
        assertEquals(60L, cert(3).getLong("org"));
        assertEquals(61L, TestData.row("soefam_certinfo", 5).getLong("org"));
    }

    @Test
    void printFillsTheApprovalSlots() {
        // Approval records for business key 77: an approved Dept step with an assignee text
        // containing '|' and a time, and a pending HR step.
        TestData.load("{'wf_approvalrecord':[{'id':1,'businesskey':'77','group':'g','bizidentifykey':'a1',"
                + "'handlestate':'approved','activityname':'Dept','message':'OK','assignee':'Li|x',"
                + "'time':'2024-01-02 10:00:00'},{'id':2,'businesskey':'77','group':'g','bizidentifykey':'a2',"
                + "'handlestate':'willApproval','activityname':'HR'}]}");
        // Slot 1 receives the node, the opinion, the assignee text before '|' and a Date. Slot 2
        // receives the pending node with an empty approver, and slot 3 has empty strings because
        // no record exists for it.
        DataRowSet rows = new PrintPageDataService().getDataRowSet(77L);
        assertEquals("Dept", rows.get("nodename1").getValue());
        assertEquals("OK", rows.get("appropinions1").getValue());
        assertEquals("Li", rows.get("apprperson1").getValue());
        assertTrue(rows.get("apprdate1").getValue() instanceof Date);
        assertEquals("HR", rows.get("nodename2").getValue());
        assertEquals("", rows.get("apprperson2").getValue());
        assertEquals("", rows.get("nodename3").getValue());
    }

    @Test
    void licenceRefusesLendingForEffectiveCadres() {
        TestData.load("{'soefam_certificate':[{'id':1,'person':50},{'id':2,'person':51}],"
                + "'soebs_cadrefile':[{'id':7,'person':50,'businessstatus':'1'},{'id':8,'person':51,'businessstatus':'0'}]}");
        FormDouble view = Certs.registrationPage(1, 2);
        BeforeClickEvent evt = Certs.click(view);
        // Certificate 1's person has an active cadre file, so the click is cancelled with one
        // error notification.
        new CertificateLendDomainService().checkEffectLicense(view, evt);
        assertTrue(evt.isCancel());
        assertEquals(Collections.singletonList("许可校验未通过，当前功能没有有效的许可。"), view.getNotifications("error"));
    }

    @Test
    void numbersAndDateFormat() {
        TestData.load("{'soefam_faapplication':[{'id':1,'billno':'soefam_faapplication-0001'}],"
                + "'bos_user':[{'id':1},{'id':2,'dateformat':'dd/MM/yyyy'}]}");
        // With bill number 0001 already stored, the generated number keeps the entity prefix and
        // differs from both the stored number and the next generated one.
        String first = CodeRuleService.generateNumber("soefam_faapplication");
        assertTrue(first.startsWith("soefam_faapplication-"));
        assertFalse(first.equals("soefam_faapplication-0001"));
        assertFalse(first.equals(CodeRuleService.generateNumber("soefam_faapplication")));
        assertEquals("yyyy-MM-dd", InternationService.getDateFormat());
        // Switches the request user to 2, whose format is dd/MM/yyyy, and resets it in finally so
        // later tests run as the default user.
        RequestContext.setUserId(2L);
        try {
            assertEquals("dd/MM/yyyy", InternationService.getDateFormat());
        } finally {
            RequestContext.reset();
        }
    }
}
