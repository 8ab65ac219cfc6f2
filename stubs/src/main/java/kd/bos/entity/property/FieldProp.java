// Stand-in for the platform's field property. kind: "" (plain), "boolean", "ref", "entry" or "mulref"
// (multi-valued base data: rows holding "fbasedataid"); collectionType is the row type of "entry"/"mulref".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final LocaleString displayName;
    private final String kind;
    private final String refEntity;
    private final EntryType collectionType;

    public FieldProp(String name, String displayName, String kind, String refEntity, EntryType collectionType) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.kind = kind == null ? "" : kind;
        this.refEntity = refEntity;
        this.collectionType = collectionType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public EntryType getCollectionType() {
        return collectionType;
    }
}
