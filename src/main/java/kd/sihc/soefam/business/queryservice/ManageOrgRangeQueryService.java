/*
 * Queries management-organization range records of soefam_manorgrange through one shared helper.
 * The three instance queries start from getComQFilter, which may narrow by control class. They
 * then add optional conditions on organization id, enabled flag or organization name and run a
 * query that requests only the listed fields. The static method instead loads full records for
 * whatever filter the caller builds.
 */
package kd.sihc.soefam.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;

public class ManageOrgRangeQueryService implements ManageOrgConstants {
    private static final HRBaseServiceHelper HRBASESERVICEHELPER = new HRBaseServiceHelper("soefam_manorgrange");

    /**
     * 根据过滤条件获取动态实体对象
     */
    public static DynamicObject[] getManOrgRangeByFilter(QFilter qFilter) {
        return HRBASESERVICEHELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 获取在用管理机构信息
     */
    public DynamicObject[] getOnBusManageOrgInfo(String queType, List<Long> manageOrgIds) {
        QFilter qFilter = this.getComQFilter(queType);
        if (manageOrgIds != null && manageOrgIds.size() > 0) {
            qFilter.and(new QFilter("manageorg", "in", manageOrgIds));
        }
        return HRBASESERVICEHELPER.query("manageorg", new QFilter[]{qFilter});
    }

    /**
     * 获取可用管理机构信息
     */
    public DynamicObject[] getUsableManageOrgInfo(String queType, List<Long> manageOrgIds) {
        QFilter qFilter = this.getComQFilter(queType);
        qFilter.and(new QFilter("enable", "=", "1"));
        if (manageOrgIds != null && manageOrgIds.size() > 0) {
            qFilter.and(new QFilter("manageorg", "in", manageOrgIds));
        }
        return HRBASESERVICEHELPER.query("manageorg", new QFilter[]{qFilter});
    }

    /**
     * 根据管理机构名称查询管理机构信息
     */
    public DynamicObject[] getManageOrgNameInfos(String queType, List<Object> manageOrgNames) {
        QFilter qFilter = this.getComQFilter(queType);
        if (manageOrgNames != null && manageOrgNames.size() > 0) {
            qFilter.and(new QFilter("manageorg.name", "in", manageOrgNames));
        }
        return HRBASESERVICEHELPER.query("manageorg,enable", new QFilter[]{qFilter});
    }

    // 按管控类别过滤，其他类型不限制
    private QFilter getComQFilter(String queType) {
        // The always-true 1 = 1 condition gives later and() calls a filter to extend even when no
        // control class applies. queType "0" or "1" selects that controlclass; any other value,
        // null included, leaves it unrestricted.
        QFilter qFilter = new QFilter("1", "=", 1);
        if ("0".equals(queType)) {
            qFilter.and(new QFilter("controlclass", "=", "0"));
        } else if ("1".equals(queType)) {
            qFilter.and(new QFilter("controlclass", "=", "1"));
        }
        return qFilter;
    }
}
