// Stand-in for the platform's BillEntityType: an entity type that also lists its entries (nested ones too) by name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String displayName, String appId) {
        super(name, displayName, appId);
    }

    public Map<String, IDataEntityType> getAllEntities() {
        Map<String, IDataEntityType> all = new LinkedHashMap<>();
        addEntities(this, all);
        return all;
    }

    private static void addEntities(IDataEntityType type, Map<String, IDataEntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addEntities(((EntryProp) p).getItemType(), all);
            }
        }
    }
}
