// Stand-in for the platform's BusinessDataReader: reads rows by pk from the data store.
package kd.bos.data;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.DataStore;

public class BusinessDataReader {
    /** Copies of the rows found; pks without a row are left out. */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type, boolean loadReferenceData) {
        return Arrays.stream(pks).map(pk -> DataStore.find(type.getName(), pk)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }
}
