/*
 * Thin batch save, update and delete wrapper over soefam_filperlist, handing each call straight to
 * one shared static HRBaseServiceHelper. It adds no checks of its own, so whatever array is passed
 * reaches the platform helper unchanged.
 */
package kd.sihc.soefam.business.domain.filingsperson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonConstants;

/**
 *@Description 备案人员信息 服务类
 */
public class FilPersonService implements FilPersonConstants {

    private static final HRBaseServiceHelper HRBASESERVICEHELPER = new HRBaseServiceHelper("soefam_filperlist");

    /**
     * 批量保存备案人员信息
     * @param personInfo
     */
    public void savePersonInfo(DynamicObject[] personInfo){
        HRBASESERVICEHELPER.save(personInfo);
    }

    /**
     * 批量更新备案人员信息
     * @param personInfo
     */
    public void updatePersonInfos(DynamicObject[] personInfo) {
        HRBASESERVICEHELPER.update(personInfo);
    }

    /**
     * 批量删除备案人员
     * @param pkIds
     */
    public void delPersonInfos(Object[] pkIds) {
        HRBASESERVICEHELPER.delete(pkIds);
    }
}
