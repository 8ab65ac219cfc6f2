/*
 * Subclasses call services by name and method with each argument as a JSON string, and build rows
 * with save; both use the same store that resetPlatform empties.
 */
package kd.ai.cvp;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import standin.DataStore;
import standin.Launcher;

/** Starts every test on an empty data store and calls the services the way the host launcher does. */
public abstract class ServiceTestSupport {

    protected Map<String, Object> services;

    @BeforeEach
    void resetPlatform() throws Exception {
        DataStore.clear();
        services = Launcher.prepare();
    }

    protected Object call(String service, String method, String... jsonArgs) throws Throwable {
        Object result = Launcher.invoke(services.get(service), method, jsonArgs);
        // Waits for background work before returning, so tasks a service started asynchronously
        // are done when the test reads them.
        Launcher.waitForBackgroundWork();
        return result;
    }

    protected JSONObject callJson(String service, String method, String... jsonArgs) throws Throwable {
        // Only for methods that return a JSON string; any other return type fails the cast.
        return JSON.parseObject((String) call(service, method, jsonArgs));
    }

    protected static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // keyValues alternates field name and value; for example, ("id", 1L, "openapipermission",
        // true) sets two fields, and an odd count fails on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
