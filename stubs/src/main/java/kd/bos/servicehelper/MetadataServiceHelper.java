// Stand-in for the platform's MetadataServiceHelper: entity types as the data store knows them
// (an unknown name throws KDBizException).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.DataStore;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return DataStore.type(entity);
    }
}
