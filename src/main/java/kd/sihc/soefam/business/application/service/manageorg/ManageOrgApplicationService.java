/*
 * Resolves which management org ids the current user may work with, and forwards management-org
 * changes to the certificate and filing-person domain services. getManageOrgInfo and
 * getUsableManageOrgInfo follow the same steps: read a Boolean-keyed permission map, stop early
 * when it grants nothing, then ask ManageOrgRangeQueryService for in-business or usable orgs
 * within that range and return their manageorg ids. queryAdmOrgIdByStructId turns the string keys
 * of an HRMP structure query into Long ids.
 */
package kd.sihc.soefam.business.application.service.manageorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.utils.PermissionUtils;

public class ManageOrgApplicationService {
    private static final Log logger = LogFactory.getLog(ManageOrgApplicationService.class);

    private static final ManageOrgRangeQueryService MANAGE_ORG_RANGE_QUERY_SERVICE = ServiceFactory.getService(ManageOrgRangeQueryService.class);

    private static final CertificateDomainService CERTIFICATE_DOMAIN_SERVICE = ServiceFactory.getService(CertificateDomainService.class);

    private static final FilPersonMgDomainService FILPERSONMG_DOMAIN_SERVICE = FilPersonMgDomainService.init();



    /**
     * 获取有权限的在用管理组织ID
     *
     * @return 组织ID集合
     */
    public List<Long> getManageOrgInfo(final String queType, String entityNum) {
        // Only the last entry of the map is kept as flag and ids. For example, {false: []} returns
        // an empty list at once, while {true: []} still runs the query with an empty id list.
        Map<Boolean, List<Long>> manMap = PermissionUtils.invokeGetEntityDimValue(entityNum);
        logger.info("ManageOrgApplication.getManageOrgInfo.manMap:{}", manMap);
        boolean flag = false;
        List<Long> manageOrgIds = new ArrayList<>(16);
        for (Map.Entry<Boolean, List<Long>> entry : manMap.entrySet()) {
            flag = entry.getKey();
            manageOrgIds = entry.getValue();
        }
        if (!flag && manageOrgIds.size() == 0) {
            return Collections.emptyList();
        }

        DynamicObject[] onBusManageOrgInfo = MANAGE_ORG_RANGE_QUERY_SERVICE.getOnBusManageOrgInfo(queType, manageOrgIds);
        logger.info("ManageOrgApplication.getManageOrgInfo.manageOrgIds:{}", manageOrgIds);
        if (onBusManageOrgInfo != null && onBusManageOrgInfo.length > 0) {
            // Ids come from each row's manageorg reference, in query order, with duplicates kept.
            return Arrays.stream(onBusManageOrgInfo).map(onBusManage -> onBusManage.getDynamicObject("manageorg").getLong("id"))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Follows the same steps as getManageOrgInfo but queries usable orgs instead of in-business
     * ones, and does not log the ids.
     */
    public List<Long> getUsableManageOrgInfo(final String queType, String entityNum) {
        Map<Boolean, List<Long>> manMap = PermissionUtils.invokeGetEntityDimValue(entityNum);
        logger.info("ManageOrgApplication.getUsableManageOrgInfo.manMap:{}", manMap);
        boolean flag = false;
        List<Long> manageOrgIds = new ArrayList<>(16);
        for (Map.Entry<Boolean, List<Long>> entry : manMap.entrySet()) {
            flag = entry.getKey();
            manageOrgIds = entry.getValue();
        }
        if (!flag && manageOrgIds.size() == 0) {
            return Collections.emptyList();
        }

        DynamicObject[] usableManageOrgInfo = MANAGE_ORG_RANGE_QUERY_SERVICE.getUsableManageOrgInfo(queType, manageOrgIds);
        if (usableManageOrgInfo != null && usableManageOrgInfo.length > 0) {
            return Arrays.stream(usableManageOrgInfo).map(onBusManage -> onBusManage.getDynamicObject("manageorg").getLong("id"))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Certificates are updated first and filing persons second, as two separate calls.
     */
    public void updateManageOrgForFilPerAndCert(final Long manageOrgId) {
        CERTIFICATE_DOMAIN_SERVICE.updateManageOrg(manageOrgId);
        FILPERSONMG_DOMAIN_SERVICE.updateFilPerManageOrg(manageOrgId);
    }

    public void updateFilPerManage(final List<Long > manageOrgIds) {
        FILPERSONMG_DOMAIN_SERVICE.updateFilPerState(manageOrgIds);
    }

    /**
     * 通过指定业务组织ID查询等于指定组织管控层级上的多个组织ID
     * @param structId 组织ID
     * @return 组织ID集合
     */
    public ArrayList<Long> queryAdmOrgIdByStructId(final Long structId) {
        // The keys are org ids in string form, and the values are not used. Long.valueOf throws
        // NumberFormatException for any key that is not numeric.
        Map<String, Map<String, Object>> orgInfoMap = HrmpExternalService.queryStructInfoByProIdAndLevel(structId);
        ArrayList<Long> admOrgIdList=new ArrayList<>(10);
        for (String orgIdStr  : orgInfoMap.keySet()) {
            admOrgIdList.add(Long.valueOf(orgIdStr));
        }
        return admOrgIdList;
    }

}
