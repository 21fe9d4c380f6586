/*
 * Checks whether the given person assignments already appear on an in-progress application bill
 * and builds a localized message naming them, and separately looks up credential type numbers by
 * their orinumber. isExistOnBusAbrApplicant passes the bill lookup to FaApplyQueryService, walks
 * each returned bill's vispersonentity rows, and shrinks the caller's list so only assignments
 * without such a bill remain. queryCredentialsType is a static single-filter query on
 * hbss_credentialstype.
 */
package kd.sihc.soefam.business.application.service.faapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.common.constants.CommonOperationKeyConstants;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.constants.ocr.OcrParamConstants;

/**
 * @description: 因公出国（境）应用层服务
 */
public class FaapplyApplicationService implements OcrParamConstants, CommonOperationKeyConstants, CertificateConstants {
    private static final Log LOG = LogFactory.getLog(FaapplyApplicationService.class);
    private static final HRBaseServiceHelper CREDENTIALSTYPESERVICEHELPER = new HRBaseServiceHelper("hbss_credentialstype");

    /**
     * 检查人员是否已有进行中的因公出国（境）申请单，已有的人员会从 demIds 中移除
     * @param demIds 人员任职ID
     * @param applyFormType 申请单类型
     * @param currentBillId 当前单据ID
     * @return 提示信息，不存在时返回 null
     */
    public String isExistOnBusAbrApplicant(List<Long> demIds, String applyFormType, Long currentBillId) {
        FaApplyQueryService faApplyQueryService = new FaApplyQueryService();
        DynamicObject[] applyBills = faApplyQueryService.getExistOnBusAbrApplicant(demIds, applyFormType, currentBillId);
        // No conflicting bill was found, so demIds is left untouched and null tells the caller it
        // may proceed.
        if (applyBills.length == 0) {
            return null;
        }
        StringBuilder nameStr = new StringBuilder();
        StringBuilder numberStr = new StringBuilder();
        List<Long> inTranId = new ArrayList<>(applyBills.length);
        for (DynamicObject dynObj : applyBills) {
            DynamicObjectCollection dynObjColl = dynObj.getDynamicObjectCollection("vispersonentity");
            for (DynamicObject dynObjEnt : dynObjColl) {
                // visdepemp may be empty on a row, and such rows are skipped instead of
                // dereferenced.
                Long demId = dynObjEnt.get("visdepemp") != null ? Long.valueOf(dynObjEnt.getDynamicObject("visdepemp").getLong("id")) : null;
                // Only rows whose assignment is in the requested list are reported, so a bill
                // shared with other people lists just the overlapping names.
                if (demId != null && demIds.contains(demId)) {
                    nameStr.append(dynObjEnt.getDynamicObject("visperson").getString("name"));
                    nameStr.append("、");
                    inTranId.add(demId);
                }
            }
            // Each bill number is appended once per bill. For example, bills A and B give "A、B"
            // once the trailing separator is cut.
            numberStr.append(dynObj.getString("billno"));
            numberStr.append("、");
        }
        // Removing the conflicting IDs from the caller's list lets it continue with the remaining
        // assignments.
        demIds.removeAll(inTranId);
        return ResManager.loadKDString("%1$s当前已有进行中的因公出国（境）申请单“%2$s”，不能再次发起申请。", "FaapplyApplicationService_0", "sihc-soefam-business",
                new Object[]{nameStr.substring(0, nameStr.length() - 1), numberStr.substring(0, numberStr.length() - 1)});
    }

    /**
     * Returns only the number field of each credential type whose orinumber equals the argument.
     */
    public static DynamicObject[] queryCredentialsType(String oriNumber) {
        QFilter qf = new QFilter("orinumber", "=", oriNumber);
        return CREDENTIALSTYPESERVICEHELPER.query("number", new QFilter[]{qf});
    }
}
