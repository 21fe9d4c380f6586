// Stand-in for the sibling app's management-org service: only the member this project calls. The
// cadre configuration of a management org is a soebs_manageorg row (groupentity entries with
// cadsubentity and subentryentity sub-entries), found by its own id or by its manageorg (the
// management org, a haos_adminorghr id).
package kd.sihc.soebs.business.domain.manageorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ManageOrgService {

    private static final HRBaseServiceHelper MANAGE_ORG = new HRBaseServiceHelper("soebs_manageorg");

    /** The whole object, or null when there is none. */
    public DynamicObject getManageOrgById(long manageOrgId) {
        DynamicObject byId = MANAGE_ORG.loadDynamicObject(new QFilter("id", "=", manageOrgId));
        return byId != null ? byId : MANAGE_ORG.loadDynamicObject(new QFilter("manageorg", "=", manageOrgId));
    }
}
