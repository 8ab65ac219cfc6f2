// Stand-in for the platform's QFilter: a condition "<dotted path> <op> <value>" (=, !=, >, <, in, like with
// % wildcards), joined with and(). A path through a collection matches when any row matches ("!=": when none
// equals). Values compare loosely: numbers of any type and numeric strings as numbers, booleans with "1"/"0"/"true",
// dates with "yyyy-MM-dd HH:mm:ss" strings or millis.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

public class QFilter {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public boolean test(DynamicObject obj) {
        List<Object> found = obj.pathValues(property);
        boolean hit = "!=".equals(op)
                ? found.stream().noneMatch(v -> eq(v, value)) : found.stream().anyMatch(this::match);
        return hit && ands.stream().allMatch(f -> f.test(obj));
    }

    private boolean match(Object v) {
        switch (op) {
            case "=":
                return eq(v, value);
            case "in":
                Stream<?> options = value instanceof Collection ? ((Collection<?>) value).stream() : Arrays.stream((Object[]) value);
                return options.anyMatch(x -> eq(v, x));
            case "like":
                String regex = Arrays.stream(value.toString().split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                return v != null && Pattern.compile(regex, Pattern.DOTALL).matcher(v.toString()).matches();
            case ">":
                return v != null && compare(v, value) > 0;
            case "<":
                return v != null && compare(v, value) < 0;
            // Operators such as ">=", "<=" or "is null" throw here, unlike the platform's QFilter,
            // which accepts them.
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + op);
        }
    }

    public static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DataStore.toBool(a) == DataStore.toBool(b);
        }
        return compare(a, b) == 0;
    }

    /** Orders loosely typed values; null first. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if ((a instanceof Date || b instanceof Date) && DataStore.toDate(a) != null && DataStore.toDate(b) != null) {
            return DataStore.toDate(a).compareTo(DataStore.toDate(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DataStore.toBool(a), DataStore.toBool(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        return v instanceof Number || NUMBER.matcher(v.toString()).matches() ? new BigDecimal(v.toString()) : null;
    }
}
