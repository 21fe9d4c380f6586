/*
 * Lists the distinct managing organization ids referenced by soefam_filingperbase records, reading
 * the multi-valued manageorg column across all rows.
 */
package kd.sihc.soefam.business.domain.filingsperson;

import java.util.List;
import java.util.stream.Collectors;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonConstants;

/**
 * 备案人员列表
 */
public class FilPerDomainService implements FilPersonConstants {

    private static final HRBaseServiceHelper REPOSITORY = HRBaseServiceHelper.create("soefam_filingperbase");

    /**
     * 查询所有的已被引用的经办机构id
     * @return
     */
    public List<Long> getUsedManageOrgIdList(){
        // With a null filter every row is read. Each row holds one manageorg entry, so distinct()
        // drops ids shared by several records and keeps first-seen order.
        return REPOSITORY.queryOriginalCollection("manageorg.fbasedataid", null).stream()
                .map(dy -> dy.getLong("manageorg.fbasedataid")).distinct().collect(Collectors.toList());
    }
}
