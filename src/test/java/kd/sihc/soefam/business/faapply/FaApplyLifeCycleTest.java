/*
 * Calls FAApplicationOpService begin-operation handlers in the order the operation plug-ins use
 * them: save, submit, audit, unsubmit or terminate. After each call the tests check process
 * status, org and position ids, lend-out registrations, certificate manage status and
 * shared-service tasks. Every step gets a new BeginOperationTransactionArgs over the same
 * in-memory bill, so field changes carry from one step to the next. Registrations, certificates
 * and tasks are read back from the store instead. Setting soefam.openHrSsc is what makes audit
 * create a task.
 */
package kd.sihc.soefam.business.faapply;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.TestData;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationOpService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static kd.sihc.soefam.business.faapply.Apps.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The operations of an application, called with BeginOperationTransactionArgs holding the
 * bills as the operation plug-ins call them; then the rules of its status changes.
 */
class FaApplyLifeCycleTest {

    /**
     * Filing record 3001 holds two enabled certificates, 7001 of type 81 and 7002 of type 82, both
     * with manage status 'A'; only 7001 has a stock status. The trailing comma lets tests append
     * further tables.
     */
    private static final String CERTS = "'soefam_certificate':[{'id':7001,'filperson':3001,'concerttype':81,'enable':'1',"
            + "'managestatus':'A','stockstatus':'B'},{'id':7002,'filperson':3001,'concerttype':82,'enable':'1','managestatus':'A'}],";

    @AfterEach
    void reset() {
        Apps.reset();
    }

    /**
     * The handlers read the bill only from these args, so one row can be passed to several steps
     * in turn.
     */
    private static BeginOperationTransactionArgs args(DynamicObject bill) {
        return new BeginOperationTransactionArgs(bill);
    }

    /** "certificate:state" of each lend-out registration of the application. */
    private static String regs(long faId) {
        // Lists the registrations as certificate:state in id order, so the output is stable. An
        // empty state after the colon means the registration exists with no registerstate set yet.
        StringBuilder out = new StringBuilder();
        for (DynamicObject reg : new HRBaseServiceHelper("soefam_certlentoutreg").query("certificate,registerstate",
                new QFilter("faid", "=", faId).toArray(), "id asc")) {
            out.append(out.length() == 0 ? "" : " ").append(reg.getLong("certificate")).append(':').append(reg.getString("registerstate"));
        }
        return out.toString();
    }

    /** Company, org and position of the first travelling person. */
    private static String workplace(DynamicObject bill) {
        // Reads affcompany, inorg and inposition of the first traveller row, where audit and
        // submit write the org versions.
        return values(bill.getDynamicObjectCollection("vispersonentity").get(0), "affcompany", "inorg", "inposition");
    }

    private static OperateOption termination() {
        // Reason 5 and an instruction are serialized to Base64 under the variable terDataEntity,
        // which is where terProcessBeginOpHandle reads the termination form's data.
        DynamicObject reason = new DynamicObject("soefam_terfaprocess");
        reason.set("terapplyreason", 5L);
        reason.set("terinstruction", "trip cancelled");
        OperateOption option = OperateOption.create();
        option.setVariableValue("terDataEntity", SerializationUtils.serializeToBase64(reason));
        return option;
    }

