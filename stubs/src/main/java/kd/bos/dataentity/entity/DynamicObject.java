// Stand-in for the platform's DynamicObject: a property map of an entity or entry type. Dotted paths read
// through references and entries. A reference property (BasedataProp) holds the target's pk (also readable
// as "<name>_id") and reads as a copy of the target row; an entry or multi-valued base-data property holds a
// DynamicObjectCollection created on first use; a "boolean" property stores true/false ("1"/"0" accepted).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import standin.DataStore;

public class DynamicObject extends DataEntityBase {
    private final IDataEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    /** The stored values (references as pks, collections as DynamicObjectCollection), for the data store. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    private FieldProp prop(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        return p instanceof FieldProp ? (FieldProp) p : null;
    }

    /** "x" when name is "x_id" and x is a reference, else null. */
    private String refOfId(String name) {
        String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        return base != null && prop(name) == null && prop(base) instanceof BasedataProp ? base : null;
    }

    public void set(String name, Object value) {
        String ref = refOfId(name);
        String key = ref != null ? ref : name;
        FieldProp p = prop(key);
        if (p instanceof BasedataProp && value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (p != null && "boolean".equals(p.getKind()) && value != null) {
            value = DataStore.toBool(value);
        }
        values.put(key, value);
    }

    private Object value(String name) {
        String ref = refOfId(name);
        if (ref != null) {
            return values.get(ref);
        }
        FieldProp p = prop(name);
        if (p instanceof BasedataProp) {
            Object pk = values.get(name);
            return pk == null ? null : DataStore.find(((BasedataProp) p).getBaseEntityId(), pk);
        }
        return p != null && p.getCollectionType() != null ? getDynamicObjectCollection(name) : values.get(name);
    }

    /** The value at a dotted path; through a collection, its first row. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return value(path);
        }
        Object v = value(path.substring(0, dot));
        if (v instanceof DynamicObjectCollection) {
            v = ((DynamicObjectCollection) v).isEmpty() ? null : ((DynamicObjectCollection) v).get(0);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).get(path.substring(dot + 1)) : null;
    }

    /** Every value at a dotted path, through all rows of collections; a reference at the end (or before "id") gives its pk. */
    public List<Object> pathValues(String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        boolean ref = prop(head) instanceof BasedataProp;
        if (dot < 0 || ref && "id".equals(path.substring(dot + 1))) {
            return Collections.singletonList(ref ? values.get(head) : value(head));
        }
        Object v = value(head);
        List<Object> out = new ArrayList<>();
        for (Object o : v instanceof DynamicObjectCollection ? (List<?>) v : Collections.singletonList(v)) {
            if (o instanceof DynamicObject) {
                out.addAll(((DynamicObject) o).pathValues(path.substring(dot + 1)));
            }
        }
        return out;
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v instanceof Date ? DataStore.format((Date) v) : v.toString();
    }

    public boolean getBoolean(String path) {
        return DataStore.toBool(get(path));
    }

    public int getInt(String path) {
        BigDecimal v = getBigDecimal(path);
        return v == null ? 0 : v.intValue();
    }

    public long getLong(String path) {
        BigDecimal v = getBigDecimal(path);
        return v == null ? 0L : v.longValue();
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = get(path);
        return v == null || "".equals(v) ? null : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String path) {
        return DataStore.toDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            FieldProp p = prop(name);
            v = new DynamicObjectCollection(p != null && p.getCollectionType() != null ? p.getCollectionType() : new EntryType(name, name, type));
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }
}
