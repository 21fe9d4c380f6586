/*
 * Reads every record of soefam_recpersontype whose enable field matches the string "1" and returns
 * them as full loaded objects, with no further condition or ordering.
 */
package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员类型查询服务
 *
 */
public class RecPersonTypeQueryService {

    private static final HRBaseServiceHelper RECPERSONTYPEHELPER = new HRBaseServiceHelper("soefam_recpersontype");

    /**
     * 获取所有启用的人员类型
     */
    public static DynamicObject[] getAllRecPersonType() {
        QFilter filter = new QFilter("enable", "=", "1");
        return RECPERSONTYPEHELPER.loadDynamicObjectArray(filter.toArray());
    }

}
