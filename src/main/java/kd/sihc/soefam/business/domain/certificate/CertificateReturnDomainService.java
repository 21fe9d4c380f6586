/*
 * Handles returning certificates. It finds return-registration rows still in registerstate "0" for
 * given certificates, then marks the chosen rows returned. updateCertreturn first clears
 * latestrecord on the certificates' current latest rows through setHistoryOld. It then loads the
 * rows matching both the given faid and certificate ids, copies each page entry's return date,
 * remark and goabroad, sets state "1" and latestrecord "1", and saves them in one batch. It also
 * adds each entry's certificate object to the caller's list for the caller to save.
 * checkEffectLicense cancels a button click when the license check for the entries' people fails.
 */
package kd.sihc.soefam.business.domain.certificate;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertreturnregHelper;
import kd.sihc.soefam.business.domain.license.LicenseService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * @Description 归还领域服务类
 */
public class CertificateReturnDomainService {

    private static final CertreturnregHelper CERTRETURNREGHELPER = CertreturnregHelper.init();

    private static final LicenseService LICENSE_SERVICE = ServiceFactory.getService(LicenseService.class);

    /**
     * @Desc 获取FA单号
     */
    public DynamicObject[] getFaidsByCertId(Long pkValue) {

        // Only faid is loaded, for the one certificate's rows whose registerstate is "0".
        QFilter certIdQFilter = new QFilter("certificate", "=", pkValue);
        QFilter stateQFilter = new QFilter("registerstate", "=", "0");
        certIdQFilter.and(stateQFilter);

        return CERTRETURNREGHELPER.query("faid", certIdQFilter.toArray());
    }

    /**
     * @Desc 根据证书id集合获取未归还的证书归还登记单，按证书id映射
     */
    public Map<Long, DynamicObject> getnewFaidsByCertId(List<Long> idList) {

        // 查询登记状态为已登记（即未归还）的记录
        QFilter certIdQFilter = new QFilter("certificate", "in", idList);
        QFilter stateQFilter = new QFilter("registerstate", "=", "0");
        certIdQFilter.and(stateQFilter);

        // Sorting by modifytime descending matters for the merge below: it keeps the first row
        // met. For example, if certificate 7 has open rows modified at 10:00 and 09:00, the 10:00
        // row is mapped.
        DynamicObject[] returnRegs = CERTRETURNREGHELPER.query("faid,certificate", certIdQFilter.toArray(), " modifytime desc");
        return Arrays.stream(returnRegs).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("certificate.id"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * @Description 逐条归还功能接口：更新归还登记表，并收集待更新的证书
     */
    public void updateCertreturn(DynamicObjectCollection entryEntity, List<DynamicObject> updateCertObjectList, List<Long> certificateIds, List<Long> faids) {

        // 设置已归还里面的记录状态最新记录为否
        setHistoryOld(certificateIds);

        // 查询归还登记数据
        QFilter faidQFilter = new QFilter("faid", "in", faids);
        QFilter certIdQFilter = new QFilter("certificate", "in", certificateIds);
        faidQFilter.and(certIdQFilter);
        List<String> propList = Arrays.asList("certificate", "faid", "registerstate", "returndate", "remark", "modifytime", "modifier", "latestrecord", "goabroad");
        String properties = String.join(",", propList);
        DynamicObject[] dynamicObjects = CERTRETURNREGHELPER.query(properties, faidQFilter.toArray());
        // Rows are keyed by certificate id and faid joined with an underscore, such as "7_3001";
        // duplicate keys keep the first row.
        Map<String, DynamicObject> returnRegMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("certificate.id") + "_" + dynamicObject.getLong("faid"), Function.identity(), (v1, v2) -> v1));
        for (DynamicObject object : entryEntity) {
            // Each entry needs a loaded row with the same certificate and faid. Otherwise the
            // lookup gives null and the set calls throw a NullPointerException.
            DynamicObject dynamicObject = returnRegMap.get(object.getLong("certificateentity.id") + "_" + object.getLong("faid"));
            dynamicObject.set("returndate", object.get("returndate"));
            dynamicObject.set("remark", object.get("remark"));
            dynamicObject.set("goabroad", object.get("goabroad"));
            // State "1" marks the row as returned. Because setHistoryOld already cleared the older
            // flags, latestrecord "1" makes these rows the certificate's latest.
            dynamicObject.set("registerstate", "1");
            dynamicObject.set("latestrecord", "1");
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", UserServiceHelper.getCurrentUserId());

            // 更新证书列表中最新提交的证书信息
            buildUpdateData(updateCertObjectList, object);
        }
        // The returned rows are saved together after the loop, whereas the flag clearing in
        // setHistoryOld was saved before the loop began.
        CERTRETURNREGHELPER.update(dynamicObjects);
    }

    /**
     * @Description 设置历史记录最新记录为否
     **/
    public void setHistoryOld(List<Long> certificateIds) {
        QFilter certIdQFilter = new QFilter("certificate", "in", certificateIds);
        QFilter latestrecordQFilter = new QFilter("latestrecord", "=", "1");
        certIdQFilter.and(latestrecordQFilter);
        DynamicObject[] latestReturnRegs = CERTRETURNREGHELPER.query("latestrecord", certIdQFilter.toArray());
        // When no latest row exists, nothing is written.
        if (latestReturnRegs != null && latestReturnRegs.length > 0) {
            Arrays.stream(latestReturnRegs).forEach(dynamicObject -> dynamicObject.set("latestrecord", "0"));
            CERTRETURNREGHELPER.update(latestReturnRegs);
        }
    }

    /**
     * Adds the certificate object the entry references to the caller's list, with certinfo set
     * from that same object. Entries that share a certificate are not filtered, so it is added
     * once per entry.
     */
    private void buildUpdateData(List<DynamicObject> dynamicObjectList, DynamicObject dyObj) {
        DynamicObject certificateObj = dyObj.getDynamicObject("certificateentity");
        certificateObj.set("certinfo", dyObj.getDynamicObject("certificateentity").get("certinfo"));
        dynamicObjectList.add(certificateObj);
    }

    /**
     * @Description 校验分录人员的许可，不通过时取消点击
     */
    public void checkEffectLicense(IFormView view, BeforeClickEvent evt) {
        DynamicObjectCollection entity = view.getModel().getEntryEntity("entryentity");
        // Person ids are deduplicated, so each person is checked once even if they hold several
        // certificates in the entries.
        List<Long> personIdList = entity.stream().map(obj -> obj.getLong("certificateentity.person.id")).distinct().collect(Collectors.toList());
        boolean validateSecurity = LICENSE_SERVICE.isValidateSecurity(view, personIdList, "soefam_certificate", ResManager.loadKDString("归还登记", "CertificateReturnDomainService_0", "sihc-soefam-business", new Object[0]));
        // Cancelling the click stops the button's action, so no return is registered unless the
        // license check passes.
        if (!validateSecurity) {
            evt.setCancel(true);
        }
    }
}
