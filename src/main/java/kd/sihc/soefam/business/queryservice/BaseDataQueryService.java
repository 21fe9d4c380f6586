/*
 * Loads every certificate type record whose enable flag is "1", creating a new service helper for
 * the certificate-type entity on each call.
 */
package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BaseDataQueryService {

    private static final Log LOG = LogFactory.getLog(BaseDataQueryService.class);

    /**
     * 获取所有启用的证照类型
     * @return 基础资料动态对象 证照类型
     */
    public DynamicObject[] getAllConCertType() {
        // The flag is compared as the string "1", so records holding any other enable value are
        // left out.
        QFilter qFilter = new QFilter("enable", "=", "1");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soefam_concerttype");
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

}
