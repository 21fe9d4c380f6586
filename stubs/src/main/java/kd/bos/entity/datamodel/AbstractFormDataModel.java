// Stand-in for the platform's data model of a form: it works over one DynamicObject of the form's entity.
// Header fields are properties of that object; entry fields live in the rows of its entry collections, and
// sub-entry fields in the rows under the current (or given) row of the parent entry. Which entry holds a field
// comes from the schema; for a field the schema does not place, a call with a row index looks in the rows
// already there, then takes the entry last worked on (or the only entry). Reading: a reference gives the
// referenced object, a boolean is never null, an unset number reads as 0, an unset text field of an entry
// row reads as "" (an empty cell) and a missing row reads as null. Writing to a row past the end first adds the missing rows (as the
// form's default entry rows would be there). Creating rows does not move an entry's current row (0 unless set).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Schema.EntityType;
import standin.Schema.Field;
import standin.Schema.Kind;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AbstractFormDataModel implements IDataModel {

    private static final String HEADER = "";

    private final DynamicObject dataEntity;
    /** The entry holding each field the schema places ("" for the header). */
    private final Map<String, String> fieldOwner = new HashMap<>();
    /** The parent of each entry ("" for the header). */
    private final Map<String, String> entryParent = new LinkedHashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;

    public AbstractFormDataModel(String entityName) {
        this(new DynamicObject(entityName));
    }

    public AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        index(dataEntity.entityType(), HEADER);
    }

    private void index(EntityType type, String owner) {
        for (Field field : type.fields.values()) {
            if (field.kind != Kind.ENTRY && !fieldOwner.containsKey(field.name)) {
                fieldOwner.put(field.name, owner);
            }
        }
        for (Field field : type.fields.values()) {
            if (field.kind == Kind.ENTRY && !entryParent.containsKey(field.name)) {
                entryParent.put(field.name, owner);
                index(field.rowType, field.name);
            }
        }
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    // ---- values ----

    @Override
    public Object getValue(String key) {
        if (entryParent.containsKey(key)) {
            return getEntryEntity(key);
        }
        String owner = ownerOf(key, false);
        if (HEADER.equals(owner)) {
            return read(dataEntity, key, false);
        }
        return read(rowOrNull(owner, current(owner)), key, true);
    }

    @Override
    public Object getValue(String key, int row) {
        String owner = ownerOf(key, true);
        if (HEADER.equals(owner)) {
            return read(dataEntity, key, false);
        }
        return read(rowOrNull(owner, row), key, true);
    }

    @Override
    public void setValue(String key, Object value) {
        String owner = ownerOf(key, false);
        if (HEADER.equals(owner)) {
            dataEntity.set(key, value);
        } else {
            row(rows(owner), current(owner)).set(key, value);
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String owner = ownerOf(key, true);
        if (HEADER.equals(owner)) {
            dataEntity.set(key, value);
        } else {
            row(rows(owner), row).set(key, value);
        }
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String owner = ownerOf(key, true);
        if (HEADER.equals(owner)) {
            dataEntity.set(key, value);
        } else if (isTopLevel(owner)) {
            row(rows(owner), row).set(key, value);
        } else {
            row(rows(owner, parentRow), row).set(key, value);
        }
    }

    /** A row to write to; rows missing up to it are added (as the form's default entry rows would be). */
    private static DynamicObject row(DynamicObjectCollection rows, int row) {
        if (row < 0) {
            throw new IndexOutOfBoundsException("row " + row);
        }
        while (rows.size() <= row) {
            rows.addNew();
        }
        return rows.get(row);
    }

    /** A row to read from, or null if there is none. */
    private DynamicObject rowOrNull(String entryKey, int row) {
        DynamicObjectCollection rows = rowsOrNull(entryKey, parentIndex(entryKey));
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    private static Object read(DynamicObject obj, String key, boolean inEntry) {
        if (obj == null) {
            return null;
        }
        Kind kind = obj.entityType().kind(key);
        switch (kind) {
            case REF:
                return obj.getDynamicObject(key);
            case BOOL:
                return obj.getBoolean(key);
            case ENTRY:
            case MUL:
                return obj.getDynamicObjectCollection(key);
            default:
                Object value = obj.get(key);
                if (value == null && inEntry && kind == Kind.TEXT && !"id".equals(key)) {
                    return "";
                }
                return value;
        }
    }

    // ---- entries ----

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        touch(entryKey);
        DynamicObjectCollection rows = rowsOrNull(entryKey, parentIndex(entryKey));
        return rows == null ? new DynamicObjectCollection() : rows;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        touch(entryKey);
        return rowOrNull(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        touch(entryKey);
        return current(entryKey);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        touch(entryKey);
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        touch(entryKey);
        DynamicObjectCollection rows = rows(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        touch(entryKey);
        DynamicObjectCollection rows = rows(entryKey);
        int[] created = new int[Math.max(count, 0)];
        for (int i = 0; i < created.length; i++) {
            rows.addNew();
            created[i] = rows.size() - 1;
        }
        return created;
    }

    /** Creates one row per row of the setter, its values set to the setter's fields in order. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        touch(entryKey);
        DynamicObjectCollection rows = rows(entryKey);
        List<String> fields = setter.getFields();
        List<Object[]> values = setter.getRows();
        int[] created = new int[values.size()];
        for (int i = 0; i < created.length; i++) {
            DynamicObject row = rows.addNew();
            Object[] rowValues = values.get(i);
            for (int f = 0; f < fields.size() && f < rowValues.length; f++) {
                row.set(fields.get(f), rowValues[f]);
            }
            created[i] = rows.size() - 1;
        }
        return created;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        touch(entryKey);
        DynamicObjectCollection rows = rowsOrNull(entryKey, parentIndex(entryKey));
        if (rows != null) {
            rows.clear();
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        touch(entryKey);
        DynamicObjectCollection rows = rows(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if ((i == sorted.length - 1 || sorted[i] != sorted[i + 1]) && sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        if (current(entryKey) >= rows.size()) {
            currentRows.put(entryKey, Math.max(rows.size() - 1, 0));
        }
    }

    // ---- where things are ----

    /** Notes that an entry was worked on; an entry the schema does not name is taken to be under the header. */
    private void touch(String entryKey) {
        if (!entryParent.containsKey(entryKey)) {
            entryParent.put(entryKey, HEADER);
        }
        lastEntry = entryKey;
    }

    private boolean isTopLevel(String entryKey) {
        String parent = entryParent.get(entryKey);
        return parent == null || HEADER.equals(parent);
    }

    private int current(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? 0 : row;
    }

    private int parentIndex(String entryKey) {
        return isTopLevel(entryKey) ? -1 : current(entryParent.get(entryKey));
    }

    /** The rows of an entry: under the header, or under the current row of its parent. */
    private DynamicObjectCollection rows(String entryKey) {
        return rows(entryKey, parentIndex(entryKey));
    }

    /**
     * The rows of an entry under the given row of its parent (ignored for an entry under the header); missing
     * parent rows are added.
     */
    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        if (isTopLevel(entryKey)) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        return row(rows(entryParent.get(entryKey)), parentRow).getDynamicObjectCollection(entryKey);
    }

    private DynamicObjectCollection rowsOrNull(String entryKey, int parentRow) {
        if (isTopLevel(entryKey)) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        String parent = entryParent.get(entryKey);
        DynamicObjectCollection parentRows = rowsOrNull(parent, parentIndex(parent));
        if (parentRows == null || parentRow < 0 || parentRow >= parentRows.size()) {
            return null;
        }
        return parentRows.get(parentRow).getDynamicObjectCollection(entryKey);
    }

    /** The entry holding a field ("" for the header). */
    private String ownerOf(String key, boolean withRow) {
        String owner = fieldOwner.get(key);
        if (owner != null) {
            return owner;
        }
        if (!withRow) {
            return HEADER;
        }
        for (String entry : entryParent.keySet()) {
            DynamicObjectCollection rows = rowsOrNull(entry, parentIndex(entry));
            if (rows != null) {
                for (DynamicObject row : rows) {
                    if (row.containsProperty(key)) {
                        return entry;
                    }
                }
            }
        }
        if (lastEntry != null) {
            return lastEntry;
        }
        if (entryParent.size() == 1) {
            return entryParent.keySet().iterator().next();
        }
        throw new IllegalArgumentException("The model of " + dataEntity.getEntityName()
                + " cannot tell which entry holds the field \"" + key + "\": declare it in the schema under its entry.");
    }
}
