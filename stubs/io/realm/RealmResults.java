// Stands in for Realm's query result (io.realm.RealmResults): a list of stored objects.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> list;

    RealmResults(List<E> list) {
        this.list = list;
    }

    @Override
    public E get(int location) {
        return list.get(location);
    }

    @Override
    public int size() {
        return list.size();
    }

    /** Returns a new result sorted on the field; this one stays as it was. */
    public RealmResults<E> sort(String fieldName, final Sort sortOrder) {
        List<E> sorted = new ArrayList<E>(list);
        if (!sorted.isEmpty()) {
            final Field field = Realm.field(sorted.get(0).getClass(), fieldName);
            Collections.sort(sorted, new Comparator<E>() {
                @SuppressWarnings({"unchecked", "rawtypes"})
                @Override
                public int compare(E a, E b) {
                    Comparable x = (Comparable) Realm.getField(field, a);
                    Comparable y = (Comparable) Realm.getField(field, b);
                    int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                    return sortOrder == Sort.DESCENDING ? -c : c;
                }
            });
        }
        return new RealmResults<E>(sorted);
    }

    /** Removes every object of this result from the store; the result is then empty. */
    public void deleteAllFromRealm() {
        for (E o : list) {
            if (o.store != null) {
                o.store.remove(o);
            }
        }
        list.clear();
    }
}
