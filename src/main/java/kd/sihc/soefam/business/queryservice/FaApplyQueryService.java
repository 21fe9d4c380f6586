/*
 * Reads application bills of entity soefam_faapplication by id, bill number, certificate, filing
 * person or applicant. The certificate and filing-person lookups add the current user's
 * data-permission and permitted-org filters from PermissionUtils before loading.
 * Duplicate-applicant checks match audit status A, B or D and can leave out the bill being edited.
 * queryAndSortFABills runs one permission-narrowed query per apply form type A, B and C and
 * returns the results keyed by type; getInAppFABill and getApprovedFABillByDateRange feed it their
 * status filters.
 */
package kd.sihc.soefam.business.queryservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Holds no instance state apart from the two static helpers, so callers may share one instance.
 */
public class FaApplyQueryService implements FaApplyConstants {

    /**
     * One helper bound to soefam_faapplication; all loads in this class except getDepEmpInfo's go
     * through it.
     */
    private static final HRBaseServiceHelper FAAPPLICATIONHELPER = new HRBaseServiceHelper("soefam_faapplication");
    /**
     * Obtained once at class load from ServiceFactory and used only by getFaApplyByCertId to find
     * a certificate's lent-out registrations.
     */
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    public DynamicObject getFaBillById(Long billId){
        QFilter filter = new QFilter("id","=",billId);
        return FAAPPLICATIONHELPER.loadDynamicObject(filter);
    }

    /**
     * The ids go into one "in" condition, so a single query loads every matching bill.
     */
    public DynamicObject[] getFaBillByIdList(List<Long> billIdList){
        QFilter filter = new QFilter("id","in",billIdList);
        return FAAPPLICATIONHELPER.loadDynamicObjectArray(filter.toArray());
    }
    public DynamicObject getFaBillByBillNo(String billNo){
        QFilter filter = new QFilter("billno","=",billNo);
        return FAAPPLICATIONHELPER.loadDynamicObject(filter);
    }

    /**
     * Two-step lookup: collect the faid of each lent-out registration of the certificate, then
     * load the bills with those ids that have billstatus C and that the current user may see.
     */
    public DynamicObject[] getFaApplyByCertId(Long certId){
        DynamicObject[] lentOutRegs = CERTIFICATE_QUERY_SERVICE.queryLentOutRegByCertIds(certId);
        // Example: registrations with faid 11, 11 and 12 give [11, 11, 12]; the repeated id only
        // restates the same "in" match.
        List<Long> faIds = Arrays.stream(lentOutRegs).map(object -> object.getLong("faid")).collect(Collectors.toList());

        // Permission arguments in order: current user id, id of the soefam app, the bill entity,
        // the fixed code string and an empty extra-parameter map; getFaApplyByFilPersonId builds
        // the same array.
        Object[] params = {RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soefam").getId(), "soefam_faapplication",
                "47150e89000000ac", Collections.emptyMap()
        };

        QFilter permission = PermissionUtils.getPermissionQFilter(params);

        QFilter qFilter =new QFilter("id","in",faIds);
        QFilter qFilter1 = new QFilter("billstatus","=","C");
        QFilter permOrg = PermissionUtils.getUserHasPermOrgs("org");
        // The four filters in the array are ANDed: ids from the registrations, status C, data
        // permission and orgs the user has permission in via the org field.
        return FAAPPLICATIONHELPER.loadDynamicObjectArray(new QFilter[]{qFilter,qFilter1,permission,permOrg});
    }
    
