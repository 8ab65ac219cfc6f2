/*
 * Stand-in for the platform's database: DynamicObjects in memory per entity name. Entity types come from the
 * project's schema resource /cvp-entities.json plus the "entityTypes" of a loaded data file. Every known entity
 * type is also a row of bos_entityobject (id = number = entity name, name = display name).
 *
 * Data file, read by load(Path) and written back in the same form by save(Path):
 * { "entityTypes": { "<entity>": <type> },
 *   "data": { "<entity>": [ { "id": 1, "<prop>": value, "<entry>": [ {row}, ... ], "<ref>": <pk>,
 *                             "<mulref>": [ {"fbasedataid": <pk>} ] } ] },
 *   "distributedCache": { "<region>": { "<key>": {"value": "...", "expiresAt": <millis, absent: never>} } } }
 * <type>: { "name": "<display name>", "appId": "<app>", "properties": { "<prop>": <prop>, ... } }
 * <prop>: {"name": "..."} | {"name": "...", "type": "boolean"} | {"name": "...", "type": "ref", "ref": "<entity>"}
 *       | {"name": "...", "type": "entry", "properties": {...}} | {"name": "...", "type": "mulref", "ref": "<entity>"}
 * Undeclared properties hold whatever is set (an array of objects becomes an entry). Dates may be given as
 * "yyyy-MM-dd HH:mm:ss" strings or millis; they are written as such strings. Loading replaces the platform's
 * distributed cache with the file's entries (expired ones dropped); saving writes its live entries.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final String ENTITY_OBJECT = "bos_entityobject";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Map<String, BillEntityType> types = new LinkedHashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> rows = new LinkedHashMap<>();
    private static JSONObject fileTypes = new JSONObject(true);
    private static long lastId;

    static {
        clear();
    }

    private DataStore() {
    }

    /** Empties the store and drops the entity types of a loaded data file. */
    public static synchronized void clear() {
        types.clear();
        rows.clear();
        fileTypes = new JSONObject(true);
        try (InputStream in = DataStore.class.getResourceAsStream("/cvp-entities.json")) {
            addTypes(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void load(Path dataFile) {
        clear();
        JSONObject root;
        try {
            root = JSON.parseObject(Files.readString(dataFile), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (root.getJSONObject("entityTypes") != null) {
            fileTypes = root.getJSONObject("entityTypes");
            addTypes(fileTypes);
        }
        Map<String, Map<String, Map<String, Object>>> cache = root.getObject("distributedCache", new TypeReference<>() {
        });
        CacheFactory.getCommonCacheFactory().setDistributedEntries(cache == null ? Map.of() : cache);
        JSONObject data = root.getJSONObject("data");
        for (String entity : data == null ? Set.<String>of() : data.keySet()) {
            BillEntityType type = types.computeIfAbsent(entity, e -> new BillEntityType(e, e, null));
            for (Object row : data.getJSONArray(entity)) {
                put(fromJson(new DynamicObject(type), (JSONObject) row));
            }
        }
    }

    public static synchronized void save(Path dataFile) {
        JSONObject data = new JSONObject(true);
        rows.forEach((entity, objs) -> {
            if (!objs.isEmpty()) {
                data.put(entity, objs.values().stream().map(DataStore::toJson).collect(Collectors.toList()));
            }
        });
        JSONObject root = new JSONObject(true);
        root.put("entityTypes", fileTypes);
        root.put("data", data);
        root.put("distributedCache", CacheFactory.getCommonCacheFactory().getDistributedEntries());
        try {
            Files.writeString(dataFile, JSON.toJSONString(root, SerializerFeature.PrettyFormat));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized BillEntityType type(String entity) {
        BillEntityType type = types.get(entity);
        if (type == null) {
            throw new KDBizException("实体 " + entity + " 的元数据不存在。");
        }
        return type;
    }

    /** A copy of the row with that pk, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject obj = rowsOf(entity).get(key(pk));
        return obj == null ? null : copy(obj);
    }

    /** Copies of the rows that match every filter (null filters match all), in the order they were first saved. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : rowsOf(entity).values()) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj))) {
                found.add(copy(obj));
            }
        }
        return found;
    }

    /** Stores a copy of an entity row; the row and its collection rows without an id get one first. */
    public static synchronized void put(DynamicObject obj) {
        giveIds(obj);
        rowsOf(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj));
    }

    public static synchronized void remove(String entity, Object pk) {
        rowsOf(entity).remove(key(pk));
    }

    /** Removes the rows with these pks from every collection of that entry type in the rows of its entity. */
    public static synchronized void removeRows(EntryType entryType, Object[] pks) {
        IDataEntityType root = entryType;
        while (root instanceof EntryType) {
            root = ((EntryType) root).getParent();
        }
        Set<Object> keys = Arrays.stream(pks).map(DataStore::key).collect(Collectors.toSet());
        rowsOf(root.getName()).values().forEach(obj -> removeRows(obj, entryType.getName(), keys));
    }

    private static void removeRows(DynamicObject obj, String entry, Set<Object> keys) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = (DynamicObjectCollection) v;
                if (coll.getDynamicObjectType().getName().equals(entry)) {
                    coll.removeIf(row -> keys.contains(key(row.getPkValue())));
                } else {
                    coll.forEach(row -> removeRows(row, entry, keys));
                }
            }
        }
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    /** A pk as the store keys it: integral numbers and numeric strings as Long, other values as they are, "" as null. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        return "".equals(pk) ? null : pk;
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    /** A Date from a Date, millis, or a "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd" string; null if it is none of these. */
    public static Date toDate(Object v) {
        if (v instanceof Date || v == null) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        try {
            String s = v.toString().trim();
            LocalDateTime time = s.length() == 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s, TIME);
            return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String format(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).format(TIME);
    }

    private static Map<Object, DynamicObject> rowsOf(String entity) {
        if (!ENTITY_OBJECT.equals(entity)) {
            return rows.computeIfAbsent(entity, e -> new LinkedHashMap<>());
        }
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        for (BillEntityType type : types.values()) {
            DynamicObject obj = new DynamicObject(type(ENTITY_OBJECT));
            obj.set("id", type.getName());
            obj.set("number", type.getName());
            obj.set("name", type.getDisplayName().getLocaleValue());
            objs.put(type.getName(), obj);
        }
        return objs;
    }

    private static void giveIds(DynamicObject obj) {
        Object pk = key(obj.getPkValue());
        if (pk == null || Long.valueOf(0).equals(pk)) {
            obj.set("id", nextId());
        } else if (pk instanceof Long) {
            lastId = Math.max(lastId, (Long) pk);
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(DataStore::giveIds);
            }
        }
    }

    private static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.getValues().forEach((name, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                ((DynamicObjectCollection) v).forEach(row -> rowsCopy.add(copy(row)));
                v = rowsCopy;
            }
            copy.getValues().put(name, v);
        });
        return copy;
    }

    private static DynamicObject fromJson(DynamicObject obj, JSONObject json) {
        json.forEach((name, v) -> {
            IDataEntityProperty p = obj.getDataEntityType().getProperties().get(name);
            boolean collection = p instanceof FieldProp && ((FieldProp) p).getCollectionType() != null;
            if (v instanceof JSONArray && (collection || !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection entry = obj.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) v) {
                    if (row instanceof JSONObject) {
                        fromJson(entry.addNew(), (JSONObject) row);
                    } else {
                        entry.addNew().set("fbasedataid", row);
                    }
                }
            } else {
                obj.set(name, "id".equals(name) ? key(v) : v);
            }
        });
        return obj;
    }

    private static Map<String, Object> toJson(DynamicObject obj) {
        Map<String, Object> json = new LinkedHashMap<>();
        obj.getValues().forEach((name, v) -> json.put(name, v instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) v).stream().map(DataStore::toJson).collect(Collectors.toList())
                : v instanceof Date ? format((Date) v) : v));
        return json;
    }

    private static void addTypes(JSONObject defs) {
        for (String name : defs.keySet()) {
            JSONObject def = defs.getJSONObject(name);
            BillEntityType type = new BillEntityType(name, def.getString("name") == null ? name : def.getString("name"), def.getString("appId"));
            addProperties(type, type.getProperties(), def.getJSONObject("properties"));
            types.put(name, type);
        }
    }

    private static void addProperties(IDataEntityType owner, DataEntityPropertyCollection props, JSONObject defs) {
        for (String name : defs == null ? Set.<String>of() : defs.keySet()) {
            JSONObject def = defs.getJSONObject(name);
            String kind = def.getString("type");
            String display = def.getString("name") == null ? name : def.getString("name");
            if ("ref".equals(kind)) {
                props.add(new BasedataProp(name, display, def.getString("ref")));
            } else if ("entry".equals(kind)) {
                EntryType item = owner instanceof EntryType ? new SubEntryType(name, display, owner) : new EntryType(name, display, owner);
                addProperties(item, item.getProperties(), def.getJSONObject("properties"));
                props.add(new EntryProp(name, display, item));
            } else if ("mulref".equals(kind)) {
                EntryType item = new EntryType(name, display, owner);
                item.getProperties().add(new BasedataProp("fbasedataid", display, def.getString("ref")));
                props.add(new FieldProp(name, display, kind, def.getString("ref"), item));
            } else {
                props.add(new FieldProp(name, display, kind, null, null));
            }
        }
    }
}
