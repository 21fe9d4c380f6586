// Stand-in for the platform's event in which a list sets its filter: keeps the filters added.
package kd.bos.form.events;

import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public class SetFilterEvent {

    private final List<QFilter> customQFilters = new ArrayList<>();

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
