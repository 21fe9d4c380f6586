/*
 * Keeps person certificates (soefam_certificate) in step with their archives, and maintains
 * certificate info, in-storage and lent-out registration rows through static HR base service
 * helpers that every instance shares. initCertificate is the main path: it loads every existing
 * certificate for the given persons and control types, lets buildCertificateList sort each type
 * and person pair into add, update and delete lists, then writes each non-empty list in one batch
 * call. updateEffectiveStatus and setCertEffectiveStatus derive effectivestatus from pervaldate
 * against the current date. The remaining public methods are thin save, update, delete-by-filter
 * or generate wrappers over the same helpers.
 */
package kd.sihc.soefam.business.domain.certificate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.domain.certificate.helper.CertlentoutregHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertreturnregHelper;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;
import org.apache.commons.lang3.time.DateUtils;

public class CertificateDomainService implements CertificateConstants {

    private static final Log LOG = LogFactory.getLog(CertificateDomainService.class);
    /**
     * Every certificate save, update and delete in this class, including the batches built by
     * initCertificate, goes through this one helper.
     */
    private static final HRBaseServiceHelper CERTIFICATE_HELPER = new HRBaseServiceHelper("soefam_certificate");
    private static final HRBaseServiceHelper CERTINFO_HELPER = new HRBaseServiceHelper("soefam_certinfo");
    /**
     * 证件信息查询服务
     */
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);
    /**
     * Helper for lent-out registration rows, used by updateLentOutRegs, delToLentOutReg and
     * saveLentOutRegs.
     */
    private static final CertlentoutregHelper CERTLENTOUTREGHELPER = CertlentoutregHelper.init();
    private static final CertreturnregHelper CERTRETURNREGHELPER = CertreturnregHelper.init();
    private static final HRBaseServiceHelper CERTINREG_HELPER = new HRBaseServiceHelper("soefam_certinreg");

    private static final ManageOrgRangeQueryService MANAGE_ORG_RANGE_QUERY_SERVICE = ServiceFactory.getService(ManageOrgRangeQueryService.class);

    /**
     * 初始化证件信息
     *
     * @param operationKey：操作编码
     * @param filPersons：档案
     * @param conCertTypes：证件类型
     */
    public void initCertificate(String operationKey, DynamicObject[] filPersons, DynamicObject[] conCertTypes) {
        // Certificates are matched on the archive's person.id, while the archive's own id is only
        // written to filperson on new certificates. Both id lists feed one query, so existing
        // certificates are loaded once rather than per pair.
        List<Long> personIds = Arrays.stream(filPersons).map(object -> object.getLong("person.id")).collect(Collectors.toList());
        List<Long> conCertTypeIds = Arrays.stream(conCertTypes).map(object -> object.getLong("id")).collect(Collectors.toList());

        //根据人员id以及证件类型查询所有证件
        DynamicObject[] existCertificates = CERTIFICATE_QUERY_SERVICE.queryByPersonIdAndConCertType(personIds, conCertTypeIds);

        LOG.info("personIds : {}", personIds);

        // The type count is only the starting capacity; with several persons each list grows past
        // it.
        List<DynamicObject> certListForAdd = new ArrayList<>(conCertTypes.length);//新增证件集合
        List<DynamicObject> certListForUpdate = new ArrayList<>(conCertTypes.length);//修改证件集合
        List<DynamicObject> certListForDel = new ArrayList<>(conCertTypes.length);
        // 循环证件类型
        for (DynamicObject conCertType : conCertTypes) {
            // 人员循环
            for (DynamicObject filPerson : filPersons) {
                // Every pair scans the whole existCertificates array, so the work is types ×
                // persons × existing certificates. For example, 3 types, 10 persons and 30
                // existing rows give 900 checks.
                buildCertificateList(operationKey, conCertType, filPerson, existCertificates, certListForAdd, certListForUpdate, certListForDel);
            }
        }
        LOG.info("CertificateDomainService.initCertificate certListForAdd : {}", certListForAdd.size());
        LOG.info("CertificateDomainService.initCertificate certListForUpdate : {}", certListForUpdate.size());
        LOG.info("CertificateDomainService.initCertificate certListForDel : {}", certListForDel.size());
        //批量新增证件库证件
        if (!certListForAdd.isEmpty()) {
            // Adds, then updates, then deletes are issued as three separate helper calls, and an
            // empty list skips its call entirely.
            CERTIFICATE_HELPER.save(certListForAdd.toArray(new DynamicObject[0]));
        }
        //批量修改证件库证件
        if (!certListForUpdate.isEmpty()) {
            CERTIFICATE_HELPER.update(certListForUpdate.toArray(new DynamicObject[0]));
        }
        //批量删除证件库证件
        if (!certListForDel.isEmpty()) {
            CERTIFICATE_HELPER.delete(certListForDel.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Decides the outcome for one control type and one archive by appending to exactly one of the
     * three shared lists, or to none. Nothing is persisted here; initCertificate writes the lists
     * afterwards.
     */
    private void buildCertificateList(String operationKey, DynamicObject conCertType, DynamicObject filPerson, DynamicObject[] existCertificates, List<DynamicObject> certListForAdd, List<DynamicObject> certListForUpdate, List<DynamicObject> certListForDel) {
        Long conCertTypeId = conCertType.getLong("id");
        String controlClassify = conCertType.getString("controlclassify");
        Long filPersonId = filPerson.getLong("id");
        Long personId = filPerson.getLong("person.id");
        DynamicObject org = filPerson.getDynamicObject("org");
        DynamicObjectCollection manageOrgs = filPerson.getDynamicObjectCollection("manageorg");
        // Manage orgs come from a multi-select collection whose rows hold the org id in
        // fbasedataid_id.
        List<Long> manageOrgIds = manageOrgs.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toList());
        Long manageOrgId = 0L;
        // For controlclassify "0" the manage org is the first on-business org found among the
        // person's manage orgs. If none is found, manageOrgId stays 0, as an empty manageorg reads
        // back, so a later match still finds the certificate. Otherwise primanageorg must be set.
        if (HRStringUtils.equals(controlClassify, "0")) {
            DynamicObject[] manageOrgObj = MANAGE_ORG_RANGE_QUERY_SERVICE.getOnBusManageOrgInfo(controlClassify, manageOrgIds);
            if (manageOrgObj != null && manageOrgObj.length > 0) {
                // When several on-business orgs are returned, only the first one is used.
                manageOrgId = manageOrgObj[0].getDynamicObject("manageorg").getLong("id");
            }
        } else {
            manageOrgId = filPerson.getDynamicObject("primanageorg").getLong("id");
        }
        // 保存档案
        if (operationKey.equals("save")) {
            // Each of the person's certificates takes the manage org of its own type.
            for (DynamicObject dynamicObject : existCertificates) {
                Long existPersonId = dynamicObject.getLong("person.id");
                //证件是否已存在
                if (personId.equals(existPersonId) && conCertTypeId.equals(dynamicObject.getLong("concerttype.id"))) {
                    dynamicObject.set("manageorg", manageOrgId);
                    certListForUpdate.add(dynamicObject);
                }
            }
            // Returning here keeps save from reaching the exact-match and add logic below.
            return;
        }

        //证件库证件信息
        for (DynamicObject dynamicObject : existCertificates) {
            Long existConCertTypeId = dynamicObject.getDynamicObject("concerttype").getLong("id");
            Long existPersonId = dynamicObject.getLong("person.id");
            Long existManageOrgId = dynamicObject.getLong("manageorg.id");
            //证件是否已存在
            if (conCertTypeId.equals(existConCertTypeId) && personId.equals(existPersonId)
                    && existManageOrgId.equals(manageOrgId)) {
                // Only the first matching certificate is handled, because the branch below always
                // returns.
                String stockStatus = dynamicObject.getString("stockstatus");
                // 审核或启用
                if (operationKey.equals("audit") || operationKey.equals("enable")) {
                    if (stockStatus.equals(CertStockStatusEnum.STATUS_TOOUT.getKey())) {
                        dynamicObject.set("stockstatus", CertStockStatusEnum.STATUS_IN.getKey());
                    } else if (stockStatus.equals(CertStockStatusEnum.STATUS_OUT.getKey())) {
                        dynamicObject.set("stockstatus", CertStockStatusEnum.STATUS_NOTIN.getKey());
                    }
                    dynamicObject.set("filperson", filPerson);
                    dynamicObject.set("org", org);
                    certListForUpdate.add(dynamicObject);
                } else if (operationKey.equals("unaudit") || operationKey.equals("disable")) {
                    // On unaudit or disable, a NOTIN certificate is moved to OUT with managestatus
                    // cleared when it has certificate info, or deleted when it has none, and IN
                    // becomes TOOUT. Any other status is left out of every list.
                    if (stockStatus.equals(CertStockStatusEnum.STATUS_NOTIN.getKey())) {
                        //已有证件信息则改为出库，否则删除
                        Long certInfoId = dynamicObject.getLong("certinfo.id");
                        if (certInfoId != null && certInfoId != 0L) {
                            dynamicObject.set("stockstatus", CertStockStatusEnum.STATUS_OUT.getKey());
                            dynamicObject.set("managestatus", "");
                            certListForUpdate.add(dynamicObject);
                        } else {
                            certListForDel.add(dynamicObject);
                        }
                    } else if (stockStatus.equals(CertStockStatusEnum.STATUS_IN.getKey())) {
                        dynamicObject.set("stockstatus", CertStockStatusEnum.STATUS_TOOUT.getKey());
                        certListForUpdate.add(dynamicObject);
                    }
                }
                return;
            }
        }
        // Reached only when no existing certificate matched. Only audit and enable create one;
        // unaudit or disable with no match changes nothing.
        if (operationKey.equals("audit") || operationKey.equals("enable")) {
            // A new certificate starts enabled and NOTIN, under the manage org worked out above.
            DynamicObject certificateForAdd = CERTIFICATE_HELPER.generateEmptyDynamicObject();
            certificateForAdd.set("concerttype", conCertTypeId);
            certificateForAdd.set("filperson", filPersonId);
            certificateForAdd.set("person", personId);
            certificateForAdd.set("stockstatus", CertStockStatusEnum.STATUS_NOTIN.getKey());
            certificateForAdd.set("enable", "1");
            certificateForAdd.set("org", org);
            certificateForAdd.set("manageorg", manageOrgId);
            certListForAdd.add(certificateForAdd);
        }
    }

    /**
     * 修改已过期证件信息的有效状态
     *
     * @return : 修改的条数
     */
    public int updateEffectiveStatus() {
        // Selects enabled, effective info whose pervaldate is before the start of today (the
        // valid-until day still counts as valid), and marks it not effective. It returns the count
        // the update reports, which is 0 when nothing matched.
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Truncation sets the cutoff to midnight at the start of today, so any pervaldate on an
        // earlier day is selected and one falling on today is not.
        Date nowDate = DateUtils.truncate(HRDateTimeUtils.getNowDate(), Calendar.DATE);
        //有效且已过有效截止日期
        QFilter qFilter1 = new QFilter("effectivestatus", "=", "1");
        QFilter qFilter2 = new QFilter("pervaldate", "<", nowDate);
        // Only id, effectivestatus and certificate are loaded for the rows passed to update.
        DynamicObject[] certInfoList = CERTINFO_HELPER.query("id,effectivestatus,certificate", new QFilter[]{qFilter, qFilter1, qFilter2});
        Arrays.stream(certInfoList).forEach(object -> object.set("effectivestatus", "0"));
        // The count is the length of the array returned by update.
        return CERTINFO_HELPER.update(certInfoList).length;
    }

    /**
     * 批量修改证件
     *
     * @param certificates ： 证件
     */
    public void batchUpdateCert(DynamicObject[] certificates) {
        CERTIFICATE_HELPER.update(certificates);
    }

    /**
     * 修改借出登记
     *
     * @param certLentOutRegs
     */
    public void updateLentOutRegs(DynamicObject[] certLentOutRegs) {
        CERTLENTOUTREGHELPER.update(certLentOutRegs);
    }

    /**
     * 删除证件借出登记
     *
     * @param faId
     */
    public void delToLentOutReg(Long faId) {
        // Deletes every lent-out row carrying this faid, however many there are.
        QFilter qFilter = new QFilter("faid", "=", faId);
        CERTLENTOUTREGHELPER.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Builds one lent-out row per certificate id, all tied to faId. Duplicate ids give duplicate
     * rows, and an empty list saves nothing.
     */
    public void saveLentOutRegs(Long faId, List<Long> certIds) {
        List<DynamicObject> lentOutRegs = new ArrayList<>(4);
        for (Long certId : certIds) {
            DynamicObject obj = CERTLENTOUTREGHELPER.generateEmptyDynamicObject();
            obj.set("faid", faId);
            obj.set("certificate", certId);
            lentOutRegs.add(obj);
        }
        if (!lentOutRegs.isEmpty()) {
            CERTLENTOUTREGHELPER.save(lentOutRegs.toArray(new DynamicObject[lentOutRegs.size()]));
        }
    }

    /**
     * 保存证件
     *
     * @param certificates
     */
    public void saveCertificate(DynamicObject[] certificates) {
        CERTIFICATE_HELPER.save(certificates);
    }

    public void saveCertInfo(DynamicObject[] certinfos) {
        //重置有效状态
        setCertEffectiveStatus(certinfos);
        CERTINFO_HELPER.save(certinfos);
    }

    /**
     * Sets enable and status on each row in place, and sets effectivestatus to 0 when
     * HRDateTimeUtils.dayAfter reports the current time as after pervaldate, or to 1 otherwise.
     * Nothing is saved here.
     */
    public void setCertEffectiveStatus(DynamicObject[] certinfos) {
        for (DynamicObject certinfo : certinfos) {
            // 设置为启用、已审核状态
            certinfo.set("enable", "1");
            certinfo.set("status", "C");

            Date pervalDate = certinfo.getDate("pervaldate");
            Date date = HRDateTimeUtils.getNowDate();
            if (HRDateTimeUtils.dayAfter(date, pervalDate)) {
                certinfo.set("effectivestatus", "0");
            } else {
                certinfo.set("effectivestatus", "1");
            }
        }
    }

    /**
     * Loads every control certificate type, since the filter only requires a non-null id. A type
     * whose number or name differs from its linked credentialstype gets both copied from it, and
     * types without a credentialstype are skipped.
     */
    public void updateConCertType() {
        HRBaseServiceHelper conCertHelp = new HRBaseServiceHelper("soefam_concerttype");
        QFilter qFilter = new QFilter("id", "is not null", null);
        DynamicObject[] conCertDyn = conCertHelp.loadDynamicObjectArray(qFilter.toArray());
        List<DynamicObject> updateConDyn = new ArrayList<>(conCertDyn.length);
        for (DynamicObject dynObj : conCertDyn) {
            if (dynObj.get("credentialstype") == null) {
                continue;
            }
            if (!dynObj.getDynamicObject("credentialstype").getString("number").equals(dynObj.getString("number"))
                    || !dynObj.getDynamicObject("credentialstype").getString("name").equals(dynObj.getString("name"))) {
                dynObj.set("number", dynObj.getDynamicObject("credentialstype").get("number"));
                dynObj.set("name", dynObj.getDynamicObject("credentialstype").get("name"));
                updateConDyn.add(dynObj);
            }
        }
        // update is called even when no type changed, with an empty array.
        conCertHelp.update(updateConDyn.toArray(new DynamicObject[0]));
    }

    public DynamicObject generateCertInReg() {
        return CERTINREG_HELPER.generateEmptyDynamicObject();
    }

    public DynamicObject generateCertInfo() {
        return CERTINFO_HELPER.generateEmptyDynamicObject();
    }

    public void saveCerInReg(DynamicObject[] certInRegs) {
        CERTINREG_HELPER.save(certInRegs);
    }

    public void saveOnlyCertInfo(DynamicObject[] certInfos) {
        CERTINFO_HELPER.save(certInfos);
    }

    public void updateCertIfiCate(DynamicObject[] certIfiCates) {
        CERTIFICATE_HELPER.update(certIfiCates);
    }

    public void updateCertInfo(DynamicObject[] certInfos) {
        CERTINFO_HELPER.update(certInfos);
    }

    /**
     * Removes every certificate info row created by the given initialization batch.
     */
    public void deleteCertInfoByBatchNumber(Long batchNumber) {
        QFilter filter = new QFilter("initbatch", "=", batchNumber);
        CERTINFO_HELPER.deleteByFilter(filter.toArray());
    }

    /**
     * Removes the in-storage rows of all the given certificates, not just the latest ones.
     */
    public void deleteCertInRegByCertIfiCateIds(List<Long> certIfiCateIds) {
        QFilter filter = new QFilter("certificate", "in", certIfiCateIds);
        CERTINREG_HELPER.deleteByFilter(filter.toArray());
    }

    /**
     * Removes every certificate created by the given initialization batch.
     */
    public void deleteCertIfiCateByBatchNumber(Long batchNumber) {
        QFilter filter = new QFilter("initbatch", "=", batchNumber);
        CERTIFICATE_HELPER.deleteByFilter(filter.toArray());
    }

    public void updateManageOrg(Long manageOrgId) {
        // Every certificate returned for control type "0" is moved to the given manage org and
        // written back in one update.
        DynamicObject[] certificateList = CERTIFICATE_QUERY_SERVICE.getCertificateByConType("0");
        Arrays.stream(certificateList).forEach(dynamicObject -> dynamicObject.set("manageorg", manageOrgId));
        CERTIFICATE_HELPER.update(certificateList);
    }

}
