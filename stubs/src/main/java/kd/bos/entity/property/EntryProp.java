// Stand-in for the platform's EntryProp: an entry (collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {
    public EntryProp(String name, String displayName, EntryType itemType) {
        super(name, displayName, "entry", null, itemType);
    }

    public EntryType getItemType() {
        return getCollectionType();
    }
}
