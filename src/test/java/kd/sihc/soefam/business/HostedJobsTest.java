/*
 * Runs scheduled tasks, message consumers and a push-result listener end to end through the
 * launcher. Each case passes TestData.launch a JSON file holding seed tables and a run block that
 * names the class and its input. It then reads rows back to check what the job wrote. The map
 * returned by a launch lists the changed rows per entity, and the journal records message acks.
 * The repeated launches in one case expect each launch to start from only its own tables and an
 * empty journal.
 */
package kd.sihc.soefam.business;

import kd.bos.dataentity.entity.DynamicObject;
import org.junit.jupiter.api.Test;
import standin.Journal;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scheduled tasks, message consumers and push listener, run as the platform runs them (through the launcher).
 */
class HostedJobsTest {

    private static Map<String, Object> run(String json) throws Exception {
        return TestData.launch(json);
    }

    private static DynamicObject row(String entity, long id) {
        return TestData.row(entity, id);
    }

    @Test
    void expiredCertificateInfoBecomesNotEffective() throws Exception {
        // Row 1 is enabled with a past validity date and is expected to become not effective. Row
        // 2 is still valid and row 3 is disabled, so both keep status 1.
        run("{'tables':{'soefam_certinfo':["
                + "{'id':1,'enable':'1','effectivestatus':'1','pervaldate':'2020-01-01'},"
                + "{'id':2,'enable':'1','effectivestatus':'1','pervaldate':'2099-01-01'},"
                + "{'id':3,'enable':'0','effectivestatus':'1','pervaldate':'2020-01-01'}]},"
                + "'run':{'task':'kd.sihc.soefam.business.task.CertificateTask'}}");
        assertEquals("0", row("soefam_certinfo", 1).getString("effectivestatus"));
        assertEquals("1", row("soefam_certinfo", 2).getString("effectivestatus"));
        assertEquals("1", row("soefam_certinfo", 3).getString("effectivestatus"));
    }

    @Test
    void controlledCertificateTypeTakesCredentialTypeNumberAndName() throws Exception {
        // Row 1 references credential type 9, so its number and name are overwritten from that
        // type. Row 2 has no credential type and keeps its own values.
        run("{'tables':{'hbss_credentialstype':[{'id':9,'number':'1010_S','name':'Passport'}],"
                + "'soefam_concerttype':[{'id':1,'credentialstype':9,'number':'x','name':'y'},"
                + "{'id':2,'number':'k','name':'z'}]},"
                + "'run':{'task':'kd.sihc.soefam.business.task.ConCertTypeTask'}}");
        assertEquals("1010_S", row("soefam_concerttype", 1).getString("number"));
        assertEquals("Passport", row("soefam_concerttype", 1).getString("name"));
        assertEquals("k", row("soefam_concerttype", 2).getString("number"));
    }

    @Test
    void cadreMessagesLinkAndUnlinkCadreFiles() throws Exception {
        // Shared by three runs. Person 1 has an active cadre file 71 and a whitelist entry 80.
        // Person 2's only cadre file, 72, has businessstatus 0.
        String tables = "'tables':{'soebs_cadrefile':[{'id':71,'person':1,'businessstatus':'1'},"
                + "{'id':72,'person':2,'businessstatus':'0'}],"
                + "'soebs_msgwhitelist':[{'id':80,'person':1}],"
                + "'soefam_filingperbase':[{'id':5001,'person':1,'iscadre':'0'},{'id':5002,'person':2,'iscadre':'0'}]}";
        // createCadreFile for persons 1 and 2 links only filing row 5001 to file 71 and marks it
        // as a cadre, because person 2's file is inactive. Whitelist entry 80 also receives file
        // 71, and message m1 is acked by its ID.
        run("{" + tables + ",'run':{'consumer':'kd.sihc.soefam.business.message.consumer.PersonCadreInfoChangeConsumer',"
                + "'messageId':'m1','body':{'msgtype':'createCadreFile','msgcontent':[1,2]}}}");
        assertEquals(71L, row("soefam_filingperbase", 5001).getLong("cadrefile"));
        assertTrue(row("soefam_filingperbase", 5001).getBoolean("iscadre"));
        assertEquals(0L, row("soefam_filingperbase", 5002).getLong("cadrefile"));
        assertEquals(71L, row("soebs_msgwhitelist", 80).getLong("cadrefile"));
        assertEquals("m1", Journal.values("ack").get(0));

        // Seeds row 5001 as already linked to file 71 by editing the shared table text.
        // quitCadreFile for person 1 must then clear that link and ack m2.
        run("{" + tables.replace("'id':5001,", "'id':5001,'cadrefile':71,")
                + ",'run':{'consumer':'kd.sihc.soefam.business.message.consumer.PersonCadreInfoChangeConsumer',"
                + "'messageId':'m2','body':{'msgtype':'quitCadreFile','msgcontent':[1]}}}");
        assertEquals(0L, row("soefam_filingperbase", 5001).getLong("cadrefile"));
        assertEquals("m2", Journal.values("ack").get(0));

        // An unknown message type must change no rows and must not ack the message.
        Map<String, Object> other = run("{" + tables + ",'run':{'consumer':"
                + "'kd.sihc.soefam.business.message.consumer.PersonCadreInfoChangeConsumer',"
                + "'messageId':'m3','body':{'msgtype':'other','msgcontent':[1]}}}");
        assertTrue(((Map<?, ?>) other.get("changed")).isEmpty());
        assertTrue(Journal.values("ack").isEmpty());
    }

    @Test
    void pushResultSetsSendStatusOfReminderRecords() throws Exception {
        // Two reminder records with different message-log IDs. The listener reports on 777 only,
        // so row 2 must never change.
        String tables = "{'tables':{'soefam_reminderrecord':[{'id':1,'msglogid':777,'sendstatus':'1'},"
                + "{'id':2,'msglogid':778,'sendstatus':'1'}]},";
        String listener = "'listener':'kd.sihc.soefam.business.msgrecord.SuccessOrFailMsgRecordListener','msgId':777";
        // A successful push sets send status 2 on the matching record and leaves the other at 1.
        run(tables + "'run':{" + listener + ",'success':true,'data':{'state':'success'}}}");
        assertEquals("2", row("soefam_reminderrecord", 1).getString("sendstatus"));
        assertEquals("1", row("soefam_reminderrecord", 2).getString("sendstatus"));
        // A failed push sets send status 0.
        run(tables + "'run':{" + listener + ",'success':false,'data':{'state':'fail'}}}");
        assertEquals("0", row("soefam_reminderrecord", 1).getString("sendstatus"));
        // A success flag with no data block changes nothing.
        Map<String, Object> none = run(tables + "'run':{" + listener + ",'success':true}}");
        assertTrue(((Map<?, ?>) none.get("changed")).isEmpty());
    }
}
