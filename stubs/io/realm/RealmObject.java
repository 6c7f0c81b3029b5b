// Stands in for Realm's base class of stored objects (io.realm.RealmObject).
package io.realm;

public abstract class RealmObject {

    /** The store holding this object, or null while it is not stored. */
    Realm.Store store;

    /** Removes this stored object from its store. */
    public void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object not managed by Realm");
        }
        store.remove(this);
    }
}
