// Stand-in for the platform's event of a click on an entry cell: the field key and the row clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldKey;
    private final int row;

    public CellClickEvent(Object source, String fieldKey, int row) {
        super(source);
        this.fieldKey = fieldKey;
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

}
