// Stand-in for Realm (not the real library): a snapshot list of managed objects from a query,
// with Realm's first(), sort() and maximumDate() helpers.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Being an ArrayList, it can be changed with add or remove; Realm's RealmResults throws
 * UnsupportedOperationException for those.
 */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults() { }

    /** Throws IndexOutOfBoundsException when empty. */
    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results");
        return get(0);
    }

    /** A new, stably sorted copy. */
    public RealmResults<E> sort(String field, Sort order) {
        return sorted(this, field, order);
    }

    /** The latest non-null date at the field path, or null. */
    public Date maximumDate(String field) {
        Date max = null;
        for (E item : this) {
            Object value = Store.valueAt(item, field);
            if (value instanceof Date && (max == null || ((Date) value).after(max))) {
                max = (Date) value;
            }
        }
        return max;
    }

    /** Stable sort by the Comparable value at a field path; nulls first when ascending. */
    static <E> RealmResults<E> sorted(Collection<E> items, final String field, final Sort order) {
        RealmResults<E> results = new RealmResults<>();
        results.addAll(items); // Collections.sort is stable
        Collections.sort(results, new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                Object x = Store.valueAt(a, field);
                Object y = Store.valueAt(b, field);
                x = x == Store.NO_VALUE ? null : x;
                y = y == Store.NO_VALUE ? null : y;
                int result = x == null ? (y == null ? 0 : -1) : y == null ? 1 : ((Comparable) x).compareTo(y);
                return order == Sort.DESCENDING ? -result : result;
            }
        });
        return results;
    }
}
