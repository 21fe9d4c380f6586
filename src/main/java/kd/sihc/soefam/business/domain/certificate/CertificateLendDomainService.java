/*
 * Registers certificates as lent out or as moved to register state "2", and checks person licenses
 * before batch operations. Both update methods follow the same steps. They first set latestrecord
 * to "0" on the previous latest rows, then load register rows by certificate and faid. Each form
 * entry is matched to its row by a "certificateId_faid" key, and the rows are stamped and
 * batch-updated. Lending also saves one return-register row per entry. Both methods append each
 * entry's certificate object to a caller-supplied list, which this class does not save.
 */
package kd.sihc.soefam.business.domain.certificate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertlentoutregHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertreturnregHelper;
import kd.sihc.soefam.business.domain.license.LicenseService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class CertificateLendDomainService {
    /**
     * Static helpers are built once when the class loads and are shared by the instance methods
     * and the static history methods.
     */
    private static final CertlentoutregHelper CERTLENTOUTREGHELPER = CertlentoutregHelper.init();
    private static final CertreturnregHelper CERTRETURNREGHELPER = CertreturnregHelper.init();
    private static final LicenseService LICENSE_SERVICE = ServiceFactory.getService(LicenseService.class);

    /**
     * Only the faid field is loaded, and only for rows of this certificate whose registerstate is
     * "0". An empty array means no such rows.
     */
    public DynamicObject[] getFaidsByCertId(Long pkValue) {
        QFilter certidQFilter = new QFilter("certificate", QCP.equals, pkValue);
        QFilter stateQFilter = new QFilter("registerstate", QCP.equals, "0");
        // The state condition is and-ed onto the certificate filter, so toArray below carries both
        // conditions.
        certidQFilter.and(stateQFilter);
        return CERTLENTOUTREGHELPER.query("faid", certidQFilter.toArray());
    }

    /**
     * Maps each certificate id to one faid, taken from its registerstate "0" rows.
     */
    public Map<Long, Long> getnewFaidsByCertId(List<Long> idList) {
        QFilter certidQFilter = new QFilter("certificate", QCP.in, idList);
        QFilter stateQFilter = new QFilter("registerstate", QCP.equals, "0");
        certidQFilter.and(stateQFilter);
        // Sorting by modifytime descending matters, because the merge function below keeps the
        // first value per key. Example: certificate 101 has rows with faid 7 (modified later) and
        // faid 5, so the map gets 101 -> 7.
        DynamicObject[] query = CERTLENTOUTREGHELPER.query("faid,certificate", certidQFilter.toArray(),
            " modifytime desc");
        return Arrays.stream(query)
            .collect(Collectors.toMap(
                dynamicObject -> dynamicObject.getLong("certificate.id"),
                dynamicObject -> dynamicObject.getLong("faid"), (v1, v2) -> v1));
    }

    /**
     * 更新卡证管理证件借出卡证
     *
     * @param entryentity 证件借出登记信息入参
     */
    public void updateCertlentout(DynamicObjectCollection entryentity,
                                  List<DynamicObject> updateCertObjectList,
                                  List<Long> certificateIds, List<Long> faids) {
        // Runs before the rows are loaded, so the earlier latest rows in state "1" lose their
        // latestrecord flag. The rows updated below then become the only latest ones.
        setLendHistoryOld(certificateIds);
        List<DynamicObject> returnRegList = new ArrayList<>(entryentity.size());
        // The in-filters on the two id lists can match certificate/faid pairs that no entry
        // contains. Such rows are still loaded and passed to the update unchanged.
        DynamicObject[] certLends = getCertLends(certificateIds, faids);
        // The key joins certificate id and faid with "_". Example: certificate 101 and faid 7 give
        // "101_7". Duplicate keys keep the first row.
        Map<String, DynamicObject> loanObjMap =
            Arrays.stream(certLends)
                .collect(
                    Collectors.toMap(
                        dynamicObject ->
                            dynamicObject.getLong("certificate.id") + "_" + dynamicObject.getLong("faid"),
                        Function.identity(),
                        (v1, v2) -> v1));
        for (DynamicObject object : entryentity) {
            // Rebuilds the same "certificateId_faid" key from the entry's certificateentity id and
            // faid to find its register row.
            DynamicObject dynamicObject = loanObjMap.get(
                object.getLong("certificateentity.id") + "_" + object.getLong("faid"));
            dynamicObject.set("lenddate", object.get("lenddate"));
            dynamicObject.set("remark", object.get("remark"));
            // The lent row becomes state "1" and the latest record. Its receiver and lenddate are
            // copied from the entry.
            dynamicObject.set("registerstate", "1");
            dynamicObject.set("latestrecord", "1");
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", UserServiceHelper.getCurrentUserId());
            dynamicObject.set("receiver", object.get("receiver"));
            // One return-register row is prepared per entry, starting in registerstate 0. It
            // copies the certificate id, its certinfo id and the faid.
            DynamicObject returnReg = CERTRETURNREGHELPER.generateEmptyDynamicObject();
            returnReg.set("certificate", object.getLong("certificateentity.id"));
            returnReg.set("certinfo", object.getDynamicObject("certificateentity").getLong("certinfo.id"));
            returnReg.set("faid", object.getLong("faid"));
            returnReg.set("registerstate", 0);
            returnRegList.add(returnReg);
            // 更新证件持有状态构建数据
            buildUpdateData(updateCertObjectList, object);
        }
        // 更新证件借出登记数据
        CERTLENTOUTREGHELPER.update(certLends);
        // 保存证件归还登记数据
        CERTRETURNREGHELPER.save(returnRegList.toArray(new DynamicObject[]{}));
    }

    /**
     * 更新卡证管理证件借出卡证
     *
     * @param entryentity 证件借出登记信息入参
     */
    public void updateCertoverreg(DynamicObjectCollection entryentity,
                                  List<DynamicObject> updateCertObjectList,
                                  List<Long> certificateIds, List<Long> faids) {
        // Clears latestrecord only on the earlier rows already in state "2" before the loaded rows
        // are stamped as the new latest state-"2" rows.
        setOverLendHistoryOld(certificateIds);
        DynamicObject[] certLends = getCertLends(certificateIds, faids);
        Map<String, DynamicObject> loanObjMap =
            Arrays.stream(certLends)
                .collect(
                    Collectors.toMap(
                        dynamicObject ->
                            dynamicObject.getLong("certificate.id") + "_" + dynamicObject.getLong("faid"),
                        Function.identity(),
                        (v1, v2) -> v1));
        for (DynamicObject object : entryentity) {
            DynamicObject dynamicObject = loanObjMap.get(
                object.getLong("certificateentity.id") + "_" + object.getLong("faid"));
            // Unlike lending, only remark is copied from the entry. No lenddate or receiver is
            // set, and no return row is created.
            dynamicObject.set("remark", object.get("remark"));
            dynamicObject.set("registerstate", "2");
            dynamicObject.set("latestrecord", "1");
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", UserServiceHelper.getCurrentUserId());
            // 更新证件持有状态构建数据
            buildUpdateData(updateCertObjectList, object);
        }
        // 更新证件借出登记数据
        CERTLENTOUTREGHELPER.update(certLends);
    }

    /**
     * Static, so it can be called without an instance. Only the latestrecord field is loaded,
     * since that is the single value changed. When nothing matches, the update is skipped.
     */
    public static void setLendHistoryOld(List<Long> certificateIds) {
        QFilter certIdQFilter = new QFilter("certificate", QCP.in, certificateIds);
        QFilter latestrecordQFilter = new QFilter("latestrecord", QCP.equals, "1");
        QFilter registerStateQFilter = new QFilter("registerstate", QCP.equals, "1");
        certIdQFilter.and(latestrecordQFilter).and(registerStateQFilter);
        DynamicObject[] latestLendRegs = CERTLENTOUTREGHELPER.query("latestrecord", certIdQFilter.toArray());
        if (latestLendRegs != null && latestLendRegs.length > 0) {
            Arrays.stream(latestLendRegs).forEach(dynamicObject -> dynamicObject.set("latestrecord", "0"));
            CERTLENTOUTREGHELPER.update(latestLendRegs);
        }
    }

    /**
     * Same as setLendHistoryOld, but it targets rows in registerstate "2".
     */
    public static void setOverLendHistoryOld(List<Long> certificateIds) {
        QFilter certIdQFilter = new QFilter("certificate", QCP.in, certificateIds);
        QFilter latestrecordQFilter = new QFilter("latestrecord", QCP.equals, "1");
        QFilter registerStateQFilter = new QFilter("registerstate", QCP.equals, "2");
        certIdQFilter.and(latestrecordQFilter).and(registerStateQFilter);
        DynamicObject[] latestLendRegs = CERTLENTOUTREGHELPER.query("latestrecord", certIdQFilter.toArray());
        if (latestLendRegs != null && latestLendRegs.length > 0) {
            Arrays.stream(latestLendRegs).forEach(dynamicObject -> dynamicObject.set("latestrecord", "0"));
            CERTLENTOUTREGHELPER.update(latestLendRegs);
        }
    }

    /**
     * Loads rows whose faid is in faids and whose certificate is in certificateIds. The property
     * list must include every field the update methods set, plus certificate and faid to build the
     * matching key.
     */
    private DynamicObject[] getCertLends(List<Long> certificateIds, List<Long> faids) {
        QFilter faidQFilter = new QFilter("faid", QCP.in, faids);
        QFilter certIdQFilter = new QFilter("certificate", QCP.in, certificateIds);
        faidQFilter.and(certIdQFilter);
        List<String> propList =
            Arrays.asList(
                new String[]{
                    "certificate",
                    "faid",
                    "registerstate",
                    "lenddate",
                    "remark",
                    "modifytime",
                    "modifier",
                    "latestrecord",
                    "receiver"
                });
        String properties = String.join(",", propList);
        return CERTLENTOUTREGHELPER.query(properties, faidQFilter.toArray());
    }

    /**
     * Appends the certificate object referenced by the entry to the caller's list. Nothing is
     * saved here.
     */
    private void buildUpdateData(List<DynamicObject> dynamicObjectList, DynamicObject dyObj) {
        DynamicObject certificateObj = dyObj.getDynamicObject("certificateentity");
        certificateObj.set("certinfo", dyObj.getDynamicObject("certificateentity").get("certinfo"));
        dynamicObjectList.add(certificateObj);
    }

    /**
     * 批量操作前判断人员license是否有效
     */
    public void checkEffectLicense(IFormView view, BeforeClickEvent evt) {
        // Reads the rows of the form's entryentity grid.
        DynamicObjectCollection entity = view.getModel().getEntryEntity("entryentity");
        //通过entryentity中的 证件-人员FK，获取人员id集合
        List<Long> personIdList = entity.stream()
                .map(obj -> obj.getLong("certificateentity.person.id"))
                .distinct().collect(Collectors.toList());
        // Duplicate person ids are removed first. The license service decides validity for the
        // certificate entity under the localized "lend registration" label. A false result cancels
        // the button click, so the batch operation does not run.
        boolean effectLicense = LICENSE_SERVICE.isValidateSecurity(view, personIdList, "soefam_certificate",
                ResManager.loadKDString("借出登记", "CertificateLendDomainService_0", "sihc-soefam-business"));
        if (!effectLicense) {
            evt.setCancel(true);
        }
    }
}
