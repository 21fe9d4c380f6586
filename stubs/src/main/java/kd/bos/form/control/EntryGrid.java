// Stand-in for the platform's entry grid control: the selected rows and the rows shown. Unless a caller set
// the rows shown, they are the rows of the entry of the same key in the model of the view the grid is on.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private EntryData entryData;

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects rows (done by the user; here by a test). */
    public void setSelectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }

    public EntryData getEntryData() {
        if (entryData != null) {
            return entryData;
        }
        if (getView() == null) {
            return new EntryData(new DynamicObject[0]);
        }
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

}
