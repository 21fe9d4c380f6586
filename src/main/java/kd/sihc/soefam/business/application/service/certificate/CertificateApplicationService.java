/*
 * Carries out certificate workflow steps: creating certificates for filing persons and contract
 * certificate types, reading certificate data through OCR, and moving stock and manage statuses as
 * registrations and lending applications proceed. The step methods pick target statuses and pass
 * them to initCertificateStockStatusSpecial and initCertificateManageStatusSpecial. Those helpers
 * change the objects only in memory, and the calling step then saves them through the domain
 * service. Manage-status changes also look up pending to-lend-out registrations and raise
 * shared-service tasks for certificates that end up to-lend-out.
 */
package kd.sihc.soefam.business.application.service.certificate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.application.external.ocr.OcrExternalService;
import kd.sihc.soefam.business.application.external.task.SscTaskExternalService;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.queryservice.BaseDataQueryService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.CommonOperationKeyConstants;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.constants.ocr.OcrParamConstants;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;

public class CertificateApplicationService implements OcrParamConstants, CommonOperationKeyConstants, CertificateConstants {

    private static final Log LOG = LogFactory.getLog(CertificateApplicationService.class);

    /**
     * Each service is resolved once when the class loads, and that single instance is shared by
     * all instances and calls of this class.
     */
    private static final BaseDataQueryService BASE_DATA_QUERY_SERVICE = ServiceFactory.getService(BaseDataQueryService.class);

    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE = ServiceFactory.getService(FilPersonQueryService.class);

    private static final CertificateDomainService CERTIFICATE_DOMAIN_SERVICE = ServiceFactory.getService(CertificateDomainService.class);

    private static final OcrExternalService OCR_EXTERNAL_SERVICE = ServiceFactory.getService(OcrExternalService.class);

    /**
     * 根据备案信息批量初始化备案对应证照
     *
     * @param operationKey 操作key
     * @param filPersons   备案数据
     */
    public void initCertificate(String operationKey, DynamicObject[] filPersons) {
        // Nothing is initialised when there are no contract certificate types, whether the query
        // returns null or an empty array.
        DynamicObject[] conCertTypes = BASE_DATA_QUERY_SERVICE.getAllConCertType();
        if (conCertTypes != null && conCertTypes.length > 0) {
            CERTIFICATE_DOMAIN_SERVICE.initCertificate(operationKey, filPersons, conCertTypes);
        }
    }

    /**
     * 根据证照类型为所有已审核备案人员初始化证照
     *
     * @param operationKey 操作key
     * @param conCertTypes 证照类型
     */
    public void initCertificateForConType(String operationKey, DynamicObject[] conCertTypes) {
        // Mirrors initCertificate: here the types are given and the persons are all audited filing
        // persons; no call is made when there are none.
        DynamicObject[] filPersons = FIL_PERSON_QUERY_SERVICE.getAllAuditFilPersonInfo();
        if (filPersons != null && filPersons.length > 0) {
            CERTIFICATE_DOMAIN_SERVICE.initCertificate(operationKey, filPersons, conCertTypes);
        }
    }

    /**
     * 获取证照信息,调用 OCR 服务
     *
     * @param formId  业务对象标识
     * @param imgPath 图片
     */
    public JSONObject getCertificateInfoByOCR(String formId, String imgPath) {
        // Returns the recognition area JSON, or null whenever the OCR call fails or does not
        // report success.
        return OCR_EXTERNAL_SERVICE.identifyDocument(formId, imgPath);
    }

