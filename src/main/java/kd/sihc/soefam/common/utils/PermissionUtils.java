/*
 * Wraps the permission services for the soefam app, always on behalf of the current request's
 * user. Data rules come from an HR data-permission service that is called by name through
 * dispatch. Org scope comes from getHasPermOrgIds, which returns null to mean the user may see
 * every org. Each public org method turns that null into a different answer: null, an always-true
 * filter, or a map keyed TRUE. The app ID is resolved from the app number on every call.
 */
package kd.sihc.soefam.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 外事管理应用的权限工具：数据规则、业务组织范围与权限项校验
 */
public class PermissionUtils {

    private static final Log LOG = LogFactory.getLog(PermissionUtils.class);

    /**
     * 应用编码
     */
    private static final String APP_NUMBER = "soefam";

    /**
     * “查询”权限项
     */
    private static final String PERM_ITEM_QUERY = "47150e89000000ac";

    private PermissionUtils() {
    }

    /**
     * 获取当前用户在本应用下指定实体的数据规则过滤条件（“查询”权限项）
     *
     * @param entityNumber 实体编码
     * @return 数据规则过滤条件，无限制时返回null
     */
    public static QFilter getPermissionQFilter(String entityNumber) {
        // The order of the array is the contract of getDataRule: user, app, entity, permission
        // item, extra parameters. The empty map stands for no extra parameters.
        Object[] params = {RequestContext.get().getCurrUserId(), getAppId(), entityNumber, PERM_ITEM_QUERY,
            Collections.emptyMap()};
        return getPermissionQFilter(params);
    }

    /**
     * 按给定参数获取数据规则过滤条件
     *
     * @param params 依次为：用户ID、应用ID、实体编码、权限项ID、扩展参数
     * @return 数据规则过滤条件，无限制时返回null
     */
    public static QFilter getPermissionQFilter(Object[] params) {
        // The service is looked up by name at runtime, so the cast assumes it returns a QFilter or
        // null. Any other return type fails here with a ClassCastException.
        QFilter dataRule = (QFilter) DispatchServiceHelper.invokeBizService("hrmp", "hrcs",
            "IHRCSDataPermissionService", "getDataRule", params);
        LOG.info("PermissionUtils.getPermissionQFilter.dataRule:{}", dataRule);
        return dataRule;
    }

    /**
     * 获取当前用户有权限的业务组织过滤条件
     *
     * @param entityNumber 实体编码
     * @param orgField     业务组织字段
     * @return 组织过滤条件，拥有全部组织权限时返回null
     */
    public static QFilter getUserHasPermOrgs(String entityNumber, String orgField) {
        List<Long> permOrgIds = getHasPermOrgIds();
        LOG.info("PermissionUtils.getUserHasPermOrgs.entityNumber:{}, permOrgIds:{}", entityNumber, permOrgIds);
        // A null result lets callers skip adding an org condition altogether. An empty list,
        // meaning the user has no permitted orgs, still builds an "in" filter, with no values.
        if (permOrgIds == null) {
            return null;
        }
        return new QFilter(orgField, "in", permOrgIds);
    }

    /**
     * 获取当前用户有权限的业务组织过滤条件
     *
     * @param orgField 业务组织字段
     * @return 组织过滤条件，拥有全部组织权限时返回恒真条件
     */
    public static QFilter getUserHasPermOrgs(String orgField) {
        List<Long> permOrgIds = getHasPermOrgIds();
        LOG.info("PermissionUtils.getUserHasPermOrgs.permOrgIds:{}", permOrgIds);
        if (permOrgIds == null) {
            // Unlike the two-argument overload, full org access gives the filter 1 = 1, so callers
            // can always combine the result without a null check.
            return new QFilter("1", "=", 1);
        }
        return new QFilter(orgField, "in", permOrgIds);
    }

    /**
     * 校验当前用户在本应用下是否拥有指定实体的权限项
     *
     * @param entityNumber 实体编码
     * @param permItemId   权限项ID
     * @return 是否有权限
     */
    public static boolean checkPermission(String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), getAppId(),
            entityNumber, permItemId);
    }

    /**
     * 获取当前用户在指定实体上有权限的管理组织维度值
     *
     * @param entityNumber 实体编码
     * @return 仅含一项：key为true表示拥有全部维度值（不限制），false表示只拥有value中的组织ID
     */
    public static Map<Boolean, List<Long>> invokeGetEntityDimValue(String entityNumber) {
        // The map always holds exactly one entry. For full access the key is TRUE with an empty
        // list; otherwise the key is FALSE with a copy of the permitted IDs. For example, a user
        // allowed orgs 3 and 5 gets {false=[3,5]}. entityNumber is only logged and does not affect
        // the lookup.
        Map<Boolean, List<Long>> dimValueMap = new HashMap<>(2);
        List<Long> permOrgIds = getHasPermOrgIds();
        if (permOrgIds == null) {
            dimValueMap.put(Boolean.TRUE, new ArrayList<>(0));
        } else {
            dimValueMap.put(Boolean.FALSE, new ArrayList<>(permOrgIds));
        }
        LOG.info("PermissionUtils.invokeGetEntityDimValue.entityNumber:{}, dimValue:{}", entityNumber, dimValueMap);
        return dimValueMap;
    }

    /**
     * 当前用户有权限的业务组织ID，拥有全部组织权限时返回null
     */
    private static List<Long> getHasPermOrgIds() {
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        // Full org access is reported as null rather than as a complete list of orgs.
        if (result.hasAllOrgPerm()) {
            return null;
        }
        List<Long> permOrgIds = result.getHasPermOrgs();
        // A missing list becomes an empty one, so null is returned only in the full-access case.
        return permOrgIds == null ? new ArrayList<>(0) : permOrgIds;
    }

    private static String getAppId() {
        return PermCommonUtil.getAppIdFromSuspectedAppNum(APP_NUMBER);
    }
}
