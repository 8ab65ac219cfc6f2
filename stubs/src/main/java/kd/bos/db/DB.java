// Stand-in for the platform's DB id generator: increasing ids, above every id the data store holds.
package kd.bos.db;

import standin.DataStore;

public class DB {
    public static long genLongId(String entity) {
        return DataStore.nextId();
    }

    public static long genGlobalLongId() {
        return DataStore.nextId();
    }
}
