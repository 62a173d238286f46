package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform's query filter: (property, compare, value), joined left to right
 * with and/or, each joined filter counting as one group. The in-memory store tests records with it.
 */
public class QFilter {

    private final String property;

    private final String compare;

    private final Object value;

    private final List<Object[]> joined = new ArrayList<>();

    private Set<String> keys;

    private QFilter entryFilter;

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

    public QFilter[] toArray() {
        return new QFilter[] {this};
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
        int dot = property.indexOf('.');
        if (dot > 0 && row.get(property.substring(0, dot)) instanceof DynamicObjectCollection) {
            // a field of an entry: some row of the entry must pass
            if (entryFilter == null) {
                entryFilter = new QFilter(property.substring(dot + 1), compare, value);
            }
            return ((DynamicObjectCollection) row.get(property.substring(0, dot))).stream().anyMatch(entryFilter::testOwn);
        }
        Object field = row.get(property);
        // an empty reference is stored as id 0, as in the host's tables
        Object actual = field instanceof DynamicObject ? ((DynamicObject) field).get("id") : field == null && isNumeric() ? 0 : field;
        switch (compare) {
            case "=":
                return same(actual, value);
            // The host turns this compare into an SQL comparison, under which a row whose field is
            // NULL never passes. Here a null field passes against any non-null value, unless the
            // compare value is numeric, in which case the field counts as 0.
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return keys().contains(key(actual));
            // In SQL, NOT IN never passes a row whose field is NULL. Here a null field has the key
            // "null", so it passes unless the values include null, or the values are numeric and
            // include 0.
            case "not in":
                return !keys().contains(key(actual));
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

    /** Whether the compare value is a number, or numbers. */
    private boolean isNumeric() {
        return value instanceof Number || !(value instanceof String) && value != null
                && values().stream().anyMatch(Number.class::isInstance);
    }

    /** The keys of the "in" values, made once. */
    private Set<String> keys() {
        if (keys == null) {
            keys = values().stream().map(QFilter::key).collect(Collectors.toSet());
        }
        return keys;
    }

    /** A value's key for "in": numbers by their value, booleans as "1"/"0", references by their id. */
    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            return key(((DynamicObject) value).get("id"));
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return String.valueOf(value);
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