    /**
     * Finds bills with billstatus C and businesstype other than "1" where personId appears in the
     * vispersonentity entry with a management record whose manage org is in manageOrgInfo; the
     * other two org lists act only by being empty or not.
     */
    public DynamicObject[] getFaApplyByFilPersonId(Long personId, List<Long> manageOrgInfo, List<Long> onBusManageOrgInfo, List<Long> nonBusManageOrgInfo){
        Object[] params = {RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soefam").getId(), "soefam_faapplication",
                "47150e89000000ac", Collections.emptyMap()
        };
        QFilter permission = PermissionUtils.getPermissionQFilter(params);
        QFilter qFilter =new QFilter("vispersonentity.visperson","=",personId);
        qFilter.and(new QFilter("billstatus","=","C"));
        qFilter.and(new QFilter("vispersonentity.visfilpermanage","!=",0));//是因私备案人员，进入此 分支
        qFilter.and(new QFilter("businesstype", "!=", "1"));
        // Example: an empty onBusManageOrgInfo with a non-empty nonBusManageOrgInfo excludes form
        // type C; with both empty, A, B and C are all excluded. A null list throws
        // NullPointerException on size().
        if (onBusManageOrgInfo.size()==0) {
            qFilter.and(new QFilter("applyformtype","!=","C"));//该组织不是因公出国备案人员管理机构，查出的结果集也不能是 因公出国申报单
        }
        if (nonBusManageOrgInfo.size()==0) {
            qFilter.and(new QFilter("applyformtype","not in", Arrays.asList("A","B")));//该组织不是 因私备案人管理机构，查出的结果集也不能是 因私备案申报单和因私申报单
        }
        // Matches entry rows whose visfilpermanage manage org set contains an id from
        // manageOrgInfo.
        qFilter.and(new QFilter("vispersonentity.visfilpermanage.manageorg.fbasedataid", "in",manageOrgInfo));//组织一样
        QFilter permOrg = PermissionUtils.getUserHasPermOrgs("org");
        // The person, status and type conditions built above are ANDed with the data-permission
        // and permitted-org filters.
        return FAAPPLICATIONHELPER.loadDynamicObjectArray(new QFilter[]{qFilter, permission, permOrg});
    }

    /**
     * Looks up one bill of the same person and apply form type whose audit status is A, B or D.
     */
    public DynamicObject isExistSameApplicant(Long personId, String applyFormType, Long currentBillId){
        QFilter filter = new QFilter("person","=",personId);
        filter.and(new QFilter("applyformtype","=",applyFormType));
        // The three status checks form one OR group, so the and on the following lines gives
        // person AND type AND (B OR D OR A).
        QFilter statusFilter = new QFilter("auditstatus","=","B");
        statusFilter.or(new QFilter("auditstatus","=","D"));
        statusFilter.or(new QFilter("auditstatus","=","A"));
        filter.and(statusFilter);
        // Excluding currentBillId keeps a saved bill from matching itself when checked again; null
        // means there is no bill to exclude.
        if (currentBillId != null){
            filter.and(new QFilter("id","!=",currentBillId));
        }
        return FAAPPLICATIONHELPER.loadDynamicObject(filter);
    }

