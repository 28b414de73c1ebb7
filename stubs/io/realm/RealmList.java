// Stand-in for Realm (not the real library): the list type of to-many model fields; a plain
// ArrayList with Realm's first() and sort().
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    /** Throws IndexOutOfBoundsException when empty. */
    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty");
        return get(0);
    }

    /** A new, stably sorted RealmResults over the elements. */
    public RealmResults<E> sort(String field, Sort order) {
        // Realm allows this only on managed lists and throws UnsupportedOperationException
        // otherwise.
        return RealmResults.sorted(this, field, order);
    }
}
