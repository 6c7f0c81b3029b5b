// Stands in for Realm's object store (io.realm.Realm), whose native runtime cannot load here: a small store kept in memory.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One store per configuration name, shared by every instance opened on it in this process, so what
 * one instance writes the next one reads. Objects are kept as copies of what is written (fields
 * copied by reflection); queries hand out the stored objects themselves.
 */
public class Realm {

    private static final Map<String, Store> stores = new HashMap<String, Store>();
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    /** Starts the process's stores: the data lives in memory, so each start of the app begins empty. */
    public static synchronized void init(Context context) {
        stores.clear();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        Store store = stores.get(defaultConfiguration.getName());
        if (store == null) {
            store = new Store();
            stores.put(defaultConfiguration.getName(), store);
        }
        return new Realm(store);
    }

    /** One writer at a time: waits while another thread has a transaction open. */
    public void beginTransaction() {
        checkOpen();
        store.writeLock.lock();
    }

    public void commitTransaction() {
        checkOpen();
        store.writeLock.unlock();
    }

    public void close() {
        closed = true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<E>(store, clazz);
    }

    /** Stores a copy of the object. */
    public void insert(RealmObject object) {
        copyToRealm(object);
    }

    /** Stores a copy of the object and returns the copy; a primary key already stored is refused. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        synchronized (store) {
            if (findByPrimaryKey(object) != null) {
                throw new IllegalArgumentException("Primary key value already exists: "
                        + primaryKeyValue(object) + " (" + object.getClass().getSimpleName() + ")");
            }
            E copy = newInstance(object);
            copyFields(object, copy);
            copy.store = store;
            store.table(object.getClass()).add(copy);
            return copy;
        }
    }

    /** Like copyToRealm, but a stored object with the same primary key takes the new field values. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        synchronized (store) {
            @SuppressWarnings("unchecked")
            E stored = (E) findByPrimaryKey(object);
            if (stored == null) {
                return copyToRealm(object);
            }
            copyFields(object, stored);
            return stored;
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private RealmObject findByPrimaryKey(RealmObject object) {
        Field key = primaryKey(object.getClass());
        if (key == null) {
            return null;
        }
        Object value = primaryKeyValue(object);
        for (RealmObject o : store.table(object.getClass())) {
            if (value == null ? getField(key, o) == null : value.equals(getField(key, o))) {
                return o;
            }
        }
        return null;
    }

    private static Object primaryKeyValue(RealmObject object) {
        return getField(primaryKey(object.getClass()), object);
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    /** The stored fields of a domain class: its own fields and its superclasses' below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Field not found: " + name + " in " + clazz.getSimpleName());
    }

    static Object getField(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field f : fields(from.getClass())) {
                f.set(to, f.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E newInstance(E object) {
        try {
            return (E) object.getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(object.getClass().getName() + " needs a public no-arg constructor", e);
        }
    }

    /** The data of one configuration: a list of stored objects per class, and the write lock. */
    static final class Store {
        final ReentrantLock writeLock = new ReentrantLock();
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<Class<?>, List<RealmObject>>();

        synchronized List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<RealmObject>();
                tables.put(clazz, table);
            }
            return table;
        }

        synchronized void remove(RealmObject object) {
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                for (int i = 0; i < table.size(); i++) {
                    if (table.get(i) == object) {
                        table.remove(i);
                        break;
                    }
                }
            }
            object.store = null;
        }
    }
}
