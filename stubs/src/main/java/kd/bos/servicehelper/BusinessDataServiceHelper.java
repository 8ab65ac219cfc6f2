// Stand-in for the platform's BusinessDataServiceHelper: reads copies of rows from the data store (all properties,
// whatever the select list), filtered, ordered ("<field> asc|desc, ...") and paged (0-based page index).
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DataStore.type(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return load(entity, selectFields, filters, orderBy, 0, 0);
    }

    /** pageSize 0 or less: all rows. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> found = DataStore.query(entity, filters);
        if (orderBy != null && !orderBy.isBlank()) {
            found.sort(order(orderBy));
        }
        if (pageSize > 0) {
            long from = (long) Math.max(0, pageIndex) * pageSize;
            found = found.subList((int) Math.min(found.size(), from), (int) Math.min(found.size(), from + pageSize));
        }
        return found.toArray(new DynamicObject[0]);
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return order;
    }

    /** null when there is no row with that pk. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.find(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return DataStore.find(entity, pk);
    }

    /** The first matching row, or null. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }
}
