// Stand-in for the platform's base-data service: no base-data control, the filter lets everything through.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("1", "=", 1);
    }
}
