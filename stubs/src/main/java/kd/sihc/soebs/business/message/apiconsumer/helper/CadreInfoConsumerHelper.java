// Stand-in for the sibling app's cadre-file lookup: the cadre files (soebs_cadrefile: person,
// businessstatus, rulesortnum, usersortnum) of the given persons, read from the store.
package kd.sihc.soebs.business.message.apiconsumer.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CadreInfoConsumerHelper {

    private static final HRBaseServiceHelper CADRE_FILE = new HRBaseServiceHelper("soebs_cadrefile");
    private static final String FIELDS = "person,businessstatus,rulesortnum,usersortnum";

    /** Every cadre file of the persons, whatever its business status. */
    public static DynamicObject[] getCadreByPersonIds(List<Long> personIds) {
        if (personIds == null || personIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return CADRE_FILE.query(FIELDS, new QFilter("person", "in", personIds).toArray());
    }

    /** The effective cadre files (businessstatus "1") of the persons. */
    public static DynamicObject[] getCadreByPersonIdsEffect(List<Long> personIds) {
        if (personIds == null || personIds.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("person", "in", personIds).and("businessstatus", "=", "1");
        return CADRE_FILE.query(FIELDS, filter.toArray());
    }
}
