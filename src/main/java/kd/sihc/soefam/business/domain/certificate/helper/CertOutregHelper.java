/*
 * Gives access to the soefam_certoutreg entity through the inherited HR base service helper. Each
 * call to init builds a new instance and stores it in the shared static field.
 */
package kd.sihc.soefam.business.domain.certificate.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 出国境登记表  服务类
 */
public class CertOutregHelper  extends HRBaseServiceHelper {

    static CertOutregHelper certOutregHelper;

    public CertOutregHelper(String entityName) {
        super(entityName);
    }

    public synchronized static CertOutregHelper init() {
        certOutregHelper = new CertOutregHelper("soefam_certoutreg");
        return certOutregHelper;
    }

}
