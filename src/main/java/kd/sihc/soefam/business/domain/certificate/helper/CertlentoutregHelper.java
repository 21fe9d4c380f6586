/*
 * Gives access to the soefam_certlentoutreg entity through the inherited HR base service helper.
 * Each call to init builds a new instance and stores it in the shared static field.
 */
package kd.sihc.soefam.business.domain.certificate.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 证件借还申请  服务类
 */
public class CertlentoutregHelper extends HRBaseServiceHelper {

    static CertlentoutregHelper certlentoutregHelper;

    private  CertlentoutregHelper(String entityName) {
        super(entityName);
    }

    public synchronized static CertlentoutregHelper init() {
        certlentoutregHelper = new CertlentoutregHelper("soefam_certlentoutreg");
        return certlentoutregHelper;
    }
}
