// Stand-in for Realm (not the real library): filters a snapshot of one class's managed objects.
// Field paths may follow links with dots ("album.id"); a null link on the way never matches.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E> {

    private final List<E> candidates;
    private final List<Object[]> conditions = new ArrayList<>(); // {path, value, Case or null}

    RealmQuery(List<E> candidates) { this.candidates = candidates; }

    public RealmQuery<E> equalTo(String field, String value) { return add(field, value, null); }
    public RealmQuery<E> equalTo(String field, Integer value) { return add(field, value, null); }
    public RealmQuery<E> equalTo(String field, Date value) { return add(field, value, null); }
    public RealmQuery<E> equalTo(String field, Boolean value) { return add(field, value, null); }

    /** Substring test; a null field never matches. */
    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(field, value, casing == null ? Case.SENSITIVE : casing);
    }

    public RealmResults<E> findAll() {
        // The list is fixed once built; Realm's results follow later changes to the data.
        RealmResults<E> results = new RealmResults<>();
        for (E item : candidates) if (matches(item)) results.add(item);
        return results;
    }

    /** The first match, or null. */
    public E findFirst() {
        for (E item : candidates) if (matches(item)) return item;
        return null;
    }

    public RealmResults<E> findAllSorted(String field, Sort order) {
        return findAll().sort(field, order);
    }

    private RealmQuery<E> add(String field, Object value, Case casing) {
        conditions.add(new Object[]{field, value, casing});
        return this;
    }

    private boolean matches(E item) {
        for (Object[] c : conditions) {
            Object actual = Store.valueAt(item, (String) c[0]);
            if (actual == Store.NO_VALUE) return false;
            boolean ok = c[2] == null ? same(actual, c[1]) : contains(actual, (String) c[1], (Case) c[2]);
            if (!ok) return false;
        }
        return true;
    }

    private static boolean same(Object actual, Object wanted) {
        if (actual == null || wanted == null) return actual == wanted;
        if (actual instanceof Number && wanted instanceof Number) {
            return ((Number) actual).doubleValue() == ((Number) wanted).doubleValue();
        }
        return actual.equals(wanted);
    }

    private static boolean contains(Object actual, String text, Case casing) {
        if (actual == null || text == null) return false;
        // Any field type is matched through toString; Realm throws IllegalArgumentException when
        // contains targets a non-String field.
        if (casing == Case.SENSITIVE) return actual.toString().contains(text);
        return actual.toString().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }
}
