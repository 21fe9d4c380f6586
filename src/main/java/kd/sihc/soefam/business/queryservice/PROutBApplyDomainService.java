/*
 * Loads single applications of soefam_proutbapply through a shared public helper, looked up either
 * by primary key or by bill number. Each lookup builds a one-condition equality filter and passes
 * it to loadDynamicObject.
 */
package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申请单查询服务
 */
public class PROutBApplyDomainService {
    public static final HRBaseServiceHelper HRBASESERVICEHELPER = new HRBaseServiceHelper("soefam_proutbapply");
    /**
     * 根据主键获取申请单
     */
    public static DynamicObject getPROutboundApplyBill(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return HRBASESERVICEHELPER.loadDynamicObject(filter.toArray());
    }

    /**
     * 根据单据编号获取申请单
     */
    public static DynamicObject getPROutboundApplyBillByBillNo(String billno) {
        QFilter filter = new QFilter("billno", "=", billno);
        return HRBASESERVICEHELPER.loadDynamicObject(filter.toArray());
    }
}
