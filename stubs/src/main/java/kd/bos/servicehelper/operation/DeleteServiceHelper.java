// Stand-in for the platform's DeleteServiceHelper: deletes entity rows, or entry rows from their parent rows,
// in the data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class DeleteServiceHelper {
    public static void delete(IDataEntityType type, Object[] pks) {
        if (type instanceof EntryType) {
            DataStore.removeRows((EntryType) type, pks);
            return;
        }
        for (Object pk : pks) {
            DataStore.remove(type.getName(), pk);
        }
    }

    public static void delete(String entity, QFilter[] filters) {
        for (DynamicObject obj : DataStore.query(entity, filters)) {
            DataStore.remove(entity, obj.getPkValue());
        }
    }
}
