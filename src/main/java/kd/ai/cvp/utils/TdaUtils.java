package kd.ai.cvp.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Document comparison helpers: plan entry rows, creator lookup and comparison task creation.
 */
public class TdaUtils {
    public static void addTdaEntryRow(DynamicObjectCollection entries, int index, String showName, String diffType) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static void createTdaEntryEntity(DynamicObjectCollection entries) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Long getUserId(String creator) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static String tdaCreateTaskForMservice(String baseUrl, String compareUrl, String tdaPlanNumber, String billId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