    /**
     * Same status rule as isExistSameApplicant, but matched on visdepemp in the visitor entry and
     * returning every matching bill instead of one.
     */
    public DynamicObject[] getExistOnBusAbrApplicant(List<Long> demIds, String applyFormType, Long currentBillId) {
        QFilter filter = new QFilter("vispersonentity.visdepemp", "in",demIds);
        filter.and(new QFilter("applyformtype","=",applyFormType));
        QFilter statusFilter = new QFilter("auditstatus","=","B");
        statusFilter.or(new QFilter("auditstatus","=","D"));
        statusFilter.or(new QFilter("auditstatus","=","A"));
        filter.and(statusFilter);
        if (currentBillId != null){
            filter.and(new QFilter("id","!=",currentBillId));
        }
        return FAAPPLICATIONHELPER.loadDynamicObjectArray(filter.toArray());
    }
    /**
     * Overload keyed on vispersonentity.visperson; otherwise built like the list version.
     */
    public DynamicObject[] getExistOnBusAbrApplicant(Long personId, String applyFormType, Long currentBillId) {
        QFilter filter = new QFilter("vispersonentity.visperson", "in",personId);
        filter.and(new QFilter("applyformtype","=",applyFormType));
        QFilter statusFilter = new QFilter("auditstatus","=","B");
        statusFilter.or(new QFilter("auditstatus","=","D"));
        statusFilter.or(new QFilter("auditstatus","=","A"));
        filter.and(statusFilter);
        if (currentBillId != null){
            filter.and(new QFilter("id","!=",currentBillId));
        }
        return FAAPPLICATIONHELPER.loadDynamicObjectArray(filter.toArray());
    }
    /**
     * Reads hrpi_depemp through a helper created on each call, not the shared bill helper.
     */
    public DynamicObject[] getDepEmpInfo(List<Long> demIds){
        HRBaseServiceHelper depEmpHelper = new HRBaseServiceHelper("hrpi_depemp");
        QFilter qFilter =new QFilter("id","in",demIds);
        return depEmpHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * Bills in audit status D or B, split by form type through queryAndSortFABills.
     */
    public Map<String, List<DynamicObject>> getInAppFABill() {
        // 新建查询条件（审核状态为D或B）
        QFilter filter = new QFilter("auditstatus","=","D");
        filter.or(new QFilter("auditstatus","=","B"));
        return queryAndSortFABills(filter);
    }

    /**
     * Bills in audit status C audited between startDate and endDate, with both ends inclusive.
     */
    public Map<String, List<DynamicObject>> getApprovedFABillByDateRange(Date startDate, Date endDate) {
        // 新建查询条件（审核状态为C、审核日期在开始日期和截止日期之间）
        QFilter filter = new QFilter("auditstatus","=","C");
        filter.and(new QFilter("auditdate",">=",startDate));
        filter.and("auditdate","<=",endDate);
        return queryAndSortFABills(filter);
    }

    /**
     * Builds the filter for one form type: applyformtype equal to the type, plus that form's
     * data-permission and permitted-org filters when PermissionUtils returns them, then the
     * caller's filter. A uses soefam_notgacapply, B soefam_proutbapply, C soefam_onbusabroad; any
     * other type gets no permission parts.
     */
    public QFilter getFABillsByPerm(String applyFormType, QFilter filter) {
        QFilter applyFormTypeFilter = new QFilter("applyformtype","=",applyFormType);
        if("A".equals(applyFormType)) {
            QFilter notDataFilter = PermissionUtils.getPermissionQFilter("soefam_notgacapply");
            if(notDataFilter != null) {
                applyFormTypeFilter.and(notDataFilter);
            }
            QFilter notOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_notgacapply", "org");
            if (notOrgFilter != null) {
                applyFormTypeFilter.and(notOrgFilter);
            }
        } else if ("B".equals(applyFormType)) {
            QFilter prDataFilter = PermissionUtils.getPermissionQFilter("soefam_proutbapply");
            if(prDataFilter != null) {
                applyFormTypeFilter.and(prDataFilter);
            }
            QFilter prOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_proutbapply", "org");
            if (prOrgFilter != null) {
                applyFormTypeFilter.and(prOrgFilter);
            }
        } else if ("C".equals(applyFormType)) {
            QFilter onBusFilter = PermissionUtils.getPermissionQFilter("soefam_onbusabroad");
            if(onBusFilter != null) {
                applyFormTypeFilter.and(onBusFilter);
            }
            QFilter onBusOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_onbusabroad", "org");
            if (onBusOrgFilter != null) {
                applyFormTypeFilter.and(onBusOrgFilter);
            }
        }
        // Example: type "B" with both permission filters null gives applyformtype = B AND filter.
        return applyFormTypeFilter.and(filter);
    }

    // 按申报单类型分组查询，无查看权限的类型返回空列表
    public Map<String, List<DynamicObject>> queryAndSortFABills(QFilter filter) {
        // All three form queries run before the view checks below, so a type's query still runs
        // even when its result is later replaced by an empty list.
        DynamicObject[] notFABills = FAAPPLICATIONHELPER.loadDynamicObjectArray(getFABillsByPerm("A", filter).toArray());
        DynamicObject[] prFABills = FAAPPLICATIONHELPER.loadDynamicObjectArray(getFABillsByPerm("B",filter).toArray());
        DynamicObject[] onBusFABills = FAAPPLICATIONHELPER.loadDynamicObjectArray(getFABillsByPerm("C",filter).toArray());
        Map<String, List<DynamicObject>> faBillMap = new HashMap<>(16); 
        // Without the check passing for a form, its key still gets an empty list, so the returned
        // map always has keys A, B and C.
        boolean hasPerm  = PermissionUtils.checkPermission("soefam_notgacapply", "47150e89000000ac");
        if(hasPerm){
            // Arrays.asList yields fixed-size lists while the fallbacks are ArrayLists, so callers
            // can't count on being able to add to or remove from every list.
            faBillMap.put("A", Arrays.asList(notFABills));
        }
        else{
            faBillMap.put("A", new ArrayList<>(10));
        }

        hasPerm = PermissionUtils.checkPermission("soefam_proutbapply", "47150e89000000ac");
        if(hasPerm){
            faBillMap.put("B", Arrays.asList(prFABills));
        }
        else{
            faBillMap.put("B", new ArrayList<>(10));
        }

        hasPerm = PermissionUtils.checkPermission("soefam_onbusabroad", "47150e89000000ac");
        if(hasPerm){
            faBillMap.put("C", Arrays.asList(onBusFABills));
        }
        else{
            faBillMap.put("C", new ArrayList<>(10));
        }
        return faBillMap;
    }




}
