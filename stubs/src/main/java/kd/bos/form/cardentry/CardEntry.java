// Stand-in for the platform's card entry control: an entry grid that also keeps the visibility set on the
// child controls of each card row.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

import java.util.LinkedHashMap;
import java.util.Map;

public class CardEntry extends EntryGrid {

    /** Visibility by "row:childKey". */
    private final Map<String, Boolean> childVisible = new LinkedHashMap<>();

    public CardEntry() {
    }

    public CardEntry(String key) {
        super(key);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(row + ":" + key, visible);
        }
    }

    /** The visibility last set on a child of a row, or null if none was set. */
    public Boolean getChildVisible(int row, String key) {
        return childVisible.get(row + ":" + key);
    }

}
