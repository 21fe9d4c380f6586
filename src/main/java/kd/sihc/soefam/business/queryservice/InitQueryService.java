/*
 * Keeps records whose initdatasource is not "1", and records with initdatasource "1" only when
 * initstatus is "2".
 */
package kd.sihc.soefam.business.queryservice;

import kd.bos.orm.query.QFilter;

public class InitQueryService {
    public static QFilter getInitFilter() {
        QFilter filter = new QFilter("initdatasource", "=", "1");
        filter.and(new QFilter("initstatus", "=", "2"));
        QFilter notDefaultFilter = new QFilter("initdatasource", "!=", "1");
        filter.or(notDefaultFilter);
        return filter;
    }
}
