/*
 * Creates a data-access helper bound to the soefam_filpermanage entity; each init() call builds a
 * new instance, stores it in the shared static field and returns it.
 */
package kd.sihc.soefam.business.domain.filingspersonmg.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 *<p>备案人员库业务Helper</p>
 */
public class FilPersonMgHelper extends HRBaseServiceHelper {

    static FilPersonMgHelper filPersonMgHelper;

    private FilPersonMgHelper(String entityName) {
        super(entityName);
    }

    public static synchronized FilPersonMgHelper init() {
        return filPersonMgHelper = new FilPersonMgHelper("soefam_filpermanage");
    }
}
