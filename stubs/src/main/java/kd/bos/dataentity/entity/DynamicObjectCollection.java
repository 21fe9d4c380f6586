// Stand-in for the platform's collection of entry or multi-basedata rows: a live list with addNew().
package kd.bos.dataentity.entity;

import standin.Schema.EntityType;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final EntityType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(EntityType rowType) {
        this.rowType = rowType;
    }

    public EntityType getRowType() {
        return rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = rowType == null ? new DynamicObject("") : new DynamicObject(rowType);
        add(row);
        return row;
    }
}
