// Stand-in for the platform's filter of a list to show: the main filter and a mutable list of more filters.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public class ListFilterParameter {

    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
