// Stand-in (not platform code): how the in-memory store compares and coerces values
// (ids of references, "1"/"0" booleans, blank text, numbers of any type, dates).
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class Values {

    private Values() {
    }

    /** The comparable form of a value: a reference becomes its id, blank text null, whole numbers Long. */
    public static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            return norm(((DynamicObject) value).getPkValue());
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            value = value.toString();
        }
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    public static Boolean truth(Object value) {
        value = norm(value);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
                return Boolean.TRUE;
            }
            if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    public static boolean same(Object stored, Object param) {
        Object a = norm(stored);
        Object b = norm(param);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return a.equals(truth(b)) || b.equals(truth(a));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Order of two values, nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object stored, Object param) {
        Object a = norm(stored);
        Object b = norm(param);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    public static Long toLong(Object value) {
        value = norm(value);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof String) {
            return Long.parseLong(((String) value).trim());
        }
        return null;
    }

    /** A collection, an array or one value (null too), as a collection. */
    public static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Long> ids = new ArrayList<>();
            for (long id : (long[]) value) {
                ids.add(id);
            }
            return ids;
        }
        return Collections.singletonList(value);
    }

    /** A date from a Date, epoch millis, or text as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
