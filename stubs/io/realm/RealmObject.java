// Stand-in for Realm (not the real library): base class of the stored models. It only remembers
// which store manages the object, so the object can delete itself.
package io.realm;

public abstract class RealmObject {

    /** The store managing this object; null while the object is unmanaged or after deletion. */
    transient Store store;

    /** Removes this object from its store; the file is written on the next commit. */
    public final void deleteFromRealm() {
        if (store == null) throw new IllegalStateException("This object is not managed by a Realm");
        // No write transaction is checked; Realm throws IllegalStateException outside one.
        store.delete(this);
    }
}
