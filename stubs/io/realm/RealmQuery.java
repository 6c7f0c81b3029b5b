// Stands in for Realm's query (io.realm.RealmQuery): field equality conditions over one class's stored objects.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<Field>();
    private final List<Object> values = new ArrayList<Object>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fields.add(Realm.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, int value) {
        fields.add(Realm.field(clazz, fieldName));
        values.add(Integer.valueOf(value));
        return this;
    }

    /** The matching objects in the order they were stored. */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<E>();
        synchronized (store) {
            for (RealmObject o : store.table(clazz)) {
                if (matches(o)) {
                    found.add((E) o);
                }
            }
        }
        // The result is a list copied at this call, so later changes to the store do not show in
        // it. Realm's findAll instead gives live results that follow those changes.
        return new RealmResults<E>(found);
    }

    /** The first matching object, or null. */
    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private boolean matches(RealmObject o) {
        for (int i = 0; i < fields.size(); i++) {
            Object v = Realm.getField(fields.get(i), o);
            if (values.get(i) == null ? v != null : !values.get(i).equals(v)) {
                return false;
            }
        }
        return true;
    }
}
