// Stands in for Realm Java's io.realm.RealmQuery: conditions on the models' fields (by Kotlin property name,
// "a.b" follows links and RealmLists), AND binding tighter than OR, not() negating the next condition or
// group. A field the model lacks, or a value of the wrong type, throws IllegalArgumentException as in Realm.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private static class Group {
        final List<List<Predicate<Object>>> ors = new ArrayList<>();
        boolean not;

        {
            ors.add(new ArrayList<>());
        }
    }

    private final Class<E> clazz;
    private final List<E> base;
    private final Deque<Group> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(Class<E> clazz, List<E> base) {
        this.clazz = clazz;
        this.base = base;
        groups.push(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return on(fieldName, value, is(value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return on(fieldName, value, is(value, casing));
    }

    public RealmQuery<E> equalTo(String fieldName, Number value) {
        return on(fieldName, value, is(value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return on(fieldName, value, is(value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return on(fieldName, value, is(value, Case.SENSITIVE));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return on(fieldName, value, is(value, Case.SENSITIVE).negate());
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) {
        return on(fieldName, value, is(value, casing).negate());
    }

    public RealmQuery<E> notEqualTo(String fieldName, Number value) {
        return on(fieldName, value, is(value, Case.SENSITIVE).negate());
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return on(fieldName, value, is(value, Case.SENSITIVE).negate());
    }

    public RealmQuery<E> notEqualTo(String fieldName, Date value) {
        return on(fieldName, value, is(value, Case.SENSITIVE).negate());
    }

    public RealmQuery<E> in(String fieldName, Object[] values) {
        return on(fieldName, values.length > 0 ? values[0] : null, v -> {
            for (Object x : values) if (is(x, Case.SENSITIVE).test(v)) return true;
            return false;
        });
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return on(fieldName, value, v -> v != null && fold(v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return beginsWith(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return on(fieldName, value, v -> v != null && fold(v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> isNull(String fieldName) {
        // On a field that can't hold null, such as an int, this stub matches nothing, whereas
        // Realm throws IllegalArgumentException.
        return on(fieldName, null, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return on(fieldName, null, Objects::nonNull);
    }

    public RealmQuery<E> isEmpty(String fieldName) {
        return on(fieldName, null, v -> v != null && size(v) == 0);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return on(fieldName, null, v -> v != null && size(v) > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, Number value) {
        return range(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return range(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Number value) {
        return range(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return range(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Number value) {
        return range(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return range(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Number value) {
        return range(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return range(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> between(String fieldName, Number from, Number to) {
        return on(fieldName, from, v -> v != null && cmp(v, from) >= 0 && cmp(v, to) <= 0);
    }

    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return on(fieldName, from, v -> v != null && cmp(v, from) >= 0 && cmp(v, to) <= 0);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(compile(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().ors.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> not() {
        groups.peek().not = true;
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        order = order(clazz, fieldNames, sortOrders);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(clazz, base, compile(groups.getLast()), order);
    }

    public E findFirst() {
        RealmResults<E> r = findAll();
        return r.isEmpty() ? null : r.get(0);
    }

    public long count() {
        return findAll().size();
    }

    private RealmQuery<E> add(Predicate<Object> p) {
        Group g = groups.peek();
        if (g.not) p = p.negate();
        g.not = false;
        g.ors.get(g.ors.size() - 1).add(p);
        return this;
    }

    private RealmQuery<E> on(String fieldName, Object value, Predicate<Object> test) {
        Field[] path = path(clazz, fieldName);
        Class<?> t = path[path.length - 1].getType();
        if (value != null && kind(t) != kind(value.getClass())) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is of type " + t.getSimpleName() + ", not " + value.getClass().getSimpleName() + ".");
        }
        return add(o -> {
            List<Object> values = new ArrayList<>();
            values(o, path, 0, values);
            return values.stream().anyMatch(test);
        });
    }

    private RealmQuery<E> range(String fieldName, Object value, IntPredicate ok) {
        return on(fieldName, value, v -> v != null && ok.test(cmp(v, value)));
    }

    private static Predicate<Object> compile(Group g) {
        List<List<Predicate<Object>>> ors = new ArrayList<>();
        for (List<Predicate<Object>> and : g.ors) ors.add(new ArrayList<>(and));
        return o -> ors.stream().anyMatch(and -> and.stream().allMatch(p -> p.test(o)));
    }

    static Comparator<Object> order(Class<?> clazz, String[] fieldNames, Sort[] sortOrders) {
        Comparator<Object> r = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            Field[] path = path(clazz, fieldNames[i]);
            Comparator<Object> c = Comparator.comparing(o -> {
                List<Object> values = new ArrayList<>();
                values(o, path, 0, values);
                // Through a RealmList, this stub sorts by the first element's value, or null when
                // the list is empty, whereas Realm only allows sorting through to-one links.
                return values.isEmpty() ? null : values.get(0);
            }, Comparator.nullsFirst(RealmQuery::sortCmp));
            r = r.thenComparing(sortOrders[i] == Sort.DESCENDING ? c.reversed() : c);
        }
        return r;
    }

    // The fields a dotted name goes through; each but the last must link to a model or a RealmList of one.
    private static Field[] path(Class<?> clazz, String fieldName) {
        String[] names = fieldName.split("\\.");
        Field[] path = new Field[names.length];
        Class<?> c = clazz;
        for (int i = 0; i < names.length; i++) {
            if (c == null) throw new IllegalArgumentException("Invalid query: '" + fieldName + "' goes through a field that is not a link.");
            path[i] = Realm.field(c, names[i]);
            Type t = path[i].getGenericType();
            if (path[i].getType() == RealmList.class && t instanceof ParameterizedType) t = ((ParameterizedType) t).getActualTypeArguments()[0];
            c = t instanceof Class && RealmObject.class.isAssignableFrom((Class<?>) t) ? (Class<?>) t : null;
        }
        return path;
    }

    // The values at the end of the path (several when it goes through a RealmList; null past a null link).
    private static void values(Object o, Field[] path, int i, List<Object> out) {
        Object v = o == null ? null : Realm.get(path[i], o);
        if (i == path.length - 1) out.add(v);
        else if (v instanceof List) for (Object e : (List<?>) v) values(e, path, i + 1, out);
        else values(v, path, i + 1, out);
    }

    private static int kind(Class<?> t) {
        if (t == String.class) return 1;
        if (t == Boolean.class || t == boolean.class) return 2;
        if (Date.class.isAssignableFrom(t)) return 3;
        if (Number.class.isAssignableFrom(t) || t.isPrimitive()) return 4;
        return 5;
    }

    private static Predicate<Object> is(Object value, Case casing) {
        return v -> v == null || value == null ? v == value
                : casing == Case.INSENSITIVE ? ((String) value).equalsIgnoreCase((String) v) : cmp(v, value) == 0;
    }

    private static String fold(Object s, Case casing) {
        return casing == Case.INSENSITIVE ? ((String) s).toLowerCase(Locale.ROOT) : (String) s;
    }

    private static int size(Object v) {
        return v instanceof String ? ((String) v).length() : v instanceof List ? ((List<?>) v).size() : -1;
    }

    @SuppressWarnings("unchecked")
    private static int cmp(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            boolean real = a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float;
            return real ? Double.compare(x.doubleValue(), y.doubleValue()) : Long.compare(x.longValue(), y.longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    // Strings sort with each letter's capital just before its small letter (A a B b ...), other
    // characters by code.
    private static int sortCmp(Object a, Object b) {
        if (!(a instanceof String)) return cmp(a, b);
        String x = (String) a, y = (String) b;
        for (int i = 0; i < Math.min(x.length(), y.length()); i++) {
            int d = weight(x.charAt(i)) - weight(y.charAt(i));
            if (d != 0) return d;
        }
        return x.length() - y.length();
    }

    private static int weight(char c) {
        return Character.isLetter(c) ? Character.toLowerCase(c) * 2 + (Character.isLowerCase(c) ? 1 : 0) : c * 2;
    }
}
