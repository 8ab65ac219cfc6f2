// Stand-in for the platform's DynamicObjectCollection: the rows of an entry (or of a query), all of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final IDataEntityType type;

    public DynamicObjectCollection(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
