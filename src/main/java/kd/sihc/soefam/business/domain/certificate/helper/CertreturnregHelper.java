/*
 * Gives access to the soefam_certreturnreg entity through the inherited HR base service helper.
 * Each call to init builds a new instance and stores it in the shared static field.
 */
package kd.sihc.soefam.business.domain.certificate.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 证件归还登记  服务类
 */
public class CertreturnregHelper  extends HRBaseServiceHelper {

    static CertreturnregHelper certreturnregHelper;

    private CertreturnregHelper(String entityName) {
        super(entityName);
    }

    public synchronized static CertreturnregHelper init() {
        certreturnregHelper = new CertreturnregHelper("soefam_certreturnreg");
        return certreturnregHelper;
    }
}