    @Test
    void privateApplicationIsSavedSubmittedAuditedAndUnsubmitted() {
        // Enables the shared-service path, so the audit below creates a task.
        System.setProperty("soefam.openHrSsc", "true");
        // Orgs 11 and 12 and position 13 each have a later row (1101, 1201, 1301) whose boid
        // points back to them. Bill 1001 requests type 81 and has two identical Passport visa
        // rows.
        Apps.load(CERTS + "'haos_adminorghr':[{'id':11},{'id':12},{'id':1101,'boid':11},{'id':1201,'boid':12}],"
                + "'hbpm_positionhr':[{'id':13},{'id':1301,'boid':13}],"
                + "'soefam_faapplication':[{'id':1001,'filpermanage':3001,'concerttype':[81],'company':12,'adminorg':11,'position':13,"
                + "'vispersonentity':[{}],'visaprocessentity':[{'certname':'Passport'},{'certname':'Passport'}]}]");
        DynamicObject bill = TestData.row("soefam_proutbapply", 1001);
        // Save sets process status A and registers only 7001, the filed certificate of the
        // requested type 81; the registration has no state yet.
        FAApplicationOpService.saveBeginOpHandle(args(bill));
        assertEquals("A", bill.getString("processstatus"));
        assertEquals(1, new CertificateQueryService().queryUnUseLentOutRegByFaIds(1001L).length);
        assertEquals("7001:", regs(1001));

        // The visa rows are cleared first to show that submitSetEntity rebuilds them, leaving two
        // rows.
        bill.getDynamicObjectCollection("visaprocessentity").clear();
        FAApplicationOpService.submitSetEntity(args(bill));
        FAApplicationOpService.submitBeginOpHandle(args(bill));
        // Submit replaces company, adminorg and position with their later rows 1201, 1101 and
        // 1301, sets status B and stamps the submit time.
        assertEquals("2 1201 1101 1301 B", bill.getDynamicObjectCollection("visaprocessentity").size() + " "
                + values(bill, "company", "adminorg", "position", "processstatus"));
        assertNotNull(bill.getDate("submittime"));

        // Audit sets status C and copies the same later ids into the first traveller row. It moves
        // the registration to state 0, marks certificate 7001 with recentfaid 1001 and manage
        // status B, and opens one pool-0 task on soefam_certlend_ssc for bill 7001.
        FAApplicationOpService.auditBeginOpHandle(args(bill));
        assertEquals("C 1201 1101 1301", bill.getString("processstatus") + " " + workplace(bill));
        assertEquals("7001:0", regs(1001));
        assertEquals("1001 B", values(TestData.row("soefam_certificate", 7001), "recentfaid", "managestatus"));
        DynamicObject task = TestData.rows("task_task")[0];
        assertEquals("7001 soefam_certlend_ssc 0", values(task, "billlongid", "billtype.bindbill.number", "pooltype"));

        // Unsubmit reverses the submit swap, restoring the base ids 12, 11 and 13, and returns the
        // status to A.
        FAApplicationOpService.unSubmitBeginOpHandle(args(bill));
        assertEquals("12 11 13 A", values(bill, "company", "adminorg", "position", "processstatus"));
    }

    @Test
    void onBusinessApplicationRegistersEveryFiledTraveller() {
        // The org rows carry sourcevid values pointing to their later rows; position 13 has
        // sourcevid 0 and no other row. Only the first traveller is filed, as 3001.
        Apps.load(CERTS + "'haos_adminorghr':[{'id':11,'sourcevid':1101},{'id':12,'sourcevid':1201},{'id':1101,'boid':11},"
                + "{'id':1201,'boid':12}],'hbpm_positionhr':[{'id':13,'sourcevid':0,'boid':13}],"
                + "'soefam_faapplication':[{'id':2001,'concerttype':[82],'vispersonentity':["
                + "{'visfilpermanage':3001,'affcompany':12,'inorg':11,'inposition':13},{}]}]");
        DynamicObject bill = TestData.row("soefam_onbusabroad", 2001);
        // Save registers 7002, the type-82 certificate of filed traveller 3001; the empty second
        // traveller adds nothing.
        FAApplicationOpService.saveOnBusBeginOpHandle(args(bill));
        assertEquals("A 7002:", bill.getString("processstatus") + " " + regs(2001));
        // Submit moves company 12 to 1201 and org 11 to 1101; position 13 has no later row, so it
        // stays 13.
        FAApplicationOpService.submitOnBusBeginOpHandle(args(bill));
        assertEquals("B 1201 1101 13", bill.getString("processstatus") + " " + workplace(bill));
        // Unsubmit restores the traveller's base company and org.
        FAApplicationOpService.unSubmitOnBusBeginOpHandle(args(bill));
        assertEquals("A 12 11 13", bill.getString("processstatus") + " " + workplace(bill));
        // Audit moves the registration to state 0 and sets certificate 7002 to manage status B.
        // openHrSsc is not set in this test, so no task is expected.
        FAApplicationOpService.auditOnBusBeginOpHandle(args(bill));
        assertEquals("C 7002:0 B", bill.getString("processstatus") + " " + regs(2001) + " "
                + TestData.row("soefam_certificate", 7002).getString("managestatus"));
    }

