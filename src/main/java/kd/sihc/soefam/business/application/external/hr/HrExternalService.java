/*
 * Calls the getChgInfoByRecordId method of the change service in the hpfs HR app. It returns the
 * first row of the response's nested data list. On an unsuccessful call, or when there are no
 * rows, it returns an empty map.
 */
package kd.sihc.soefam.business.application.external.hr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class HrExternalService {

    private static final Log LOG = LogFactory.getLog(HrExternalService.class);

    public Map<String, Object> getChgInfoByRecordId(Object recordId) {
        Map<String, Object> res = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService",
                "getChgInfoByRecordId", new Object[]{recordId});
        // The response must contain a Boolean success flag, because it is unboxed here.
        boolean reqResult = (Boolean) res.get("success");
        Map<String, Object> chgInfoMap = new HashMap<>(4);
        if (reqResult) {
            Map<String, Object> data = (Map<String, Object>) res.get("data");
            // The rows sit two levels deep: the response's data map holds its own data list.
            ArrayList<Map<String, Object>> chgInfoRows = (ArrayList<Map<String, Object>>) data.get("data");
            // An empty map, not null, is returned when there are no rows or the first row is
            // empty.
            if (null == chgInfoRows || chgInfoRows.isEmpty() || CollectionUtils.isEmpty(chgInfoRows.get(0))) {
                return chgInfoMap;
            }
            chgInfoMap = chgInfoRows.get(0);
        } else {
            // A failure is only logged at info level, and the caller gets the same empty map as
            // for no rows.
            LOG.info("HrExternalService.getChgInfoByRecordId error:{}", res.get("errorMsg"));
        }
        return chgInfoMap;
    }
}
