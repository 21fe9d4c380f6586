// Stand-in (not platform code): the entity metadata the in-memory store needs for typing, read from
// soefam-schema.json (the project's own entities) and host-schema.json (the other apps' entities).
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.HashMap;

public final class Schema {

    public enum Kind { TEXT, BOOL, DATE, LONG, INT, DECIMAL, REF, MUL, ENTRY }

    /** One property of an entity. */
    public static final class Field implements Serializable {
        public final String name;
        public final Kind kind;
        /** Referenced entity of REF and MUL. */
        public final String ref;
        /** Row type of ENTRY and MUL. */
        public final EntityType rowType;

        Field(String name, Kind kind, String ref, EntityType rowType) {
            this.name = name;
            this.kind = kind;
            this.ref = ref;
            this.rowType = rowType;
        }
    }

    /** An entity, or the row type of an entry or multi-basedata collection. */
    public static final class EntityType implements Serializable {
        public final String name;
        public final String table;
        public final Map<String, Field> fields;

        EntityType(String name, String table, Map<String, Field> fields) {
            this.name = name;
            this.table = table;
            this.fields = fields;
        }

        public Field field(String prop) {
            return fields.get(prop);
        }

        public Kind kind(String prop) {
            Field field = fields.get(prop);
            return field == null ? Kind.TEXT : field.kind;
        }
    }

    private static final Map<String, JSONObject> RAW = new LinkedHashMap<>();
    private static final Map<String, EntityType> TYPES = new HashMap<>();

    static {
        read("soefam-schema.json");
        read("host-schema.json");
    }

    private Schema() {
    }

    private static void read(String resource) {
        try (InputStream in = Schema.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            JSONObject entities = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONObject("entities");
            for (String name : entities.keySet()) {
                RAW.put(name, entities.getJSONObject(name));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** The type of an entity; an entity the schema does not name has no typed fields. */
    public static synchronized EntityType type(String entity) {
        EntityType type = TYPES.get(entity);
        if (type == null) {
            type = build(entity);
            TYPES.put(entity, type);
        }
        return type;
    }

    /** The table an entity's rows are kept in (aliases share one). */
    public static String table(String entity) {
        return type(entity).table;
    }

    private static EntityType build(String entity) {
        JSONObject raw = RAW.get(entity);
        if (raw == null) {
            return new EntityType(entity, entity, new LinkedHashMap<>());
        }
        Map<String, Field> fields = new LinkedHashMap<>();
        String table = raw.getString("table");
        if (table != null && !table.equals(entity)) {
            fields.putAll(type(table).fields);
        } else {
            table = entity;
        }
        JSONObject own = raw.getJSONObject("fields");
        if (own != null) {
            fields.putAll(fields(entity, own));
        }
        return new EntityType(entity, table, fields);
    }

    private static Map<String, Field> fields(String owner, JSONObject spec) {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : spec.entrySet()) {
            String name = e.getKey();
            Object kind = e.getValue();
            if (kind instanceof JSONObject) {
                String rowName = owner + "." + name;
                EntityType rowType = new EntityType(rowName, rowName,
                        fields(rowName, ((JSONObject) kind).getJSONObject("entry")));
                fields.put(name, new Field(name, Kind.ENTRY, null, rowType));
                continue;
            }
            String text = String.valueOf(kind);
            if (text.startsWith("ref:")) {
                fields.put(name, new Field(name, Kind.REF, text.substring(4), null));
            } else if (text.startsWith("mul:")) {
                String rowName = owner + "." + name;
                Map<String, Field> rowFields = new LinkedHashMap<>();
                rowFields.put("fbasedataid", new Field("fbasedataid", Kind.REF, text.substring(4), null));
                fields.put(name, new Field(name, Kind.MUL, text.substring(4),
                        new EntityType(rowName, rowName, rowFields)));
            } else {
                fields.put(name, new Field(name, Kind.valueOf(text.toUpperCase()), null, null));
            }
        }
        return fields;
    }
}
