/*
 * Reads filing-person data from soefam_filperlist, soefam_filpermanage and hrpi_empposorgrel
 * through three shared helpers. The list methods on soefam_filpermanage come in pairs, one
 * returning records and one returning their count, and each pair builds the same condition on
 * filing status, list type or person type. getQFilter then adds the init-data filter and the
 * data-permission and permitted-org filters for the page number the caller passes. The remaining
 * methods look up filing persons by id, employee, person, list type or status with fixed field
 * lists.
 */
package kd.sihc.soefam.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonConstants;
import kd.sihc.soefam.common.enums.FilingStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;

public class FilPersonQueryService implements FilPersonConstants {

    private static final Log LOG = LogFactory.getLog(FilPersonQueryService.class);

    /**
     * Helper for soefam_filperlist, used by the lookups by id, employee, list type and status.
     */
    private static final HRBaseServiceHelper HRBASESERVICEHELPER = new HRBaseServiceHelper("soefam_filperlist");

    /**
     * Helper for soefam_filpermanage, used by the per-person lookup, every paged list and count
     * method and queryOriginalCollection.
     */
    private static final HRBaseServiceHelper FILPERMANAGESERVICEHELPER = new HRBaseServiceHelper("soefam_filpermanage");

    /**
     * Helper for hrpi_empposorgrel, used only by getEmpPersonInfo.
     */
    private static final HRBaseServiceHelper HRPIBASESERVICEHELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    /**
     *  输入 员工集合，获取单据为有效数据的 员工人员信息
     */
    public DynamicObject[] getEmpPersonInfo(List<Long> employeeIds) {
        // Keeps relation rows of the given employees where all four flags are "1"; an employee
        // with no row meeting every flag is missing from the result.
        QFilter qFilter =new QFilter("employee.id","in",employeeIds);
        qFilter.and("hrpi_empposorgrel.iscurrentversion","=","1");//最新版本
        qFilter.and("hrpi_empposorgrel.isprimary","=","1");// 主任职记录
        qFilter.and("hrpi_empposorgrel.datastatus","=","1");//有效
        qFilter.and("hrpi_empposorgrel.businessstatus","=","1");// 在职
        return HRPIBASESERVICEHELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     *  根据备案人员ids，获取 备案人员
     */
    public DynamicObject[] getFilPersonInfos(List<Long> ids) {
        QFilter qFilter =new QFilter("id","in",ids);
        return HRBASESERVICEHELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     *  根据 备案人员id，获取 指定排序结果集
     */
    public DynamicObject[] getFilPersonInfosOrderBy(List<Long> ids,String orderBy) {
        QFilter qFilter =new QFilter("id","in",ids);
        // Loads only id, employee, recpersontype and cadrefile, sorted by the caller's orderBy
        // string, for example "id desc".
        return HRBASESERVICEHELPER.query("id,employee,recpersontype,cadrefile", new QFilter[]{qFilter}, orderBy);
    }

    /**
     * 根据备案人员id，查询备案人员信息
     */
    public  DynamicObject[] queryFilPerByIds(List<Object> ids) {
        QFilter qFilter =new QFilter("id","in",ids);
        // Takes ids as List<Object> and loads only id, employee and person.
        return HRBASESERVICEHELPER.query("id,employee,person",new QFilter[]{qFilter});
    }

    /**
     * 根据员工id，查询备案人员信息
     */
    public  DynamicObject[] getEmpFilPersonInfos(List<Long> employeeIds) {
        QFilter qFilter =new QFilter("employee","in",employeeIds);
        // A blank effstatus (a single space) is accepted like "1", so records without a set status
        // are kept alongside effective ones.
        QFilter statusQf = new QFilter("effstatus", "=", "1");
        QFilter staNullQf = new QFilter("effstatus", "=", " ");
        // or() groups the two status checks before and(), giving employee in ids AND (effstatus 1
        // OR effstatus blank).
        QFilter orQf = statusQf.or(staNullQf);
        qFilter.and(orQf);
        return HRBASESERVICEHELPER.query("id,employee,person,effstatus",new QFilter[]{qFilter});
    }

    /**
     * 查询所有的备案人员信息
     */
    public  DynamicObject[] getEmpFilPersonInfo() {
        // Same effstatus rule as getEmpFilPersonInfos with no employee limit, so every effective
        // or blank-status record is read.
        QFilter  statusQf = new QFilter("effstatus", "=", "1");
        QFilter staNullQf = new QFilter("effstatus", "=", " ");
        QFilter orQf = statusQf.or(staNullQf);
        return HRBASESERVICEHELPER.query("employee,person,effstatus", new QFilter[]{orQf});
    }

    /**
     * 查询所有待退出人员
     *
     */
    public DynamicObject[] getAllPenFilPersonInfos() {
        // Loads full records with list type "2", with no field list.
        QFilter  listTypeQf = new QFilter("listtype", "=", "2");
        return HRBASESERVICEHELPER.query(new QFilter[]{listTypeQf});
    }

    /**
     * 根据备案人员 ids,查询待退出的备案人员列表
     *
     */
    public  DynamicObject[] getPenFilPersonInfos(List<Long> filPerIds) {
        // Of the given ids, keeps records with list type "2" or effstatus "0"; meeting either one
        // is enough.
        QFilter qFilter =new QFilter("id","in",filPerIds);
        QFilter  listTypeQf = new QFilter("listtype", "=", "2");
        QFilter ineffectiveQf = new QFilter("effstatus", "=", "0");
        QFilter orQf = listTypeQf.or(ineffectiveQf);
        qFilter.and(orQf);
        return HRBASESERVICEHELPER.query("id,employee,person,effstatus,listtype",new QFilter[]{qFilter});
    }

    /**
     * 获取所有状态为C且生效的备案人员
     */
    public DynamicObject[] getAllAuditFilPersonInfo() {
        QFilter qFilter =new QFilter("status","=","C");
        QFilter qFilter1 = new QFilter("effstatus","=","1");

        // The two filters are ANDed: status C and effstatus 1.
        return HRBASESERVICEHELPER.query("id,employee,person,org,manageorg,primanageorg", new QFilter[]{qFilter, qFilter1});
    }

    /**
     * 根据人员id获取登记范围日期最新的备案人员管理信息
     */
    public DynamicObject getFilPersonByPerIndexId(Long personId){
        // queryOne with "iregscopedate desc" returns the record with the latest registration scope
        // date when a person has several.
        String properties = "empposorgrel,effstatus,person,recpersontype,filingstatus";
        QFilter qFilter = new QFilter("person", "=", personId);
        return FILPERMANAGESERVICEHELPER.queryOne(properties, qFilter.toArray(),"iregscopedate desc");
    }

    /**
     * 查询未登记备案列表
     */
    public  DynamicObject[] getFilManNoFil(String pageNum) {
        // Each paged query starts with its own status or type condition and then getQFilter adds
        // init and permission filters in place; the matching count method repeats the same steps,
        // so any change must be made to both.
        QFilter qFilter = new QFilter("filingstatus", "=", FilingStatusEnum.UNREGISTERED.code);
        getQFilter(qFilter, pageNum);
        return FILPERMANAGESERVICEHELPER.query(new QFilter[]{qFilter});
    }

    /**
     * 查询未登记备案列表
     */
    public  int getFilManNoFilCount(String pageNum) {
        QFilter qFilter = new QFilter("filingstatus", "=", FilingStatusEnum.UNREGISTERED.code);
        getQFilter(qFilter, pageNum);
        // Counts on soefam_filpermanage with the same filter getFilManNoFil builds.
        return FILPERMANAGESERVICEHELPER.count("soefam_filpermanage", new QFilter[]{qFilter});
    }

    /**
     * 查询已登记、登记-待终止；
     */
    public  DynamicObject[] getFilManLarFil(String pageNum) {
        // RECORDED and PEND_TERM_FILING codes share one "in" condition.
        QFilter qFilter = new QFilter("filingstatus", "in", new String[]{FilingStatusEnum.RECORDED.code, FilingStatusEnum.PEND_TERM_FILING.code});
        getQFilter(qFilter, pageNum);
        return FILPERMANAGESERVICEHELPER.query(new QFilter[]{qFilter});
    }

    /**
     * 查询已登记、登记-待终止；
     */
    public  int getFilManLarFilCount(String pageNum) {
        QFilter qFilter = new QFilter("filingstatus", "in", new String[]{FilingStatusEnum.RECORDED.code, FilingStatusEnum.PEND_TERM_FILING.code});
        getQFilter(qFilter, pageNum);
        return FILPERMANAGESERVICEHELPER.count("soefam_filpermanage", new QFilter[]{qFilter});
    }


    /**
     * 查询取消备案
     */
    public  DynamicObject[] getFilManLarTerFil(String pageNum) {
        // Only records whose filing status is the CANCEL_FILING code.
        QFilter qFilter = new QFilter("filingstatus", "=", FilingStatusEnum.CANCEL_FILING.code);
        getQFilter(qFilter, pageNum);
        return FILPERMANAGESERVICEHELPER.query(new QFilter[]{qFilter});
    }

    /**
     * 查询取消备案
     */
    public  int getFilManLarTerFilCount(String pageNum) {
        QFilter qFilter = new QFilter("filingstatus", "=", FilingStatusEnum.CANCEL_FILING.code);
        getQFilter(qFilter, pageNum);
        return FILPERMANAGESERVICEHELPER.count("soefam_filpermanage", new QFilter[]{qFilter});
    }

    /**
     * 查询领导干部已登记、登记-待终止；
     */
    public  DynamicObject[] getLeaderType(String pageNum) {
        QFilter qFilter = new QFilter("filingstatus", "in", new String[]{FilingStatusEnum.RECORDED.code, FilingStatusEnum.PEND_TERM_FILING.code});
        getQFilter(qFilter, pageNum);
        // Same records as getFilManLarFil, narrowed by recpersontype 1010.
        QFilter qFilter1 = new QFilter("recpersontype", "=", 1010L);
        return FILPERMANAGESERVICEHELPER.query(new QFilter[]{qFilter, qFilter1});
    }

    /**
     * 查询领导干部已登记、登记-待终止；
     */
    public  int getLeaderTypeCount(String pageNum) {
        QFilter qFilter = new QFilter("filingstatus", "in", new String[]{FilingStatusEnum.RECORDED.code, FilingStatusEnum.PEND_TERM_FILING.code});
        getQFilter(qFilter, pageNum);
        QFilter qFilter1 = new QFilter("recpersontype", "=", 1010L);
        return FILPERMANAGESERVICEHELPER.count("soefam_filpermanage", new QFilter[]{qFilter, qFilter1});
    }

    /**
     * 查询特殊岗位已登记、登记-待终止；
     */
    public  DynamicObject[] getSpecialType(String pageNum) {
        QFilter qFilter = new QFilter("filingstatus", "in", new String[]{FilingStatusEnum.RECORDED.code, FilingStatusEnum.PEND_TERM_FILING.code});
        getQFilter(qFilter, pageNum);
        // Differs from getLeaderType only in the recpersontype value 1020.
        QFilter qFilter1 = new QFilter("recpersontype", "=", 1020L);
        return FILPERMANAGESERVICEHELPER.query(new QFilter[]{qFilter, qFilter1});
    }

    /**
     * 查询特殊岗位已登记、登记-待终止；
     */
    public  int getSpecialTypeCount(String pageNum) {
        QFilter qFilter = new QFilter("filingstatus", "in", new String[]{FilingStatusEnum.RECORDED.code, FilingStatusEnum.PEND_TERM_FILING.code});
        getQFilter(qFilter, pageNum);
        QFilter qFilter1 = new QFilter("recpersontype", "=", 1020L);
        return FILPERMANAGESERVICEHELPER.count("soefam_filpermanage", new QFilter[]{qFilter, qFilter1});
    }

    /**
     * 备案人管理是【登记-待终止】的人员
     */
    public  DynamicObject[] getToBeReleased(String pageNum) {
        // An "in" with the single PEND_TERM_FILING code, which matches like an equality test.
        QFilter qFilter = new QFilter("filingstatus", "in", new String[]{FilingStatusEnum.PEND_TERM_FILING.code});
        getQFilter(qFilter, pageNum);
        return FILPERMANAGESERVICEHELPER.query(new QFilter[]{qFilter,qFilter});
    }

    /**
     * 备案人管理是【登记-待终止】的人员
     */
    public  int getToBeReleasedCount(String pageNum) {
        QFilter qFilter = new QFilter("filingstatus", "in", new String[]{FilingStatusEnum.PEND_TERM_FILING.code});
        getQFilter(qFilter, pageNum);
        return FILPERMANAGESERVICEHELPER.count("soefam_filpermanage", new QFilter[]{qFilter, qFilter});
    }


    /**
     * 清单类型=待入库
     */
    public  DynamicObject[] getToBeEntered(String pageNum) {
        // Selects by list type "1" instead of filing status.
        QFilter qFilter = new QFilter("listtype", "in", new String[]{"1"});
        getQFilter(qFilter, pageNum);
        return FILPERMANAGESERVICEHELPER.query(new QFilter[]{qFilter,qFilter});
    }

    /**
     * 清单类型=待入库
     */
    public  int getToBeEnteredCount(String pageNum) {
        QFilter qFilter = new QFilter("listtype", "in", new String[]{"1"});
        getQFilter(qFilter, pageNum);
        return FILPERMANAGESERVICEHELPER.count("soefam_filpermanage", new QFilter[]{qFilter, qFilter});
    }

    /**
     * 清单类型=待出库
     */
    public  DynamicObject[] getPendingExit(String pageNum) {
        // Selects by list type "2", the same value getAllPenFilPersonInfos uses on
        // soefam_filperlist.
        QFilter qFilter = new QFilter("listtype", "in", new String[]{"2"});
        getQFilter(qFilter, pageNum);
        return FILPERMANAGESERVICEHELPER.query(new QFilter[]{qFilter,qFilter});
    }

    /**
     * 清单类型=待出库
     */
    public  int getPendingExitCount(String pageNum) {
        QFilter qFilter = new QFilter("listtype", "in", new String[]{"2"});
        getQFilter(qFilter, pageNum);
        return FILPERMANAGESERVICEHELPER.count("soefam_filpermanage", new QFilter[]{qFilter, qFilter});
    }


    /**
     * Returns nothing: it appends conditions to qFilter in place, first the init filter, then the
     * data permission and the permitted orgs on the org field for pageNum; a null from either
     * permission call adds nothing.
     */
    private void getQFilter(QFilter qFilter, String pageNum) {
        QFilter initFilter = InitQueryService.getInitFilter();
        qFilter.and(initFilter);

        QFilter permission = PermissionUtils.getPermissionQFilter(pageNum);
        if(permission != null) {
            qFilter.and(permission);
        }
        QFilter permOrg = PermissionUtils.getUserHasPermOrgs(pageNum,"org");
        if(permOrg != null) {
            qFilter.and(permOrg);
        }
    }

    /**
     * Passes selectFields and filters straight to the soefam_filpermanage helper with no init or
     * permission filter, so callers supply every condition.
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters){
        return FILPERMANAGESERVICEHELPER.queryOriginalCollection(selectFields, filters);
    }
}
