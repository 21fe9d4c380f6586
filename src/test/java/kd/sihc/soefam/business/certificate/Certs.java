package kd.sihc.soefam.business.certificate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.TestData;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import standin.FormDouble;

/**
 * Shared fixture of the certificate tests. Stock status: A not in, B in, C to take out, D out.
 * Manage status: A save, B to lend out, C to return.
 */
final class Certs {

    /** Types T0 (public, 10) and T1 (private, 11); manage org range 30; filing person 40 of person 50, org 60. */
    static final String FILING = "'soefam_concerttype':[{'id':10,'name':'护照','controlclassify':'0','enable':'1'},"
            + "{'id':11,'name':'港澳通行证','controlclassify':'1','enable':'1'}],"
            + "'soefam_manorgrange':[{'id':20,'controlclass':'0','manageorg':30,'enable':'1'}],"
            + "'soefam_filperlist':[{'id':40,'person':50,'org':60,'manageorg':[30],'primanageorg':31,"
            + "'status':'C','effstatus':'1'}]";

    private Certs() {
    }

    static CertificateApplicationService app() {
        return ServiceFactory.getService(CertificateApplicationService.class);
    }

    static DynamicObject cert(long id) {
        return TestData.row("soefam_certificate", id);
    }

    static DynamicObject[] certs(long... ids) {
        DynamicObject[] out = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = cert(ids[i]);
        }
        return out;
    }

    /** The certificate of the type, or null. */
    static DynamicObject certOfType(long typeId) {
        for (DynamicObject cert : TestData.rows("soefam_certificate")) {
            if (cert.getLong("concerttype") == typeId) {
                return cert;
            }
        }
        return null;
    }

    static void set(String entity, long id, String field, Object value) {
        DynamicObject row = TestData.row(entity, id);
        row.set(field, value);
        new HRBaseServiceHelper(entity).update(new DynamicObject[]{row});
    }

    /** A lend or return registration page (an outside form) whose entry holds one row per certificate, faid 80. */
    static FormDouble registrationPage(long... certificateIds) {
        FormDouble view = new FormDouble("registration_page");
        view.setParentView(new FormDouble("soefam_certificate"));
        for (int i = 0; i < certificateIds.length; i++) {
            view.getModel().createNewEntryRow("entryentity");
            view.getModel().setValue("certificateentity", cert(certificateIds[i]), i);
            view.getModel().setValue("faid", 80L, i);
        }
        return view;
    }

    static BeforeClickEvent click(FormDouble view) {
        return new BeforeClickEvent(view);
    }
}
