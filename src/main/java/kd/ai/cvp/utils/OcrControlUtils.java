package kd.ai.cvp.utils;

import java.util.Base64;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Recognition control helpers: cached template lookup, Base64 of file bytes and API call records.
 */
public class OcrControlUtils {
    public static String getFileBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static DynamicObject getBindingObjCacheByNumber(String entity, String number) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static DynamicObject getObjCacheByNumber(String entity, String number) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void saveApiInfo(String type, int errorCode, long count, String name, long elapsed, RequestContext rc,
            String entity, String templateNumber) {
        throw new UnsupportedOperationException("issue 5");
    }
}
