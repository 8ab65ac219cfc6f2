// Stand-in for the platform's SaveServiceHelper: writes entity rows to the data store (ids given where missing).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

public class SaveServiceHelper {
    /** Returns the saved objects, each now holding its id. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.put(obj);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        DataStore.put(obj);
    }
}
