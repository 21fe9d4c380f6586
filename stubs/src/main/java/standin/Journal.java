// Stand-in (not platform code): records what the platform would show or do on the code's behalf
// (acknowledgements, messages, notifications, forms shown, init-data results, task progress),
// so that the launcher can print it and tests can read it.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Journal {

    private static final List<Map<String, Object>> ENTRIES = Collections.synchronizedList(new ArrayList<>());

    private Journal() {
    }

    public static void record(String kind, Object value) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("kind", kind);
        entry.put("value", value);
        ENTRIES.add(entry);
    }

    public static List<Map<String, Object>> entries() {
        synchronized (ENTRIES) {
            return new ArrayList<>(ENTRIES);
        }
    }

    public static List<Object> values(String kind) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> entry : entries()) {
            if (kind.equals(entry.get("kind"))) {
                values.add(entry.get("value"));
            }
        }
        return values;
    }

    public static void clear() {
        ENTRIES.clear();
    }
}
