// Stand-in for the platform's print data row: fields by key.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

public class DataRowSet {

    private final Map<String, Field> fields = new LinkedHashMap<>();

    public void put(String key, Field field) {
        fields.put(key, field);
    }

    public Field get(String key) {
        return fields.get(key);
    }

    public Map<String, Field> getFields() {
        return fields;
    }
}
