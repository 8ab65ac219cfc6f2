// Stand-in for the platform's EntityMetadataCache: entity types as the data store knows them.
package kd.bos.entity;

import standin.DataStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return DataStore.type(entity);
    }
}
