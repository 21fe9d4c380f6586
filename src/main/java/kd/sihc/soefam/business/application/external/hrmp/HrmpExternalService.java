/*
 * Thin static wrappers around DispatchServiceHelper.invokeBizService. Each one names the hrmp
 * cloud, a target app, a service interface and a method, and passes its arguments as an Object
 * array in the order the remote method takes them. Each result is cast unchecked to the declared
 * type, so a mismatch inside a collection surfaces only when elements are read. Only three methods
 * do work before the call: queryStructInfoByProIdAndLevel adds fixed and time-based arguments,
 * queryStructProjectById wraps its id in a list, and getDataRule adds the current user and a
 * resolved app id.
 */
package kd.sihc.soefam.business.application.external.hrmp;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 对HRMP跨域服务的统一管理，屏蔽第三方调用痕迹，
 * 使相关页面实现更清晰
 */
public class HrmpExternalService {


    /**
     *
     * @param strategyIds 策略和业务类型对应关系
     * @param businessType 页面上传入的业务类型标识
     * @return
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> strategyIds, Long businessType){
        // Arguments go in the order strategy map, then business type; the result is a list of
        // string-to-Long maps from the hrcs strategy service.
        return (List<Map<String, Long>>) DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSStrategyService",
            "getHrBuByBusinessType",
            new Object[] {strategyIds,businessType});
    }

    /**
     * 人员主职任职经历
     * @param personId 人员ID
     * @return
     */
    public static Map<String, Object> getPrimaryEmpposorgrel(Long personId){
        // Single-person lookup in the hrpi person service, returned as a field map.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService",
            "getPrimaryEmpposorgrel", new Object[] { personId });
    }

    /**
     * 查询人员附属信息
     * @param personId 人员ID
     * @param treeRelName 附属信息实体标识
     * @return
     */
    public static List<Map<String, Object>> listPersonAttachs(Long personId,String treeRelName){
        // The entity identifier selects which attached records of the person are listed.
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService", "listPersonAttachs",
            new Object[] { personId,  treeRelName});
    }

    /**
     * 查询人员基本信息
     * @param personId 人员ID
     * @return
     */
    public static Map<String, Object> getPersonBaseInfo(Long personId){
        // Same hrpi person service as the lookups above, returning one person's base fields as a
        // map.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService",
            "getPersonBaseInfo", new Object[] { personId });
    }

    /**
     * 批量获取人员的简单信息。
     * @param idMaps
     * @return
     */
    public static Map<String, Map<Long, Map<String, Long>>> getUserIdByPersonInfo(Map<String, List<Long>> idMaps){
        // The whole id map goes out as one argument, and the result comes back nested three levels
        // deep for batch use.
        return (Map<String, Map<Long, Map<String, Long>>>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService",
            "getUserIdByPersonInfo", new Object[] { idMaps });
    }

    /**
     * 行政组织信息查询
     * @param orgIds
     * @param adminOrgHisVerId
     * @return
     */
    public static Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> orgIds, Date adminOrgHisVerId){
        // Despite its name, the second argument is a Date and is passed through as given.
        return (Map<String, Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp","haos","IHAOSBatchAdminOrgInfoQueryService",
            "adminOrgInfoQuery", new Object[]{orgIds,adminOrgHisVerId});
    }
    /**
     * 工作经历历史编辑时 查询调配原因分录调配的结构版本
     * @param orgSVerId
     * @return
     */
    public static Map<String, Map<String, Object>> queryStructInfoByProIdAndLevel(Long orgSVerId){
        // Arguments in order: null, the current time taken at each call, the version id, and the
        // literal 15 as given.
        Object[] params ={null,new Date(),orgSVerId,15};
        return (Map<String, Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp","haos","IHAOSStructProjectService",
            "queryStructInfoByProIdAndLevel", params);
    }
    /**
     * 工作经历历史编辑时 查询调配原因级适用版本
     * @param orgSVerId
     * @return
     */
    public static Map<String, Map<String, Object>>  queryStructProjectById(Long orgSVerId){
        // The remote method takes a list, so the single id is wrapped in an immutable one-element
        // list.
        List<Long> orgSVerIds = Collections.singletonList(orgSVerId);
        return (Map<String, Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp","haos","IHAOSStructProjectService",
            "queryStructProjectById", new Object[]{orgSVerIds});
    }

    /**
     * 岗位历史数据的历史版本调用
     * @param positionIdList
     * @param positionSVerId
     * @return
     */
    public static Map<String, Object> queryPositionHis(List<Long> positionIdList, Date positionSVerId){
        // The second argument is a Date, passed through unchanged.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hbpm", "IPositionService",
            "queryPositionHis", new Object[]{positionIdList,positionSVerId});
    }

    /**
     * 获取人员模型ID
     * @return
     */
    public static Map<String, Object> getPersonModelId(){
        // The remote method takes no arguments, so an empty array is sent.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
            "getPersonModelId", new Object[]{});
    }

    /**
     * 获取员工主任职经历(单条)
     *
     * @param depempId
     * @return 员工主任职经历
     */
    public static Map<String, Object> getEmpOrgrel(Long depempId){
        // Looks up a single record by the given id in the hrpi depemp service.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIDepempService",
                "getEmpOrgrel", new Object[]{depempId});
    }

    /**
     * 查询人员信息和人员子表信息
     *
     * @param param
     * @return	 personId: 人员id，key：人员数据id、value：人员的详细信息
     */
    public static Map<String, Map<String, Object>> queryEmployeeInfo(Map<String, Object> param){
        // Used by PrintTemplateExternalService.getContactInfoMap; the parameter map is forwarded
        // as the only argument.
        return (Map<String, Map<String, Object>>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonGenericQueryService",
            "queryEmployeeInfo", new Object[]{param});
    }

    /**
     * 权限过滤
     * @param entityNumber
     * @return
     */
    public static QFilter getDataRule(String entityNumber){
        // Resolves the app id from the fixed app number, so the rule is scoped to that app.
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum("soefam");
        // Arguments in order: current user id, resolved app id, entity number, a fixed permission
        // item string as given, and an empty map. The returned object is cast to QFilter for use
        // in queries.
        return (QFilter) DispatchServiceHelper.invokeBizService("hrmp","hrcs",
            "IHRCSDataPermissionService",
            "getDataRule", new Object[] {RequestContext.get().getCurrUserId(),
                appId,entityNumber, "47150e89000000ac", Collections.emptyMap()});
    }

}
