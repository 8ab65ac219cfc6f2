// Stand-in for the platform host: loads a data file, sets the request context, registers the
// services, calls one public method of kd.ai.cvp.mservice.<ServiceName>Impl with JSON arguments,
// prints its result, waits for background work and saves the data file.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;

public class Launcher {
    private static final String[] SERVICES = {"OcrService", "OcrClassifierService", "OcrQuickDocDiffService", "TdaPlanService", "AgentFlowService"};

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Launcher <data.json> <ServiceName> <method> [json-arg ...]");
            System.exit(2);
        }
        Path dataFile = Path.of(args[0]);
        if (Files.exists(dataFile)) {
            DataStore.load(dataFile);
        }
        Map<String, Object> services = prepare();
        int exit;
        try {
            Object target = services.containsKey(args[1]) ? services.get(args[1]) : create(args[1]);
            exit = call(target, args[2], Arrays.copyOfRange(args, 3, args.length));
        } catch (ClassNotFoundException e) {
            System.err.println("no service " + args[1]);
            exit = 2;
        }
        waitForBackgroundWork();
        DataStore.save(dataFile);
        System.exit(exit);
    }

    /** Sets the request context, starts the algorithm service stand-in if needed and registers the services. */
    public static Map<String, Object> prepare() throws Exception {
        RequestContext rc = new RequestContext();
        rc.setTraceId(UUID.randomUUID().toString());
        rc.setRequestId(UUID.randomUUID().toString());
        rc.setCurrUserId(Long.parseLong(System.getProperty("user_id", "1")));
        rc.setUserName(System.getProperty("user_name", "admin"));
        RequestContext.set(rc);
        if (System.getProperty("ocr_service_url", "").isEmpty()) {
            System.setProperty("ocr_service_url", AlgoServer.start());
        }
        DispatchServiceHelper.register("aicc", "AiccService", new AiccService());
        Map<String, Object> services = new LinkedHashMap<>();
        for (String name : SERVICES) {
            services.put(name, create(name));
            DispatchServiceHelper.register("cvp", name, services.get(name));
        }
        return services;
    }

    private static Object create(String serviceName) throws ReflectiveOperationException {
        return Class.forName("kd.ai.cvp.mservice." + serviceName + "Impl").getDeclaredConstructor().newInstance();
    }

    private static int call(Object target, String methodName, String[] jsonArgs) {
        Object result;
        try {
            result = invoke(target, methodName, jsonArgs);
        } catch (NoSuchMethodException e) {
            System.err.println(e.getMessage());
            return 2;
        } catch (Throwable cause) {
            System.err.println(cause.getClass().getName() + ": " + cause.getMessage());
            return 1;
        }
        if (result != VOID) {
            System.out.println(result instanceof String ? result : JSON.toJSONString(result));
        }
        return 0;
    }

    private static final Object VOID = new Object();

    /** Calls the public method picked by name and argument count with the JSON arguments, as main does. */
    public static Object invoke(Object target, String methodName, String... jsonArgs) throws Throwable {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != jsonArgs.length) {
                continue;
            }
            Object[] values = new Object[jsonArgs.length];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = JSON.parseObject(jsonArgs[i], m.getGenericParameterTypes()[i]);
                }
            } catch (RuntimeException e) {
                continue;
            }
            if (!DispatchServiceHelper.accepts(m, values)) {
                continue;
            }
            try {
                Object result = m.invoke(target, values);
                return m.getReturnType() == void.class ? VOID : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new NoSuchMethodException("no public method " + methodName + " taking " + jsonArgs.length + " argument(s) that fit");
    }

    public static void waitForBackgroundWork() throws Exception {
        Class<?> threadUtils;
        try {
            threadUtils = Class.forName("kd.ai.cvp.utils.ThreadUtils");
        } catch (ClassNotFoundException e) {
            return;
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) threadUtils.getMethod("get").invoke(null);
        while (pool.getCompletedTaskCount() < pool.getTaskCount()) {
            Thread.sleep(50);
        }
    }
}
