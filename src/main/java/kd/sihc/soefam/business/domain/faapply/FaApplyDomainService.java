/*
 * Reads travel application rows of entity soefam_faapplication and turns their codes into display
 * text. Both static helpers point at that same entity and are shared by all instances; the class
 * keeps no other state. getApplyformtypes selects exactly the fields that the DynamicObject
 * overload of applyFormTypeToString reads, and returns them in a map keyed by id so a receiver
 * name can be resolved for each row. The String overload maps the form type codes A, B and C to
 * localized names.
 */
package kd.sihc.soefam.business.domain.faapply;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;

/**
 * @Description 因私出国（境）申请单 领域service
 */
public class FaApplyDomainService implements FaApplyConstants{

    /**
     * Points at the same soefam_faapplication entity as FAAPPLICATION_HELPER below;
     * queryDynamicObjById uses this one.
     */
    public static final HRBaseServiceHelper APPLICATION_HELPER = new HRBaseServiceHelper("soefam_faapplication");

    public static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    /**
     * 出国境（境）申请单服务类
     */
    private static final FaapplicationHelper FAAPPLICATION_HELPER = FaapplicationHelper.init();

    /**
     * @description 根据id和业务条件查询
     * @param selectProperties 传入的参数
     * @param idList
     * @param qFilter  过滤条件
     * @return 实体数组
     */
    public DynamicObject[] queryDynamicObjById(String selectProperties, List<Long> idList, QFilter qFilter) {
        // When a filter is given, the id restriction is joined to it with and; when it is null,
        // only the ids select rows.
        if (qFilter != null) {
            qFilter.and(new QFilter("id", "in", idList));
        } else {
            qFilter = new QFilter("id", "in", idList);
        }
        return APPLICATION_HELPER.query(selectProperties, qFilter.toArray());
    }

    /**
     * 查询申领单的申请表类型
     * @param primaryKeyValue
     * @return 返回申请表类型
     */
    public DynamicObject getApplyformtype(Object primaryKeyValue){
        // Only applyformtype is selected, so the returned object carries just that field, or is
        // null when no row has this id.
        QFilter idFilter = new QFilter("id", "=", primaryKeyValue);
        return FAAPPLICATION_HELPER.queryOne("applyformtype", idFilter.toArray());
    }

    /**
     * 批量查询申领单的申请表类型
     * @param faids
     * @return 返回申请表类型
     */
    public Map<Long, DynamicObject> getApplyformtypes(List<Long> faids){
        // 批量查询出国（境）申请单的申请表类型 接收人 集合
        String selectFields = "id,applyformtype,person.name,certrecmethod,recipient,subrecipient";
        QFilter idFilter = new QFilter("id", "in", faids);
        DynamicObject[] applications = FAAPPLICATION_HELPER.query(selectFields, idFilter.toArray());
        // The merge function keeps the first row if an id repeats, so toMap cannot throw on
        // duplicates. Ids with no row are simply absent from the map.
        return Arrays.stream(applications).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * @param applyFormType 申请表类型
     * @return java.lang.String
     */
    public String applyFormTypeToString(Object applyFormType){
        // Any code other than A, B or C, including null, returns null.
        String applyFormTypeName = null;
        if ("A".equals(applyFormType)) { // 不出国（境）申请单
            applyFormTypeName = ResManager.loadKDString("不出国（境）申请单", "FaApplyDomainService_0", "sihc-soefam-business", new Object[0]);
        } else if ("B".equals(applyFormType)) { // 因私出国（境）申请单
            applyFormTypeName = ResManager.loadKDString("因私出国（境）申请单", "FaApplyDomainService_1", "sihc-soefam-business", new Object[0]);
        } else if ("C".equals(applyFormType)) { // 因公出国（境）申请单
            applyFormTypeName = ResManager.loadKDString("因公出国（境）申请单", "FaApplyDomainService_2", "sihc-soefam-business", new Object[0]);
        }
        return applyFormTypeName;
    }

    /**
     * @Description 取出国（境）申请单  因私出国（境）申请单 接收人名称
     * @param applyBo
     * @return 返回接收人
     */
    public String applyFormTypeToString(DynamicObject applyBo){
        String receiverName = null;
        // Both codes must be non-null here, because equals is called on them directly.
        String applyFormType = applyBo.getString("applyformtype");
        String certRecMethod = applyBo.getString("certrecmethod");
        // Form type C, or a receive method other than 0, 1 or 2, leaves the receiver name null.
        // For example, type B with method 1 returns the recipient field.
        if (applyFormType.equals("A") || applyFormType.equals("B")){
            if (certRecMethod.equals("0")){
                 /*接收方式是本人领取*/
                receiverName = applyBo.getString("person.name");
            } else if (certRecMethod.equals("1")) {
                 /*接收方式是其他领取*/
                receiverName =  applyBo.getString("recipient");
            } else if (certRecMethod.equals("2")) {
                 /*接收方式是提前个人确认*/
                receiverName = applyBo.getString("subrecipient");
            }
        }
        return receiverName;
    }
}
