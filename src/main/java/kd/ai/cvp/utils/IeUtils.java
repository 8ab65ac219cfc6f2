package kd.ai.cvp.utils;

import java.util.List;
import java.util.Map;
import kd.bos.entity.MainEntityType;

/**
 * Information extraction helpers: starts extraction tasks and lists the business fields a plan can map to.
 */
public class IeUtils {
    public static String ieStartTaskForMservice(String url, String pageListStr, String planNumber, String businessObj,
            String billId, String flag) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String ieStartTaskWitchCallBack(String url, String pageListStr, String planNumber, String businessObj,
            String billId, String flag, Map<String, String> callback, boolean isTest) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static List<Map<String, String>> getBusinessFieldsList(MainEntityType bizEntityType, String entity) {
        throw new UnsupportedOperationException("issue 8");
    }
}
