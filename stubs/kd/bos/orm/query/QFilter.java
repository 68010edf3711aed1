// Stand-in for the host platform: a query filter, tested against the in-memory store. A field holding a
// data entity compares by its pk; numbers compare by value. and(...) adds to this filter and returns it.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String field;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public boolean test(DynamicObject object) {
        Object actual = object.get(field);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        boolean match;
        switch (op) {
            case "=":
                match = same(actual, value);
                break;
            case "!=":
                match = !same(actual, value);
                break;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                Object candidate = actual;
                match = values.stream().anyMatch(v -> same(candidate, v));
                break;
            case ">=":
                match = actual != null && compare(actual, value) >= 0;
                break;
            case "is null":
                match = actual == null;
                break;
            default:
                // Any operator other than these five throws here, while the platform's QFilter
                // also accepts others such as "<" and "like".
                throw new IllegalArgumentException("unsupported operator " + op);
        }
        return match && ands.stream().allMatch(f -> f.test(object));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return a != null && a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }
}