    /**
     * 初始化证照管控状态
     */
    public void initCertificateManageStatus(String operationKey, DynamicObject[] certificates) {

        // An empty stock status means the stock status is left alone, but an empty manage status
        // is still written by the final else branch of initCertificateManageStatusSpecial. So
        // lentout_reg keeps the stock status and writes to-return, while an unrecognised key keeps
        // the stock status but clears the manage status to an empty string.
        String manageStatus = "";
        String stockStatus = "";

        if("in_reg".equals(operationKey)) {//入库
            stockStatus = CertStockStatusEnum.STATUS_IN.getKey();
            manageStatus = CertManageStatusEnum.STATUS_SAVE.getKey();
        } else if ("lentout_reg".equals(operationKey)) {//借出
            manageStatus = CertManageStatusEnum.STATUS_TORETURN.getKey();
        } else if ("return_reg".equals(operationKey)) {//归还
            manageStatus = CertManageStatusEnum.STATUS_SAVE.getKey();
        } else if ("out_reg".equals(operationKey)) {//出库
            // The ids are gathered so that pending lend-out registrations of these certificates
            // can be found and ended along with the stock-out.
            List<Long> certificateIds = Arrays.stream(certificates).map(object -> object.getLong("id")).collect(Collectors.toList());
            stockStatus = CertStockStatusEnum.STATUS_OUT.getKey();
            manageStatus = "";

            //证照出库时,终止待借出登记
            DynamicObject[] lentOutRegs = CERTIFICATE_QUERY_SERVICE.queryToLentOutRegByCertIds(certificateIds);
            if(lentOutRegs !=null && lentOutRegs.length > 0){
                Arrays.stream(lentOutRegs).forEach(object -> {
                    // Every matched registration gets state "2" and latestrecord "0". Afterwards
                    // only the first element of the array is flagged latestrecord "1", so which
                    // one that is depends on the query's ordering.
                    object.set("registerstate", "2");
                    object.set("latestrecord", "0");
                    object.set("remark", ResManager.loadKDString("基于证照出库终止借出", "CertificateApplicationService_0", "sihc-soefam-business", new Object[0]));
                });
                lentOutRegs[0].set("latestrecord", "1");
            }
            // This update is called even when the query found no registrations.
            CERTIFICATE_DOMAIN_SERVICE.updateLentOutRegs(lentOutRegs);
        } else if ("over_reg".equals(operationKey)) {//结束
            manageStatus = CertManageStatusEnum.STATUS_SAVE.getKey();
        }

        // replace_reg skips both status helpers, so the certificates are saved with whatever
        // values the caller already set on them.
        if(!"replace_reg".equals(operationKey)){//证照替换不走此逻辑
            initCertificateStockStatusSpecial(certificates, stockStatus);
            initCertificateManageStatusSpecial(certificates, manageStatus);
        }
        CERTIFICATE_DOMAIN_SERVICE.batchUpdateCert(certificates);

    }

    /**
     * 初始化证照信息
     *
     * @param operationKey 操作key
     * @param certInfos   证照信息数据
     */
    public DynamicObject[] initCertinfo(String operationKey, DynamicObject[] certInfos) {
        // For in_reg, an incoming info whose certificate already has an effective info is merged
        // into that existing record, and the record is saved in its place. Other infos are saved
        // as given, and the returned array keeps the input order and length. For example, inputs
        // for certificates 5 and 6, with an effective info only for 5, return the effective info
        // of 5 with copied fields, then the new info for 6.
        if ("in_reg".equals(operationKey)) {
            List<Long> certificateIds = Arrays.stream(certInfos).map(object -> object.getLong("certificate.id")).collect(Collectors.toList());
            DynamicObject[] effCertInfos = CERTIFICATE_QUERY_SERVICE.queryEffCertInfoByCertificateIds(certificateIds);
            // Collectors.toMap throws IllegalStateException on a repeated key, so the query must
            // return at most one effective info per certificate.
            Map<Long, DynamicObject> effCertInfoMap = Arrays.stream(effCertInfos).collect(
                    Collectors.toMap(o -> o.getLong("certificate.id"), o -> o));
            Set<Long> effCertInfoIds = effCertInfoMap.keySet();
            List<DynamicObject> certInfosForSave = new ArrayList<>(certInfos.length);
            for (DynamicObject certInfo : certInfos) {
                Long certificateId = certInfo.getLong("certificate.id");
                if (effCertInfoIds.contains(certificateId)) {
                    DynamicObject effCertInfo = effCertInfoMap.get(certificateId);
                    copyCertInfo(effCertInfo, certInfo);
                    certInfosForSave.add(effCertInfo);
                } else {
                    certInfosForSave.add(certInfo);
                }
            }
            DynamicObject[] certInfoSaves = certInfosForSave.toArray(new DynamicObject[0]);
            CERTIFICATE_DOMAIN_SERVICE.saveCertInfo(certInfoSaves);
            return certInfoSaves;
        } else {
            // Every other operation key saves the infos unchanged and returns the same array.
            CERTIFICATE_DOMAIN_SERVICE.saveCertInfo(certInfos);
            return certInfos;
        }

    }

    /**
     * 复制证照信息到已生效的证照信息
     */
    private void copyCertInfo(DynamicObject effCertInfo, DynamicObject certInfo) {
        // Only these nine fields are copied; the effective record keeps its own id and every field
        // not listed here.
        effCertInfo.set("certificate", certInfo.getDynamicObject("certificate"));
        effCertInfo.set("certnumber", certInfo.getString("certnumber"));
        effCertInfo.set("signdate", certInfo.getDate("signdate"));
        effCertInfo.set("pervaldate", certInfo.getDate("pervaldate"));
        effCertInfo.set("signorg", certInfo.getString("signorg"));
        effCertInfo.set("signplace", certInfo.getString("signplace"));
        effCertInfo.set("remarks", certInfo.getString("remarks"));
        effCertInfo.set("org", certInfo.getDynamicObject("org"));
        effCertInfo.set("faceimage", certInfo.getString("faceimage"));
    }

