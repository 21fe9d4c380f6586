/*
 * Reads certificate records and their related registrations (certificate info, in, not-in, out,
 * replace, lent-out and return registrations) by person, archive person, id, batch, type or
 * status, and returns them as arrays of dynamic objects. Each entity has one static helper, built
 * once when the class loads and shared by every instance and call. The list and count pairs build
 * the same status filter and pass it through getPermissionQFilter, which adds initialization,
 * data-permission and organization conditions to it in place, so a count matches the rows its list
 * method returns. Methods that call query with a field string read only those fields, and sort
 * when an order string is given.
 */
package kd.sihc.soefam.business.queryservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertlentoutregHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertreturnregHelper;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;

public class CertificateQueryService implements CertificateConstants {

    /**
     * Each helper is bound to one entity by its name string, and every method that touches that
     * entity goes through it.
     */
    private static final HRBaseServiceHelper CERTIFICATE_HELPER = new HRBaseServiceHelper("soefam_certificate");
    private static final HRBaseServiceHelper CERTINFO_HELPER = new HRBaseServiceHelper("soefam_certinfo");
    private static final HRBaseServiceHelper CERTNOTINREG_HELPER = new HRBaseServiceHelper("soefam_certnotinreg");
    private static final HRBaseServiceHelper CERTOUTREG_HELPER = new HRBaseServiceHelper("soefam_certoutreg");
    private static final HRBaseServiceHelper CERTREPLACEREG_HELPER =
        new HRBaseServiceHelper("soefam_certreplacereg");
    private static final HRBaseServiceHelper CERTINREG_HELPER = new HRBaseServiceHelper("soefam_certinreg");
    /**
     * Lent-out and return registrations use their own helper classes, obtained once through init
     * when the class loads.
     */
    private static final CertlentoutregHelper CERTLENTOUTREGHELPER = CertlentoutregHelper.init();
    private static final CertreturnregHelper CERTRETURNREGHELPER = CertreturnregHelper.init();

