// Stand-in for the platform's coding rules: a number is the entity name and a sequence number, counted on from
// the rows the entity holds when its first number is asked for.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        return new CodeRuleInfo(entity);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        long seq = SEQUENCES.computeIfAbsent(rule.getEntity(), e -> new AtomicLong(DataStore.query(e, null).size())).incrementAndGet();
        return String.format("%s-%06d", rule.getEntity(), seq);
    }
}