    /**
     * 初始化证照状态
     */
    public void initCertificateManageStatus(String operationKey, DynamicObject faObj) {
        // fa_apply marks the unused (" ") lend-out registrations of this application state "0" and
        // stamps the application id on the certificates. fa_over ends the waiting ("0") ones with
        // "2" and gives their to-lend-out certificates save again (others keep their status). Any
        // other key writes an empty manage status.
        Long faId = faObj.getLong("id");

        //该单据关联的证照借出登记（结束时取待借出的）
        DynamicObject[] lentOutRegs = "fa_over".equals(operationKey)
                ? CERTIFICATE_QUERY_SERVICE.queryToLentOutRegByFaIds(faId)
                : CERTIFICATE_QUERY_SERVICE.queryUnUseLentOutRegByFaIds(faId);
        // Every registration must reference a certificate. The certificates are then reloaded with
        // only the fields the status logic below reads and writes.
        List<Long> certIds = Arrays.stream(lentOutRegs).map(object -> object.getDynamicObject("certificate").getLong("id")).collect(Collectors.toList());
        DynamicObject[] certificates = CERTIFICATE_QUERY_SERVICE.queryById("id,managestatus,recentfaid", certIds);

        String manageStatus = "";

        if("fa_apply".equals(operationKey)) {//申请

            Arrays.stream(lentOutRegs).forEach(object -> object.set("registerstate", "0"));
            // The registrations are saved before initCertificateManageStatusSpecial queries
            // pending registrations again, so that query runs against their new state.
            CERTIFICATE_DOMAIN_SERVICE.updateLentOutRegs(lentOutRegs);

            Arrays.stream(certificates).forEach(object -> object.set("recentfaid", faId));
            manageStatus = CertManageStatusEnum.STATUS_TOLENTOUT.getKey();
        } else if ("fa_over".equals(operationKey)) {//结束
            Arrays.stream(lentOutRegs).forEach(object -> object.set("registerstate", "2"));
            // As in the apply branch, the registrations are saved before the status helper queries
            // pending registrations again.
            CERTIFICATE_DOMAIN_SERVICE.updateLentOutRegs(lentOutRegs);
            manageStatus = CertManageStatusEnum.STATUS_SAVE.getKey();
            // Suppose the certificates are in to-lend-out, save and to-return. Only the
            // to-lend-out one is kept and turned back to save, or stays to-lend-out if another
            // pending registration still refers to it. The other two are neither changed nor
            // saved.
            certificates = Arrays.stream(certificates).filter(object -> CertManageStatusEnum.STATUS_TOLENTOUT.getKey()
                    .equals(object.getString("managestatus"))).toArray(DynamicObject[]::new);
        }
        // For fa_apply, only certificates currently in save move to to-lend-out and get tasks, but
        // the recentfaid stamp is saved on all of them by the next line.
        initCertificateManageStatusSpecial(certificates, manageStatus);
        CERTIFICATE_DOMAIN_SERVICE.batchUpdateCert(certificates);
    }

    /**
     * 证照流转时，初始化证照库存状态
     */
    public void initCertificateStockStatusSpecial(DynamicObject[] certificates, String stockStatus) {
        //库存状态为空时不修改
        if(HRStringUtils.isNotEmpty(stockStatus)){
            // A null or empty stock status leaves every stock status untouched; otherwise all
            // certificates get the same value, in memory only.
            for (DynamicObject obj : certificates) {
                obj.set("stockstatus", stockStatus);
            }
        }
    }

