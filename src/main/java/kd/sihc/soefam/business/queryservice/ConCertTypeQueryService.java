/*
 * Looks up certificate types through one shared static helper. It can return the types for a list
 * of ids sorted by credential-type number, all enabled types, or enabled types whose control
 * classification is "1" sorted by number.
 */
package kd.sihc.soefam.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 证照类型查询类
 */
public class ConCertTypeQueryService {

    private static final HRBaseServiceHelper CONCERTTYPEHELPER = new HRBaseServiceHelper("soefam_concerttype");

    /**
     * 通过id列表查询证照类型
     *
     * @param conCertTypeIds
     *            证照类型id列表
     * @return 动态对象 证照类型
     */
    public static DynamicObject[] getSortedConCertTypesByIds(List<Long> conCertTypeIds) {
        // Only the five listed fields are read, and an id with no matching record is simply absent
        // from the result.
        QFilter filter = new QFilter("id", "in", conCertTypeIds);
        return CONCERTTYPEHELPER
            .query("id,name,credentialstype,controlclassify,enable", filter.toArray(), "credentialstype.number asc");
    }

    /**
     * 查询启用的证照类型
     *
     * @return 动态对象 证照类型
     */
    public static DynamicObject[] getEnableConCertTypes() {
        QFilter filter = new QFilter("enable", "=", "1");
        return CONCERTTYPEHELPER.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 查询启用且管控分类为1的证照类型
     *
     * @return 动态对象 证照类型
     */
    public static DynamicObject[] getEnaPriConCertTypes() {
        // 查询启用且管控分类为1的证照类型
        QFilter filter = new QFilter("enable", "=", "1");
        // This and overload adds the second condition to the same filter, so both must hold.
        filter.and("controlclassify", "=", "1");
        return CONCERTTYPEHELPER.query("credentialstype,id,crename,name", filter.toArray(), "number asc");
    }

}
