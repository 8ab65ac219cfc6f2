// Stand-in for the platform's DataEntityBase: the base of data objects, giving their primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