    /**
     * 证照操作流转时，初始化证照管控状态，这部分有规则限制
     */
    public void initCertificateManageStatusSpecial(DynamicObject[] certificates, String manageStatus) {
        // Pending to-lend-out registrations are looked up for all given certificates at the start,
        // which gives the ids of certificates that still have one.
        List<Long> certIds = Arrays.stream(certificates).map(object -> object.getLong("id")).collect(Collectors.toList());
        DynamicObject[] certLentOutRegs = CERTIFICATE_QUERY_SERVICE.queryToLentOutRegByCertIds(certIds);
        List<Long> certToLentOutRegIds = Arrays.stream(certLentOutRegs).map(object -> object.getLong("certificate.id")).collect(Collectors.toList());

        // Collects the ids of certificates that end up to-lend-out in this call, because only
        // these get shared-service tasks below.
        List<Long> certificateIds = new ArrayList<>(10);

        for (DynamicObject obj : certificates) {

            // There are three cases. A to-lend-out target applies only to certificates now in
            // save. A save target becomes to-lend-out instead while a pending registration refers
            // to the certificate. Any other value, including an empty string, is written as it is.
            // For example, with a save target, certificate 7 with a pending registration becomes
            // to-lend-out and gets a task, while certificate 8 without one becomes save.
            if(manageStatus.equals(CertManageStatusEnum.STATUS_TOLENTOUT.getKey())){
                //只有在初始状态下，才能变更为待借出状态
                String oldManageStatus = obj.getString("managestatus");
                if(oldManageStatus.equals(CertManageStatusEnum.STATUS_SAVE.getKey())){
                    obj.set("managestatus", manageStatus);
                    certificateIds.add(obj.getLong("id"));
                }
            } else if (manageStatus.equals(CertManageStatusEnum.STATUS_SAVE.getKey())) {
                //若仍有待借出登记引用当前证照，则变更为待借出
                if(certToLentOutRegIds.contains(obj.getLong("id"))){
                    obj.set("managestatus", CertManageStatusEnum.STATUS_TOLENTOUT.getKey());
                    certificateIds.add(obj.getLong("id"));
                } else {
                    obj.set("managestatus", manageStatus);
                }

            } else {
                obj.set("managestatus", manageStatus);

            }

        }

        //待办任务
        try{
            // Tasks are created before the caller saves the certificates. A failure is logged and
            // swallowed, so the status changes are still saved. No task is made when no ids were
            // collected or when the shared-service switch is off.
            SscTaskExternalService.createTask4HRNotActivity("soefam_certlend_ssc", certificateIds);
        } catch (Exception e) {
            LOG.info("CertificateApplicationService.initCertificateManageStatusSpecial.createTask4HRNotActivity.exception:{}", e);
        }

    }

    /**
     * 生成待借出证照登记
     */
    public void generateToLentOutReg(DynamicObject faObj, DynamicObject[] conCertObjs, DynamicObject[] filingObjs) {
        // Finds the certificates of the given filing persons and contract certificate types, then
        // builds this application's to-lend-out registrations from their ids.
        List<Long> filPersonIds = Arrays.stream(filingObjs).map(object -> object.getLong("id")).collect(Collectors.toList());
        List<Long> conCertTypeIds = Arrays.stream(conCertObjs).map(object -> object.getLong("id")).collect(Collectors.toList());
        DynamicObject[] certificates = CERTIFICATE_QUERY_SERVICE.queryByFilPersonAndConCertType(filPersonIds, conCertTypeIds);
        List<Long> certIds = Arrays.stream(certificates).map(object -> object.getLong("id")).collect(Collectors.toList());
        Long faId = faObj.getLong("id");
        // The delete for faId runs first and the save of registrations for certIds second;
        // reversing the two calls would run the delete after the new registrations exist.
        CERTIFICATE_DOMAIN_SERVICE.delToLentOutReg(faId);
        CERTIFICATE_DOMAIN_SERVICE.saveLentOutRegs(faId, certIds);
    }

    /**
     * The person's certificates get the filing person's org value and are saved first. Their
     * certificate infos are then loaded by certificate id, given the same org and saved. Nothing
     * changes when the person has no certificates, whether the query returns null or an empty
     * array.
     */
    public void updateCertOrg(DynamicObject filPerson) {
        //修改人员时用到， 修改证照、证照信息的组织
        Long personId = filPerson.getLong("person.id");
        DynamicObject[] certificates = CERTIFICATE_QUERY_SERVICE.queryCertificateByPersonId(personId);
        LOG.info("CertificateApplicationService.updateCertOrg certificates.length : {} personId : {}", certificates == null ? 0 : certificates.length, personId);
        Long orgId = filPerson.getLong("org");
        if (certificates != null && certificates.length > 0) {
            Arrays.stream(certificates).forEach(dynamicObject -> dynamicObject.set("org", orgId));
            CERTIFICATE_DOMAIN_SERVICE.batchUpdateCert(certificates);
            List<Long> certificateIds = Arrays.stream(certificates).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            DynamicObject[] certinfos = CERTIFICATE_QUERY_SERVICE.queryCertInfoByCertIds(certificateIds);
            if (certinfos != null && certinfos.length > 0) {
                Arrays.stream(certinfos).forEach(dynamicObject -> dynamicObject.set("org", orgId));
                CERTIFICATE_DOMAIN_SERVICE.saveCertInfo(certinfos);
            }
        }
    }

}