    /**
     * 通过人员id和证照类型查询 证照
     * 
     * @param personIds
     *            人员id列表
     * @param conCertTypeIds
     *            证照类型id列表
     * @return 动态对象 证照
     */
    public DynamicObject[] queryByPersonIdAndConCertType(List<Long> personIds, List<Long> conCertTypeIds) {
        // All three conditions must hold: person in the list, certificate type in the list and
        // enable equal to "1". Disabled certificates are never returned.
        QFilter qFilter = new QFilter("person", "in", personIds);
        QFilter qFilter1 = new QFilter("concerttype", "in", conCertTypeIds);
        QFilter qFilter2 = new QFilter("enable", "=", "1");
        return CERTIFICATE_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter, qFilter1, qFilter2});
    }

    /**
     * 通过档案人员id和证照类型查询 证照
     *
     * @param filPersonIds
     *            档案人员id列表
     * @param conCertTypeIds
     *            证照类型id列表
     * @return 动态对象 证照
     */
    public DynamicObject[] queryByFilPersonAndConCertType(List<Long> filPersonIds, List<Long> conCertTypeIds) {
        QFilter qFilter = new QFilter("filperson", "in", filPersonIds);
        QFilter qFilter1 = new QFilter("concerttype", "in", conCertTypeIds);
        QFilter qFilter2 = new QFilter("enable", "=", "1");
        return CERTIFICATE_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter, qFilter1, qFilter2});
    }

    /**
     * Unlike queryByFilPersonAndConCertType, this returns enabled certificates of any type for the
     * given archive persons.
     */
    public DynamicObject[] queryAllByFilPerson(List<Long> filPersonIds) {
        QFilter qFilter = new QFilter("filperson", "in", filPersonIds);
        QFilter qFilter1 = new QFilter("enable", "=", "1");
        return CERTIFICATE_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter, qFilter1});
    }

    /**
     * Returns the listed fields of enabled certificates that pass the certificate permission
     * filter. They are sorted by their info's effective status descending, then by
     * certificate-type number ascending.
     */
    public DynamicObject[] queryPermissionByFilPerson(List<Long> filPersonIds) {
        // 查询具有权限的单证
        QFilter permission = PermissionUtils.getPermissionQFilter("soefam_certificate");
        QFilter qFilter = new QFilter("person", "in", filPersonIds);
        QFilter qFilter1 = new QFilter("enable", "=", "1");
        String selectProperties = "id,concerttype,,managestatus,filperson,certinfo,stockstatus";
        String orderBys = "certinfo.effectivestatus desc,concerttype.number asc";
        return CERTIFICATE_HELPER.query(selectProperties, new QFilter[] {qFilter, qFilter1, permission}, orderBys);
    }

    /**
     * 通过证照id 查询证照
     * @param idList 证照ID列表
     */
    public DynamicObject[] queryById(String selectProperties, List<Long> idList) {
        // Returns only the fields named in selectProperties, with no ordering requested.
        QFilter qFilter = new QFilter("id", "in", idList);
        return CERTIFICATE_HELPER.query(selectProperties, qFilter.toArray());
    }

    /**
     * 通过证照id 查询证照信息 根据人员编号排序
     * @param idList 证照ID列表
     */
    public DynamicObject[] queryOrderNumById(String selectProperties, List<Long> idList, String manStatus) {
        // manStatus is optional: when it is null or empty the manage-status condition is skipped,
        // otherwise it is ANDed onto the id filter. For example, ids [1, 2] with manStatus "2"
        // keep only those of the two whose managestatus is "2". Rows are sorted by the archive
        // person's person number.
        QFilter qFilter = new QFilter("id", "in", idList);
        if (StringUtils.isNotEmpty(manStatus)) {
            qFilter.and(new QFilter("managestatus", "=", manStatus));
        }
        return CERTIFICATE_HELPER.query(selectProperties, qFilter.toArray(), "filperson.person.number");
    }

    public DynamicObject[] queryCertificateById(String selectProperties, List<Long> idList, List<String> manStatus,
        List<String> stockStatus, String effStatus) {
        QFilter qFilter = new QFilter("id", "in", idList);
        // Both status lists must be non-null. An empty list adds no condition for that status, and
        // a non-empty list keeps rows whose value is any of its entries. effStatus is skipped when
        // null or empty, so lists [] and ["1"] with effStatus "" filter by id and stock status
        // only.
        if (manStatus.size() != 0) {
            qFilter.and(new QFilter("managestatus", "in", manStatus));
        }
        if (stockStatus.size() != 0) {
            qFilter.and(new QFilter("stockstatus", "in", stockStatus));
        }
        if (StringUtils.isNotEmpty(effStatus)) {
            qFilter.and(new QFilter("certinfo.effectivestatus", "=", effStatus));
        }
        return CERTIFICATE_HELPER.query(selectProperties, qFilter.toArray(), "filperson.person.number");
    }

    /**
     * 通过证照id 查询证照 通过id 和额外的查询条件 获取数据
     * @param idList 证照ID 列表
     * @param qFilter 额外的查询条件
     * @param orderBy 排序规则
     */
    public DynamicObject[] queryById(String selectProperties, List<Long> idList, QFilter qFilter, String orderBy) {
        // When a filter is passed in, the id condition is ANDed into that same object, so the call
        // changes the caller's filter. With null, a new filter on ids alone is used.
        if (qFilter != null) {
            qFilter.and(new QFilter("id", "in", idList));
        } else {
            qFilter = new QFilter("id", "in", idList);
        }
        // A null or empty orderBy falls through to the query overload without sorting.
        if (StringUtils.isNotEmpty(orderBy)) {
            return CERTIFICATE_HELPER.query(selectProperties, qFilter.toArray(), orderBy);
        }
        return CERTIFICATE_HELPER.query(selectProperties, qFilter.toArray());
    }

    /**
     * 通过证照id查询登记状态为0的借出登记单
     * @param certIds 证照id
     * @return 动态对象 借出登记单
     */
    public DynamicObject[] queryToLentOutRegByCertIds(List<Long> certIds) {
        // Matches lent-out registrations whose certificate id is in the list and whose register
        // state is "0".
        QFilter qFilter = new QFilter("certificate.id", "in", certIds);
        QFilter qFilter1 = new QFilter("registerstate", "=", "0");
        return CERTLENTOUTREGHELPER.loadDynamicObjectArray(new QFilter[] {qFilter, qFilter1});
    }

    /**
     * 通过af id 查询登记状态为空的借出登记单
     * @param faId af id
     * @return 动态对象 借出登记单
     */
    public DynamicObject[] queryUnUseLentOutRegByFaIds(Long faId) {
        QFilter qFilter = new QFilter("faid", "=", faId);
        // Register state is compared with a single-space string instead of the "0" used in
        // queryToLentOutRegByFaIds, so for the same faid the two methods never return the same
        // record.
        QFilter qFilter1 = new QFilter("registerstate", "=", " ");
        return CERTLENTOUTREGHELPER.loadDynamicObjectArray(new QFilter[] {qFilter, qFilter1});
    }

    /**
     * 通过af id 查询登记状态为0的借出登记单
     * @param faId af id
     * @return 动态对象 借出登记单
     */
    public DynamicObject[] queryToLentOutRegByFaIds(Long faId) {
        QFilter qFilter = new QFilter("faid", "=", faId);
        QFilter qFilter1 = new QFilter("registerstate", "=", "0");
        return CERTLENTOUTREGHELPER.loadDynamicObjectArray(new QFilter[] {qFilter, qFilter1});
    }

    /**
     * 通过af id 查询归还登记单
     * @param faId af id
     * @return 动态对象 归还登记单
     */
    public DynamicObject[] queryReturnRegByFaIds(Long faId) {
        QFilter qFilter = new QFilter("faid", "=", faId);
        // Returns every return registration for the faid, with no register-state condition.
        return CERTRETURNREGHELPER.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    /**
     * 通过证照id查询借出登记单
     * @param certId 证照id
     * @return 动态对象 借出登记单
     */
    public DynamicObject[] queryLentOutRegByCertIds(Long certId) {
        QFilter qFilter = new QFilter("certificate.id", "=", certId);
        // Reads the listed fields of every lent-out registration of one certificate, oldest lend
        // date first.
        String selectProperties = "id,faid,,lenddate";
        String orderBys = "lenddate asc";
        return CERTLENTOUTREGHELPER.query(selectProperties, new QFilter[] {qFilter}, orderBys);
    }

    /**
     * 通过af id查询借出登记单
     * @param faId af id
     * @return 动态对象 借出登记单
     */
    public DynamicObject[] queryLentOutRegByFaIds(Long faId) {
        QFilter qFilter = new QFilter("faid", "=", faId);
        // Keeps registrations whose certificate's stock status is in stock, to-out or out. Any
        // other status, such as STATUS_NOTIN, is left out.
        String[] stockStatus =
            {CertStockStatusEnum.STATUS_IN.getKey(), CertStockStatusEnum.STATUS_TOOUT.getKey(), CertStockStatusEnum.STATUS_OUT.getKey()};
        QFilter qFilter1 = new QFilter("certificate.stockstatus", "in", stockStatus);
        return CERTLENTOUTREGHELPER.loadDynamicObjectArray(new QFilter[] {qFilter, qFilter1});
    }

    /**
     * 通过人员id 和 af id 列表查询借出登记单
     */
    public DynamicObject[] queryLentOutRegByFilPersonId(Long personId, List<Long> faIds) {
        // Both conditions must hold: the certificate's person equals personId and faid is in
        // faIds. Rows are sorted by lend date ascending.
        QFilter qFilter = new QFilter("certificate.person", "=", personId);
        QFilter qFilter1 = new QFilter("faid", "in", faIds);
        String selectProperties = "id,faid,lenddate,certificate,receiver";
        String orderBys = "lenddate asc";
        return CERTLENTOUTREGHELPER.query(selectProperties, new QFilter[] {qFilter, qFilter1}, orderBys);
    }

    /**
     * 通过人员id 和 af id 列表查询归还登记单
     */
    public DynamicObject[] queryReturnRegByFilPersonId(Long personId, List<Long> faIds) {
        // Mirrors queryLentOutRegByFilPersonId for return registrations, ordered by return date
        // ascending and without the receiver field.
        QFilter qFilter = new QFilter("certificate.person", "=", personId);
        QFilter qFilter1 = new QFilter("faid", "in", faIds);
        String selectProperties = "id,faid,returndate,certificate";
        String orderBys = "returndate asc";
        return CERTRETURNREGHELPER.query(selectProperties, new QFilter[] {qFilter, qFilter1}, orderBys);
    }

    /**
     * 通过人员id 和 af id 列表查询登记状态为0的归还登记单
     *
     * @param personId
     *            人员id
     * @param faIds
     *            af id 列表
     * @return 动态对象 归还登记单
     */
    public DynamicObject[] queryReturnRegByPersonIdAndFaIds(Long personId, List<Long> faIds) {
        // Adds a register-state "0" condition to the person and faid match, and returns only id,
        // faid, certificate and the type's name, unsorted.
        QFilter qFilter = new QFilter("certificate.person", "=", personId);
        QFilter qFilter1 = new QFilter("faid", "in", faIds);
        QFilter qFilter2 = new QFilter("registerstate", "=", "0");
        String selectProperties = "id,faid,concerttype.name,certificate";
        return CERTRETURNREGHELPER.query(selectProperties, new QFilter[] {qFilter, qFilter1, qFilter2});
    }

    /**
     * 通过证照id查询有效的证照信息
     * @param certificateIds 证照id 列表
     */
    public DynamicObject[] queryEffCertInfoByCertificateIds(List<Long> certificateIds) {
        // Only info rows whose effective status is "1" are kept.
        QFilter qFilter = new QFilter("certificate", "in", certificateIds);
        QFilter qFilter1 = new QFilter("effectivestatus", "=", "1");
        return CERTINFO_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter, qFilter1});
    }

    /**
     * 通过证照id查询所有的证照信息
     * @param certificateId 证照id
     */
    public DynamicObject[] queryAllCertInfoByCertificateIds(Long certificateId) {
        // Returns every info row of one certificate, sorted by effective status descending. Within
        // one effective status, the latest pervaldate comes first.
        QFilter qFilter = new QFilter("certificate", "=", certificateId);
        String selectProperties =
            "id,certificate,,certnumber,signdate,pervaldate,signorg,signplace,remarks,effectivestatus";
        String orderBys = "effectivestatus desc,pervaldate desc";
        return CERTINFO_HELPER.query(selectProperties, new QFilter[] {qFilter}, orderBys);
    }

    public List<String> getCertificateData(IListView listView) {
        // Each selected primary key is cast to Long, so a key of any other type throws
        // ClassCastException.
        Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
        List<Long> selectIdList = new ArrayList<>(primaryKeyValues.length);
        for (Object id : primaryKeyValues) {
            selectIdList.add((Long)id);
        }
        // Queries the selected certificates with only the filperson field, then reads the person
        // number through that reference.
        DynamicObject[] certificateObjList = queryById("filperson", selectIdList);
        // distinct keeps the first occurrence in array order, so person numbers A, B, A give [A,
        // B] and several certificates of one person count once.
        return Arrays.stream(certificateObjList)
            .map(dynamicObject -> dynamicObject.getString("filperson.person.number")).distinct()
            .collect(Collectors.toList());
    }

    /**
     * 通过人员id 查询证照信息
     * @param personId 人员id
     * @return 证照信息
     */
    public DynamicObject[] queryCertificateByPersonId(Long personId) {
        // Enabled certificates of one person, loaded in full.
        QFilter qFilter = new QFilter("person", "=", personId);
        QFilter qFilter2 = new QFilter("enable", "=", "1");
        return CERTIFICATE_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter, qFilter2});
    }

    /**
     * Has no effective-status condition, so it returns every info row of the certificates, unlike
     * queryEffCertInfoByCertificateIds.
     */
    public DynamicObject[] queryCertInfoByCertIds(List<Long> certIds) {
        QFilter qFilter = new QFilter("certificate", "in", certIds);
        return CERTINFO_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    /**
     * Loads the single info record whose id equals fid.
     */
    public DynamicObject queryCertInfoByFid(Long fid) {
        QFilter qFilter = new QFilter("id", "=", fid);
        return CERTINFO_HELPER.loadDynamicObject(qFilter.toArray());
    }

    /**
     * This and the next three lookups each return every registration of one kind for a
     * certificate, with no state or ordering condition.
     */
    public DynamicObject[] queryCertNotInRegByCertId(Long certificateId) {
        QFilter qFilter = new QFilter("certificate", "=", certificateId);
        return CERTNOTINREG_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    public DynamicObject[] queryCertInRegByCertId(Long certificateId) {
        QFilter qFilter = new QFilter("certificate", "=", certificateId);
        return CERTINREG_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    public DynamicObject[] queryCertReplaceRegByCertId(Long certificateId) {
        QFilter qFilter = new QFilter("certificate", "=", certificateId);
        return CERTREPLACEREG_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    public DynamicObject[] queryCertOutRegByCertId(Long certificateId) {
        QFilter qFilter = new QFilter("certificate", "=", certificateId);
        return CERTOUTREG_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    /**
     * Matches through the archive person's person number, with no enable or effective-status
     * condition.
     */
    public DynamicObject[] getCertIfiCateByPersonNumber(List<Object> personNumber) {
        QFilter filter = new QFilter("filperson.person.number", "in", personNumber);
        return CERTIFICATE_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 获取人员有效证照信息
     *
     * @param personNumber 人员编号列表
     */
    public DynamicObject[] getEffectCertIfiCateByPersonNumber(List<Object> personNumber) {
        // Adds the condition that the certificate's info has effective status "1".
        QFilter filter = new QFilter("filperson.person.number", "in", personNumber);
        filter.and(new QFilter("certinfo.effectivestatus", "=", "1"));
        return CERTIFICATE_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    public DynamicObject[] getCertIfiCateByPersonIds(List<Long> personIds) {
        QFilter filter = new QFilter("person", "in", personIds);
        return CERTIFICATE_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 根据批次编号查询初始化证照
     *
     * @param batchNumber 批次编号
     */
    public DynamicObject[] getCertIfiCateByBatchNumber(Long batchNumber) {
        // Selects certificates by the initbatch field, so only records of that initialization
        // batch come back.
        QFilter filter = new QFilter("initbatch", "=", batchNumber);
        return CERTIFICATE_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    public DynamicObject[] getCertIfiCateByFilPerIds(List<Long> filPerIds) {
        QFilter filter = new QFilter("filperson", "in", filPerIds);
        return CERTIFICATE_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 根据批次编号查询初始化证照信息
     *
     * @param batchNumber 批次编号
     */
    public DynamicObject[] getCertInfoByBatchNumber(Long batchNumber) {
        QFilter filter = new QFilter("initbatch", "=", batchNumber);
        return CERTINFO_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 查询库存状态为未入库的证照记录
     */
    public DynamicObject[] getCertificateDidNo() {
        // Certificates whose stock status is not-in, narrowed by the shared permission conditions
        // before the query runs.
        QFilter qFilter = new QFilter("stockstatus", "=", CertStockStatusEnum.STATUS_NOTIN.getKey());

        // 获取权限过滤条件
        getPermissionQFilter(qFilter);

        return CERTIFICATE_HELPER.query(new QFilter[] {qFilter});
    }

    /**
     * 查询库存状态为未入库的证照记录数量
     */
    public int getCertificateDidNoCount() {
        // Builds the same filter as getCertificateDidNo, so for the same user and data the count
        // equals that method's row count.
        QFilter qFilter = new QFilter("stockstatus", "=", CertStockStatusEnum.STATUS_NOTIN.getKey());

        // 获取权限过滤条件
        getPermissionQFilter(qFilter);

        // The entity name passed to count is the same one this helper is bound to.
        return CERTIFICATE_HELPER.count("soefam_certificate", new QFilter[] {qFilter});
    }

    /**
     * 查询库存状态为在库或者出库待入的证照
     */
    public DynamicObject[] getCertificateReceive() {
        // Stock status must be either in stock or to-out.
        QFilter qFilter = new QFilter("stockstatus", "in",
            new String[] {CertStockStatusEnum.STATUS_IN.getKey(), CertStockStatusEnum.STATUS_TOOUT.getKey()});

        // 获取权限过滤条件
        getPermissionQFilter(qFilter);

        return CERTIFICATE_HELPER.query(new QFilter[] {qFilter});
    }

    /**
     * 查询库存状态为在库或者出库待入的证照数量
     */
    public int getCertificateReceiveCount() {
        QFilter qFilter = new QFilter("stockstatus", "in",
            new String[] {CertStockStatusEnum.STATUS_IN.getKey(), CertStockStatusEnum.STATUS_TOOUT.getKey()});

        // 获取权限过滤条件
        getPermissionQFilter(qFilter);

        return CERTIFICATE_HELPER.count("soefam_certificate", new QFilter[] {qFilter});
    }

    /**
     * 查询库存状态为在库或者出库待入的证照的证照类型管控分类
     */
    public DynamicObject[] getCerReceiveType() {
        // Returns only each matching certificate's type control classification, one row per
        // certificate, so a value repeats when certificates share a type.
        QFilter qFilter = new QFilter("stockstatus", "in",
            new String[] {CertStockStatusEnum.STATUS_IN.getKey(), CertStockStatusEnum.STATUS_TOOUT.getKey()});

        // 获取权限过滤条件
        getPermissionQFilter(qFilter);

        String selectProperties = "concerttype.controlclassify";
        return CERTIFICATE_HELPER.query(selectProperties, new QFilter[] {qFilter});
    }

    /**
     * 查询待借出的证照信息
     */
    public DynamicObject[] getCertificateLend() {
        // The "in" operator gets a single key here, so only the to-lent-out manage status matches.
        QFilter qFilter = new QFilter("managestatus", "in",
            CertManageStatusEnum.STATUS_TOLENTOUT.getKey());

        // 获取权限过滤条件
        getPermissionQFilter(qFilter);

        return CERTIFICATE_HELPER.query(new QFilter[] {qFilter});
    }

    /**
     * 查询待借出的证照信息数量
     */
    public int getCertificateLendCount() {
        QFilter qFilter = new QFilter("managestatus", "in",
            CertManageStatusEnum.STATUS_TOLENTOUT.getKey());

        // 获取权限过滤条件
        getPermissionQFilter(qFilter);

        return CERTIFICATE_HELPER.count("soefam_certificate", new QFilter[] {qFilter});
    }

    /**
     * 查询待归还的证照信息
     */
    public DynamicObject[] getCertificateReturn() {
        // Same shape as getCertificateLend, but with the to-return manage status.
        QFilter qFilter = new QFilter("managestatus", "in",
            CertManageStatusEnum.STATUS_TORETURN.getKey());

        // 获取权限过滤条件
        getPermissionQFilter(qFilter);

        return CERTIFICATE_HELPER.query(new QFilter[] {qFilter});
    }

    /**
     * 查询待归还的证照信息数量
     */
    public int getCertificateReturnCount() {
        QFilter qFilter = new QFilter("managestatus", "in",
            CertManageStatusEnum.STATUS_TORETURN.getKey());

        // 获取权限过滤条件
        getPermissionQFilter(qFilter);

        return CERTIFICATE_HELPER.count("soefam_certificate", new QFilter[] {qFilter});
    }

    /**
     * 查询出库待入的证照
     */
    public DynamicObject[] getCertificateShipOut() {
        // The one-element array keeps only the to-out stock status, which is a subset of what
        // getCertificateReceive matches.
        QFilter qFilter = new QFilter("stockstatus", "in", new String[] {CertStockStatusEnum.STATUS_TOOUT.getKey()});

        // 获取权限过滤条件
        getPermissionQFilter(qFilter);

        return CERTIFICATE_HELPER.query(new QFilter[] {qFilter});
    }

    /**
     * 查询库存状态为出库待入的证照数量
     */
    public int getCertificateShipOutCount() {
        QFilter qFilter = new QFilter("stockstatus", "in", new String[] {CertStockStatusEnum.STATUS_TOOUT.getKey()});

        // 获取权限过滤条件
        getPermissionQFilter(qFilter);

        return CERTIFICATE_HELPER.count("soefam_certificate", new QFilter[] {qFilter});
    }

    /**
     * Returns nothing and works by ANDing conditions into the given filter, so callers must pass
     * the filter they then query with. The init filter is always added. The permission filter and
     * the user's permitted-organization filter are each added only when non-null, and a null one
     * adds no condition.
     */
    private void getPermissionQFilter(QFilter qFilter) {
        // 初始化过滤条件
        QFilter initFilter = InitQueryService.getInitFilter();
        qFilter.and(initFilter);
        // 获取证照的权限过滤条件
        QFilter permission = PermissionUtils.getPermissionQFilter("soefam_certificate");
        if (permission != null) {
            qFilter.and(permission);
        }
        // 获取当前用户有权限的组织
        QFilter permOrgs = PermissionUtils.getUserHasPermOrgs("soefam_certificate", "org");
        if (permOrgs != null) {
            qFilter.and(permOrgs);
        }
    }

    public DynamicObject[] getCertificateByConType(String controlClassify) {
        // Loads certificates whose type has the given control classification, with no permission
        // or enable condition.
        QFilter qFilter = new QFilter("concerttype.controlclassify", "=", controlClassify);
        return CERTIFICATE_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    /**
     * 查询证照最新一条不入库登记的不入库原因
     * @param certIds 证照id列表
     */
    public DynamicObject[] queryNotInReasonByCertIds(List<Object> certIds) {
        // Keeps only not-in registrations whose latestrecord field is "1", and reads their id,
        // certificate and not-in reason.
        QFilter qFilter = new QFilter("certificate", "in", certIds);
        QFilter qFilter1 = new QFilter("latestrecord", "=", "1");
        String selectFields = "id,certificate,nostorereason";
        return CERTNOTINREG_HELPER.query(selectFields, new QFilter[] {qFilter, qFilter1});
    }
}
