// Stand-in for the platform's serialization helper: JSON through fastjson, Base64 through Java serialization.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /**
     * Maps and lists come back as LinkedHashMap/ArrayList with JSON integers as Long;
     * any other class is bound by fastjson.
     */
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        // A Map or List target gets a plain LinkedHashMap or ArrayList, with JSON integers widened
        // to Long.
        Object parsed = plain(JSON.parse(json));
        if (type.isInstance(parsed)) {
            return type.cast(parsed);
        }
        return JSON.parseObject(json, type);
    }

    /** A new mutable list. */
    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (json != null) {
            List<T> parsed = JSON.parseArray(json, type);
            if (parsed != null) {
                result.addAll(parsed);
            }
        }
        return result;
    }

    public static String serializeToBase64(Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Java serialization requires every object reached to be Serializable; a
            // NotSerializableException comes back as IllegalStateException.
            out.writeObject(value);
            out.close();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialize " + value, e);
        }
    }

    public static Object deSerializeFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot deserialize the Base64 value", e);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
