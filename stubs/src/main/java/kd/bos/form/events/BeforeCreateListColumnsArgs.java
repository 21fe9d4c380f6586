// Stand-in for the platform's event before a list creates its columns: a column is found by its key (one is
// made on first request) and keeps whether it was fixed.
package kd.bos.form.events;

import kd.bos.list.IListColumn;

import java.util.LinkedHashMap;
import java.util.Map;

public class BeforeCreateListColumnsArgs {

    /** A list column: its key and whether it is fixed. */
    public static class Column implements IListColumn {

        private final String key;
        private boolean fixed;

        public Column(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public boolean isFixed() {
            return fixed;
        }

        @Override
        public void setFixed(boolean fixed) {
            this.fixed = fixed;
        }
    }

    private final Map<String, Column> columns = new LinkedHashMap<>();

    public IListColumn getListColumn(String key) {
        Column column = columns.get(key);
        if (column == null) {
            column = new Column(key);
            columns.put(key, column);
        }
        return column;
    }

}
