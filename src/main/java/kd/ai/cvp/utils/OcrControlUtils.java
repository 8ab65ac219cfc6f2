/*
 * Helpers for recognition calls: Base64 of file bytes, lookup of a template by number, and saving
 * an API call record. saveApiInfo resolves the template through the lookup and writes one
 * cvp_api_invoke_info row from the call figures and the request context.
 */
package kd.ai.cvp.utils;

import java.util.Base64;
import java.util.Date;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Recognition control helpers: template lookup by number, Base64 of file bytes and API call records.
 */
public class OcrControlUtils {
    public static String getFileBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Delegates directly; it adds no caching of its own.
     */
    public static DynamicObject getBindingObjCacheByNumber(String entity, String number) {
        return getObjCacheByNumber(entity, number);
    }

    public static DynamicObject getObjCacheByNumber(String entity, String number) {
        // Only id, number, name and algoid are loaded, so other fields of the returned object are
        // not filled in.
        return BusinessDataServiceHelper.loadSingle(entity, "id,number,name,algoid", new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 记录一次API调用信息
     */
    public static void saveApiInfo(String type, int errorCode, long count, String name, long elapsed, RequestContext rc,
            String entity, String templateNumber) {
        // A template that cannot be found still lets the record be saved, with id 0 and an empty
        // name.
        DynamicObject template = getBindingObjCacheByNumber(entity, templateNumber);
        DynamicObject apiInfo = BusinessDataServiceHelper.newDynamicObject("cvp_api_invoke_info");
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", elapsed);
        apiInfo.set("errorcode", errorCode);
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", template != null ? template.getPkValue() : 0);
        apiInfo.set("templatename", template != null ? template.getString("name") : "");
        apiInfo.set("callobjectid", entity);
        apiInfo.set("callobjectname", name);
        apiInfo.set("callcount", count);
        // The user id is stored as text, while the elapsed time and call count are stored as
        // numbers.
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", type);
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }
}
