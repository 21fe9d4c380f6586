// Stand-in for the platform's permission service. Permissions are rows a caller put in the store: the user
// has every permission unless a row of "perm_denied" (user, app, entity, permitem; a blank field matches
// any) takes it away, and may see all orgs unless rows of "perm_userorg" (user, org) name the orgs he may see.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        for (DynamicObject row : new HRBaseServiceHelper("perm_denied").loadDynamicObjectArray(new QFilter[0])) {
            if (any(row, "user", String.valueOf(userId)) && any(row, "app", appId) && any(row, "entity", entity)
                    && any(row, "permitem", permItem)) {
                return false;
            }
        }
        return true;
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper("perm_userorg").query("org",
                new QFilter("user", "=", userId).toArray())) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    /** A blank field of the row matches any value. */
    private static boolean any(DynamicObject row, String field, String value) {
        String text = row.getString(field);
        return text == null || text.isEmpty() || text.equals(value);
    }
}
