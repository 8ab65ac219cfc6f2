// Stand-in for the platform's ORM: ids, new objects and single-row queries on the data store.
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public String genStringId(String entity) {
        return String.valueOf(DataStore.nextId());
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DataStore.type(entity));
    }

    /** The first matching row, or null. */
    public DynamicObject queryOne(String entity, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
