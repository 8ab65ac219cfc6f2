// Stand-in for the platform's BasedataProp: a reference to a row of another entity (holds its pk).
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    public BasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName, "ref", baseEntityId, null);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
