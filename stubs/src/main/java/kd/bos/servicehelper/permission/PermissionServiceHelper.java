// Stand-in for the platform's permission service: the current user has every permission and all orgs.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return true;
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        return new HasPermOrgResult(true, new ArrayList<Long>());
    }
}
