/*
 * Finds the material templates that an organization may use for an application type. The query
 * keeps rows that are the current version, have data status 1 and are enabled. It narrows them by
 * the platform's base data filter for the given org and sorts them newest modification first. The
 * type is then matched in memory against assapply.
 */
package kd.sihc.soefam.business.domain.famaterialtpl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FAMaterialTplDomainService {

    private static final HRBaseServiceHelper FAMATERIALTPLSERVICEHELPER = new HRBaseServiceHelper("soefam_famaterialtpl");

    /**
     * 根据组织以及申请类型，查询对应的材料模板
     * @param orgId
     * @param applyType
     * @return
     */
    public static List<DynamicObject> getFAMaterialTplByOrgAndType(Long orgId, String applyType) {
        QFilter commonFilter = new QFilter("iscurrentversion", "=", "1");
        commonFilter.and(new QFilter("datastatus", "=", "1"));
        commonFilter.and(new QFilter("enable", "=", "1"));
        // 2.1.组织权限
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("soefam_famaterialtpl", orgId);
        // The stream filter below keeps the modifytime desc order, so the list stays newest first.
        // The type match is a plain substring test on assapply.
        DynamicObject[] fAMaterialTpls = FAMATERIALTPLSERVICEHELPER.query("id,assapply,ismustupload,modifytime", commonFilter.and(baseDataFilter).toArray(), "modifytime desc");
        // 2.2类型查询 过滤assapply字段包含applyType的行数据
        return Arrays.stream(fAMaterialTpls).filter(fAMaterialTpl -> fAMaterialTpl.getString("assapply").contains(applyType)).collect(Collectors.toList());
    }
}
