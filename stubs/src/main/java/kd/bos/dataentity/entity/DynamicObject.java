// Stand-in for the platform's dynamic entity object: a property bag of one entity type that walks
// dotted paths, resolves references from the in-memory store and coerces values by the schema. An unset
// property reads as its kind's default (numbers 0, booleans false, others null).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Schema;
import standin.Schema.EntityType;
import standin.Schema.Field;
import standin.Schema.Kind;
import standin.Store;
import standin.Values;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** The properties a query selected; null for a whole object. */
    private Set<String> selected;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(String entityName) {
        this(Schema.type(entityName));
    }

    public DynamicObject(EntityType type) {
        this(type, null);
    }

    /** A new object holding only the given top-level properties (and id), as a query returns it. */
    public DynamicObject(EntityType type, Set<String> selected) {
        this.type = type;
        // A query's selected set always gains "id", and set() adds any property it writes, so the
        // id and written values stay readable on a partly loaded object.
        if (selected != null) {
            this.selected = new LinkedHashSet<>(selected);
            this.selected.add("id");
        }
        for (Field field : type.fields.values()) {
            if ((field.kind == Kind.ENTRY || field.kind == Kind.MUL) && isHeld(field.name)) {
                values.put(field.name, new DynamicObjectCollection(field.rowType));
            }
        }
    }

    public String getEntityName() {
        return type.name;
    }

    public EntityType entityType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(type);
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String prop) {
        return values.containsKey(prop) || type.fields.containsKey(prop);
    }

    /** The values as stored (stand-in helper for the store and the launcher). */
    public Map<String, Object> rawValues() {
        return values;
    }

    private boolean isHeld(String prop) {
        return selected == null || selected.contains(prop);
    }

    private void checkHeld(String prop) {
        // Reading a property that the query neither selected nor had written throws here, rather
        // than giving the kind's default that a whole object gives.
        if (!isHeld(prop) && !values.containsKey(prop)) {
            throw new IllegalArgumentException("The queried object of " + type.name
                    + " does not hold the property \"" + prop + "\": select it first.");
        }
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (path.endsWith("_id") && type.kind(path.substring(0, path.length() - 3)) == Kind.REF) {
                return Values.norm(get(path.substring(0, path.length() - 3)));
            }
            checkHeld(path);
            return defaultOf("id".equals(path) ? Kind.LONG : type.kind(path));
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        checkHeld(head);
        Object value = values.get(head);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if ("id".equals(rest) && !(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject target = reference(head, value);
        return target == null ? null : target.get(rest);
    }

    /** What an unset property of a kind reads as: 0 for numbers, false for booleans, null otherwise. */
    private static Object defaultOf(Kind kind) {
        switch (kind) {
            case LONG:
                return 0L;
            case INT:
                return 0;
            case DECIMAL:
                return BigDecimal.ZERO;
            case BOOL:
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** The object a reference property points at: the one set, or the store's row of the id set. */
    private DynamicObject reference(String prop, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Field field = type.field(prop);
        Long id = value instanceof Number || value instanceof String ? Values.toLong(value) : null;
        if (field == null || field.ref == null || id == null || id == 0L) {
            return null;
        }
        // In this stub a reference id is looked up in the in-memory store rather than loaded from
        // a database; when no row has that id, a new object of the referenced entity holding only
        // the id is returned.
        DynamicObject row = Store.find(field.ref, id);
        if (row == null) {
            row = new DynamicObject(field.ref);
            row.set("id", id);
        }
        return row;
    }

    public void set(String prop, Object value) {
        if (selected != null) {
            selected.add(prop);
        }
        Field field = type.field(prop);
        // A name that the schema does not define is stored as text with no check, so a mistyped
        // property is kept rather than rejected.
        Kind kind = "id".equals(prop) ? Kind.LONG : field == null ? Kind.TEXT : field.kind;
        switch (kind) {
            case BOOL:
                Boolean truth = Values.truth(value);
                values.put(prop, truth == null ? value : truth);
                return;
            case DATE:
                values.put(prop, Values.toDate(value));
                return;
            case LONG:
                values.put(prop, value instanceof Number || value instanceof String ? Values.toLong(value) : value);
                return;
            case INT:
                values.put(prop, value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value);
                return;
            case REF:
                if (value instanceof Number || value instanceof String) {
                    Long id = Values.toLong(value);
                    value = id == null || id == 0L ? null : id;
                }
                values.put(prop, value);
                return;
            case ENTRY:
            case MUL:
                DynamicObjectCollection rows = getDynamicObjectCollection(prop);
                if (value != rows) {
                    rows.clear();
                    if (value instanceof Collection) {
                        for (Object row : (Collection<?>) value) {
                            rows.add((DynamicObject) row);
                        }
                    }
                }
                return;
            default:
                values.put(prop, value);
        }
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String path) {
        Long value = Values.toLong(get(path));
        return value == null ? 0L : value;
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(Values.truth(get(path)));
    }

    public Date getDate(String path) {
        return Values.toDate(get(path));
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            // a blank or unset text property of the object itself reads as "", like a blank column of a loaded row
            return path.indexOf('.') < 0 && !path.endsWith("_id") && type.kind(path) == Kind.TEXT ? "" : null;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        String text = String.valueOf(value);
        return text.trim().isEmpty() ? "" : text;
    }

    public ILocaleString getLocaleString(String path) {
        Object value = get(path);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            DynamicObject owner = getDynamicObject(path.substring(0, dot));
            return owner == null ? null : owner.getDynamicObject(path.substring(dot + 1));
        }
        checkHeld(path);
        return reference(path, values.get(path));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            DynamicObject owner = getDynamicObject(path.substring(0, dot));
            return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(path.substring(dot + 1));
        }
        checkHeld(path);
        Object value = values.get(path);
        if (value == null) {
            Field field = type.field(path);
            value = new DynamicObjectCollection(field == null ? null : field.rowType);
            values.put(path, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return type.name + values;
    }
}
