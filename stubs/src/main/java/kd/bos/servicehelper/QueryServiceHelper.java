// Stand-in for the platform's query helper: flat rows from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String select, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).queryOriginalCollection(select, filters);
    }
}
