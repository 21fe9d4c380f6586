// Stand-in for the platform's query filter: a condition tree that and/or extend in place,
// evaluated against rows of the in-memory store.
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;
import standin.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Unlike the platform's QFilter, which the ORM turns into a database query, this stub evaluates
 * the condition itself through test against rows of the in-memory store.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    /** Each and/or wraps the whole expression so far: ((this op1 f1) op2 f2) ... */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Whether a stored row satisfies the filter (stand-in helper). */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && other.test(row) : result || other.test(row);
        }
        return result;
    }

    private boolean testOwn(DynamicObject row) {
        if (property.matches("\\d+")) {
            return Values.same(property, value) == "=".equals(cp);
        }
        String path = property;
        String entity = row.getEntityName();
        int dot = path.indexOf('.');
        // A leading entity-name or table prefix is dropped only when its first segment is not a
        // property of the row, so "bill.number" on a bill row reads "number".
        if (dot > 0 && !row.containsProperty(path.substring(0, dot))
                && (path.startsWith(entity + ".") || path.startsWith(row.entityType().table + "."))) {
            path = path.substring(dot + 1);
        }
        List<Object> found = Store.values(row, path);
        switch (cp) {
            case "!=":
            case "<>":
                return any(found, v -> !Values.same(v, value));
            case "in":
                return any(found, v -> contains(v));
            case "not in":
                return !any(found, v -> contains(v));
            case "<":
                return any(found, v -> v != null && Values.compare(v, value) < 0);
            case "<=":
                return any(found, v -> v != null && Values.compare(v, value) <= 0);
            case ">":
                return any(found, v -> v != null && Values.compare(v, value) > 0);
            case ">=":
                return any(found, v -> v != null && Values.compare(v, value) >= 0);
            case "like":
                Pattern pattern = like(String.valueOf(value));
                return any(found, v -> v != null && pattern.matcher(String.valueOf(Values.norm(v))).matches());
            // An absent value counts as null here, so "is null" also holds when the path finds
            // nothing on the row.
            case "is null":
                return found.isEmpty() || any(found, v -> Values.norm(v) == null);
            case "is not null":
                return any(found, v -> Values.norm(v) != null);
            default:
                return any(found, v -> Values.same(v, value));
        }
    }

    private interface Test {
        boolean test(Object value);
    }

    private static boolean any(List<Object> values, Test test) {
        for (Object v : values) {
            if (test.test(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean contains(Object stored) {
        for (Object candidate : Values.items(value)) {
            if (Values.same(stored, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static Pattern like(String sql) {
        StringBuilder regex = new StringBuilder();
        for (char c : sql.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.insert(0, "(").append(" ").append(nest[0]).append(" ").append(nest[1]).append(")");
        }
        return text.toString();
    }
}
