// Stand-in (not platform code): the in-memory store behind the ORM calls. One map of tables of rows per JVM;
// entity numbers that name one table share its rows. Rows are kept detached: references as ids.
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Schema.EntityType;
import standin.Schema.Field;
import standin.Schema.Kind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {

    /**
     * The rows exist only in this static map, so they last only as long as the JVM and are seen by
     * no other process, unlike rows kept in a database.
     */
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Set<String> CHANGED = new LinkedHashSet<>();
    private static long lastId = 100000L;

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        CHANGED.clear();
        lastId = 100000L;
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    /** Loads rows given as plain maps (e.g. from JSON): table name to rows. The tables count as unchanged. */
    @SuppressWarnings("unchecked")
    public static synchronized void load(Map<String, List<Map<String, Object>>> tables) {
        for (Map.Entry<String, List<Map<String, Object>>> table : tables.entrySet()) {
            for (Map<String, Object> row : table.getValue()) {
                DynamicObject obj = fromMap(Schema.type(table.getKey()), row);
                Object id = obj.getPkValue();
                if (id instanceof Long && (Long) id > lastId) {
                    lastId = (Long) id;
                }
                put(table.getKey(), obj, false);
            }
        }
        CHANGED.clear();
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromMap(EntityType type, Map<String, Object> map) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Field field = type.field(e.getKey());
            Object value = e.getValue();
            if (field != null && (field.kind == Kind.ENTRY || field.kind == Kind.MUL) && value instanceof Collection) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (Collection<Object>) value) {
                    if (row instanceof Map) {
                        rows.add(fromMap(field.rowType, (Map<String, Object>) row));
                    } else {
                        rows.addNew().set("fbasedataid", row);
                    }
                }
            } else if (field != null && field.kind == Kind.REF && value instanceof Map) {
                obj.set(e.getKey(), ((Map<String, Object>) value).get("id"));
            } else {
                obj.set(e.getKey(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
        }
        return obj;
    }

    /** The tables changed since the last clear or load. */
    public static synchronized Set<String> changedTables() {
        return new LinkedHashSet<>(CHANGED);
    }

    /** A whole copy of a stored row, typed as the entity asked for; null when there is none. */
    public static synchronized DynamicObject find(String entity, long id) {
        DynamicObject row = table(entity).get(id);
        return row == null ? null : copyOut(row, Schema.type(entity), null);
    }

    /** Stored rows of the entity that match every non-null filter, in stored order (not copies). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (matches(row, filters)) {
                rows.add(row);
            }
        }
        // The list holds the live stored rows, not copies, so setting a property on one changes
        // the store at once without any save and without marking the table changed, whereas a
        // query through a database-backed ORM returns freshly loaded objects.
        return rows;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Saves a copy of the object: inserts it, or writes the properties it holds over the stored row. */
    public static synchronized long put(String entity, DynamicObject obj, boolean markChanged) {
        long id = obj.getLong("id");
        if (id == 0L) {
            id = nextId();
            obj.set("id", id);
        }
        Map<Long, DynamicObject> table = table(entity);
        EntityType type = Schema.type(Schema.table(entity));
        DynamicObject stored = table.get(id);
        if (stored == null) {
            stored = new DynamicObject(type);
            table.put(id, stored);
        }
        copyIn(obj, stored, type);
        if (markChanged) {
            CHANGED.add(Schema.table(entity));
        }
        return id;
    }

    public static synchronized boolean remove(String entity, Object id) {
        Long key = Values.toLong(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
        boolean removed = key != null && table(entity).remove(key) != null;
        if (removed) {
            CHANGED.add(Schema.table(entity));
        }
        return removed;
    }

    /** The stored rows of a table, as plain maps (for printing). */
    public static synchronized List<Map<String, Object>> dump(String table) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : table(table).values()) {
            rows.add(toMap(row));
        }
        return rows;
    }

    public static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(e.getKey(), value);
        }
        return map;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(Schema.table(entity), k -> new LinkedHashMap<>());
    }

    private static void copyIn(DynamicObject src, DynamicObject dst, EntityType type) {
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            Field field = type.field(e.getKey());
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                EntityType rowType = field != null && field.rowType != null ? field.rowType
                        : ((DynamicObjectCollection) value).getRowType();
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", nextId());
                    }
                    DynamicObject storedRow = new DynamicObject(rowType == null ? row.entityType() : rowType);
                    copyIn(row, storedRow, storedRow.entityType());
                    rows.add(storedRow);
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = Values.toLong(((DynamicObject) value).getPkValue());
            }
            dst.rawValues().put(e.getKey(), value);
        }
    }

    /** A copy of a stored row typed as asked; with a selection, only those top-level properties. */
    public static synchronized DynamicObject copyOut(DynamicObject stored, EntityType type, Set<String> selected) {
        DynamicObject obj = new DynamicObject(type, selected);
        for (Map.Entry<String, Object> e : stored.rawValues().entrySet()) {
            if (selected != null && !selected.contains(e.getKey()) && !"id".equals(e.getKey())) {
                continue;
            }
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    EntityType rowType = rows.getRowType() == null ? row.entityType() : rows.getRowType();
                    rows.add(copyOut(row, rowType, null));
                }
            } else {
                obj.rawValues().put(e.getKey(), value);
            }
        }
        return obj;
    }

    /**
     * Every value a dotted path reaches from a row: a path through an entry or multi-basedata collection
     * reaches each row's value; a reference at the end gives its id (0 when unset).
     */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        if (row.rawValues().containsKey(path)) {
            out.add(row.rawValues().get(path));
            return out;
        }
        collect(row, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(DynamicObject obj, String[] parts, int i, List<Object> out) {
        String name = parts[i];
        Field field = obj.entityType().field(name);
        Kind kind = field == null ? Kind.TEXT : field.kind;
        Object value = obj.rawValues().get(name);
        if (value == null && name.endsWith("_id") && obj.entityType().kind(name.substring(0, name.length() - 3)) == Kind.REF) {
            out.add(Values.toLong(obj.get(name)));
            return;
        }
        boolean last = i == parts.length - 1;
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (kind == Kind.MUL && (last || !"fbasedataid".equals(parts[i + 1]) && !"fbasedataid_id".equals(parts[i + 1]))) {
                    // a bare multi-basedata path means the referenced data itself
                    String[] rest = new String[parts.length - i + 1];
                    rest[0] = "fbasedataid";
                    System.arraycopy(parts, i + 1, rest, 1, parts.length - i - 1);
                    collect(row, rest, 0, out);
                } else if (!last) {
                    collect(row, parts, i + 1, out);
                }
            }
            return;
        }
        boolean reference = kind == Kind.REF || value instanceof DynamicObject;
        if (last) {
            out.add(reference ? (value == null ? Long.valueOf(0L) : Values.toLong(value)) : value);
            return;
        }
        if (reference && "id".equals(parts[i + 1]) && i + 1 == parts.length - 1) {
            out.add(value == null ? Long.valueOf(0L) : Values.toLong(value));
            return;
        }
        DynamicObject target = reference ? obj.getDynamicObject(name) : null;
        if (target == null) {
            out.add(null);
        } else {
            collect(target, parts, i + 1, out);
        }
    }
}
