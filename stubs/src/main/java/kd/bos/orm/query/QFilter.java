package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's query filter: (property, compare, value), joined left to right
 * with and/or, each joined filter counting as one group. The in-memory store tests records with it.
 */
public class QFilter {

    private final String property;

    private final String compare;

    private final Object value;

    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    /** Whether the record passes this filter and those joined to it. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).test(row);
            result = (Boolean) join[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject row) {
        Object field = row.get(property);
        Object actual = field instanceof DynamicObject ? ((DynamicObject) field).get("id") : field;
        switch (compare) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "like":
                return actual != null && actual.toString().matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case ">":
                return actual != null && order(actual, value) > 0;
            case ">=":
                return actual != null && order(actual, value) >= 0;
            case "<":
                return actual != null && order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            default:
                throw new UnsupportedOperationException("compare " + compare);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.asList(Arrays.stream((long[]) value).boxed().toArray());
        }
        return Arrays.asList(value);
    }

    private static boolean same(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).get("id");
        }
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return truth(actual) == truth(expected);
        }
        return order(actual, expected) == 0;
    }

    private static boolean truth(Object value) {
        return Boolean.TRUE.equals(value) || "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static int order(Object actual, Object expected) {
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        BigDecimal left = number(actual);
        BigDecimal right = number(expected);
        if (left != null && right != null) {
            return left.compareTo(right);
        }
        return actual.toString().compareTo(expected.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return null;
    }
}