    @Test
    void terminatingAnAuditedApplicationEndsItsWaitingLendOuts() {
        // Certificate 7001 has manage status B and a registration in state 0 for bill 1001, which
        // is audited (billstatus, auditstatus and processstatus all C).
        Apps.load("'soefam_certificate':[{'id':7001,'managestatus':'B'}],"
                + "'soefam_certlentoutreg':[{'id':1,'faid':1001,'certificate':7001,'registerstate':'0'}],"
                + "'soefam_faapplication':[{'id':1001,'billstatus':'C','auditstatus':'C','processstatus':'C'}]");
        // The current user is recorded as operator on the terminated bill.
        RequestContext.setUserId(77L);
        FAApplicationOpService.terProcessBeginOpHandle(args(TestData.row("soefam_proutbapply", 1001)), termination());
        DynamicObject stored = TestData.row("soefam_faapplication", 1001);
        // Reason and instruction are copied onto the stored bill along with operator 77. Process
        // status becomes D, and audit and bill statuses both become F.
        assertEquals("5 trip cancelled 77 D F F", values(stored, "terapplyreason", "terinstruction", "operator", "processstatus",
                "auditstatus", "billstatus"));
        assertNotNull(stored.getDate("operationdate"));
        // The waiting registration moves to state 2, and the certificate's manage status returns
        // to A.
        assertEquals("7001:2 A", regs(1001) + " " + TestData.row("soefam_certificate", 7001).getString("managestatus"));
    }

    @Test
    void statusChangesKeepWhatTheyMustNotTouch() {
        System.setProperty("soefam.openHrSsc", "true");
        // Both certificates start with manage status B. Certificate 7001 has waiting registrations
        // on bills 1001 and 1002, and 7002 on bill 1003. Bill 1001 is audited but still in process
        // B; bill 1003 is only at billstatus B.
        Apps.load(CERTS.replace("'managestatus':'A'", "'managestatus':'B'")
                + "'soefam_certlentoutreg':[{'id':1,'faid':1001,'certificate':7001,'registerstate':'0'},"
                + "{'id':2,'faid':1002,'certificate':7001,'registerstate':'0'},{'id':3,'faid':1003,'certificate':7002,'registerstate':'0'}],"
                + "'soefam_faapplication':[{'id':1001,'billstatus':'C','processstatus':'B','company':12},"
                + "{'id':1003,'billstatus':'B','processstatus':'B'}]");
        DynamicObject inProcess = TestData.row("soefam_proutbapply", 1001);
        // Save and submit on a bill already in process leave status B and add no second
        // registration. Company stays 12 because no org version rows are loaded here.
        FAApplicationOpService.saveBeginOpHandle(args(inProcess));
        FAApplicationOpService.submitBeginOpHandle(args(inProcess));
        assertEquals("B 12 7001:0", values(inProcess, "processstatus", "company") + " " + regs(1001));

        // Bill 1003 is not audited, so terminating it marks the bill F but leaves its registration
        // at 0 and certificate 7002 at B.
        FAApplicationOpService.terProcessBeginOpHandle(args(TestData.row("soefam_notgacapply", 1003)), termination());
        assertEquals("F 7002:0 B", TestData.row("soefam_faapplication", 1003).getString("billstatus") + " " + regs(1003) + " "
                + TestData.row("soefam_certificate", 7002).getString("managestatus"));
        // Terminating 1001 ends only its own registration (state 2). Bill 1002 still waits on
        // certificate 7001 with state 0, so the certificate keeps manage status B.
        FAApplicationOpService.terProcessBeginOpHandle(args(TestData.row("soefam_notgacapply", 1001)), termination());
        assertEquals("7001:2 7001:0 B", regs(1001) + " " + regs(1002) + " "
                + TestData.row("soefam_certificate", 7001).getString("managestatus"));
        // With openHrSsc set, a task row for certificate 7001 exists after the terminations.
        assertEquals("7001", values(TestData.rows("task_task")[0], "billlongid"));
    }
}
