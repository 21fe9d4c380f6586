// Stand-in for the platform's HR data helper of one entity: query, load, save, update and delete
// against the in-memory store (standin.Store).
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Schema;
import standin.Store;
import standin.Values;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return query(select, filters, null);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = sorted(Store.select(entityName, filters), orderBy);
        Set<String> selected = select == null ? null : topLevel(select);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Store.copyOut(rows.get(i), Schema.type(entityName), selected);
        }
        return result;
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String select, Object pk) {
        return first(query(select, new QFilter[]{new QFilter("id", "=", pk)}));
    }

    public DynamicObject queryOne(String select, QFilter filter) {
        return first(query(select, new QFilter[]{filter}));
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        return first(query(select, filters));
    }

    public DynamicObject queryOne(String select, QFilter[] filters, String orderBy) {
        return first(query(select, filters, orderBy));
    }

    /** Flat rows: each selected item is a key; a reference gives its id; a collection path one row per value. */
    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        String[] items = select.split(",");
        for (DynamicObject row : Store.select(entityName, filters)) {
            List<DynamicObject> flat = new ArrayList<>();
            flat.add(new DynamicObject(""));
            for (String item : items) {
                String key = item.trim();
                if (key.isEmpty()) {
                    continue;
                }
                List<Object> values = Store.values(row, key);
                List<DynamicObject> next = new ArrayList<>();
                for (DynamicObject partial : flat) {
                    for (Object value : values) {
                        DynamicObject copy = new DynamicObject("");
                        copy.rawValues().putAll(partial.rawValues());
                        copy.rawValues().put(key, value);
                        next.add(copy);
                    }
                }
                flat = next;
            }
            result.addAll(flat);
        }
        return result;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(query(null, filters, null));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadSingle(Object pk) {
        Long id = Values.toLong(pk);
        return id == null ? null : Store.find(entityName, id);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.select(entityName, filters).isEmpty();
    }

    public int count(String entity, QFilter[] filters) {
        return Store.select(entity, filters).size();
    }

    public Object save(DynamicObject obj) {
        Store.put(entityName, obj, true);
        return obj;
    }

    public DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.put(entityName, obj, true);
        }
        return objs;
    }

    public DynamicObject[] update(DynamicObject[] objs) {
        return save(objs);
    }

    public void updateOne(DynamicObject obj) {
        Store.put(entityName, obj, true);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.remove(entityName, pk);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : Store.select(entityName, filters)) {
            Store.remove(entityName, row.getPkValue());
        }
    }

    /**
     * Always returns null in this stub and ignores every argument, with no query run. The platform
     * helper instead returns a DataSet of the selected fields for the rows that match the filters,
     * so callers that read the result will fail here.
     */
    public DataSet queryDataSet(String algoKey, String select, QFilter[] filters) {
        return null;
    }

    private static DynamicObject first(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }

    private static Set<String> topLevel(String select) {
        Set<String> names = new LinkedHashSet<>();
        for (String item : select.split(",")) {
            String name = item.trim();
            if (!name.isEmpty()) {
                int dot = name.indexOf('.');
                names.add(dot < 0 ? name : name.substring(0, dot));
            }
        }
        return names;
    }

    private List<DynamicObject> sorted(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> order = null;
        for (String key : orderBy.split(",")) {
            String[] parts = key.trim().split("\\s+");
            String path = parts[0];
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> by = (a, b) -> Values.compare(firstValue(a, path), firstValue(b, path));
            by = desc ? by.reversed() : by;
            order = order == null ? by : order.thenComparing(by);
        }
        List<DynamicObject> copy = new ArrayList<>(rows);
        copy.sort(order);
        return copy;
    }

    private static Object firstValue(DynamicObject row, String path) {
        List<Object> values = Store.values(row, path);
        return values.isEmpty() ? null : values.get(0);
    }
}
