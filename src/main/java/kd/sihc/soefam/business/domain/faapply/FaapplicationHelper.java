/*
 * Gives access to the soefam_faapplication entity through the inherited HR base service helper.
 * Each call to init builds a new instance and stores it in the shared static field.
 */
package kd.sihc.soefam.business.domain.faapply;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 出国（境）申请单  服务类
 */
public class FaapplicationHelper extends HRBaseServiceHelper {
    static FaapplicationHelper faapplicationHelper;

    private FaapplicationHelper(String entityName) {
        super(entityName);
    }
    public synchronized static FaapplicationHelper init() {
        faapplicationHelper = new FaapplicationHelper("soefam_faapplication");
        return faapplicationHelper;
    }

}
