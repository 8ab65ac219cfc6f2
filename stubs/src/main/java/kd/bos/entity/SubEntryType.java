// Stand-in for the platform's SubEntryType: the row type of an entry nested in an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, String displayName, IDataEntityType parent) {
        super(name, displayName, parent);
    }
}
