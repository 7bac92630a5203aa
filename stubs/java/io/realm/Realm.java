// Stands in for Realm Java's io.realm.Realm, a native database that cannot run on the JVM: one in-memory
// store shared by every instance, holding the saved objects themselves (one list per class), read through
// reflection over their fields. Writes need a write transaction, one thread at a time, as in Realm.
package io.realm;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.realm.annotations.PrimaryKey;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static boolean initialized;
    private static final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private static final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();
    private static final List<WeakReference<RealmResults<?>>> watched = new ArrayList<>();
    private static Map<Class<?>, List<RealmObject>> backup;
    private static Thread writer;
    // Bumped by every write, so results know to run their query again.
    static int version;

    private boolean closed;

    public static void init(Context context) {
        initialized = true;
    }

    public static Realm getDefaultInstance() {
        if (!initialized) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        // Each call gives a new instance, whereas Realm hands back the thread's cached instance
        // and counts references until close.
        return new Realm();
    }

    public void close() {
        // This stub only sets the flag and nothing reads it, so where and transactions still work
        // after close, whereas Realm throws IllegalStateException on a closed instance.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, null);
    }

    public void beginTransaction() {
        synchronized (Realm.class) {
            if (writer == Thread.currentThread()) throw new IllegalStateException("The Realm is already in a write transaction.");
            while (writer != null) {
                try {
                    Realm.class.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            writer = Thread.currentThread();
            backup = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> t : tables.entrySet()) backup.put(t.getKey(), new ArrayList<>(t.getValue()));
        }
    }

    public void commitTransaction() {
        end(false);
    }

    // Puts back which objects are stored; field values changed in the transaction stay changed.
    public void cancelTransaction() {
        end(true);
    }

    private static void end(boolean cancel) {
        List<RealmResults<?>> changed = new ArrayList<>();
        synchronized (Realm.class) {
            mustWrite();
            if (cancel) {
                tables.clear();
                tables.putAll(backup);
                for (List<RealmObject> t : tables.values()) for (RealmObject o : t) o.gone = false;
            }
            writer = null;
            backup = null;
            version++;
            Realm.class.notifyAll();
            for (Iterator<WeakReference<RealmResults<?>>> i = watched.iterator(); i.hasNext(); ) {
                RealmResults<?> r = i.next().get();
                if (r == null) i.remove();
                else if (!cancel) changed.add(r);
            }
        }
        // Listeners run here on the committing thread, right after the commit, whereas Realm
        // delivers change notifications later through the Looper of the thread that owns each
        // result.
        for (RealmResults<?> r : changed) r.changed();
    }

    public boolean isInTransaction() {
        synchronized (Realm.class) {
            return writer == Thread.currentThread();
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    // Stores the object as given, with the objects its fields and RealmLists hold; an object whose
    // primary key is already stored is copied into the stored one, which stays live for those holding it.
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (pk(object.getClass()) == null) throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        synchronized (Realm.class) {
            mustWrite();
            save((RealmObject) object, new IdentityHashMap<>());
        }
        // This stub returns the given object itself. When its key is new, that object becomes the
        // stored one. When its key was already stored, the result is not the live object and
        // isManaged gives false. Realm instead leaves the argument unmanaged and always returns a
        // managed copy.
        return object;
    }

    public void deleteAll() {
        synchronized (Realm.class) {
            mustWrite();
            for (List<RealmObject> t : tables.values()) for (RealmObject o : t) o.gone = true;
            tables.clear();
            version++;
        }
    }

    static void mustWrite() {
        if (writer != Thread.currentThread()) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    @SuppressWarnings("unchecked")
    private static RealmObject save(RealmObject o, Map<Object, Object> seen) {
        if (seen.containsKey(o)) return (RealmObject) seen.get(o);
        seen.put(o, o);
        for (Field f : fields(o.getClass())) {
            Object v = get(f, o);
            if (v instanceof RealmObject) set(f, o, save((RealmObject) v, seen));
            else if (v instanceof RealmList) {
                List<Object> l = (List<Object>) v;
                for (int j = 0; j < l.size(); j++) if (l.get(j) instanceof RealmObject) l.set(j, save((RealmObject) l.get(j), seen));
            }
        }
        List<RealmObject> t = tables.get(o.getClass());
        if (t == null) tables.put(o.getClass(), t = new ArrayList<>());
        int i = indexOf(t, o);
        RealmObject stored = i < 0 ? o : t.get(i);
        if (i < 0) t.add(o);
        else if (stored != o) {
            for (Field f : fields(o.getClass())) {
                Object v = get(f, o), old = get(f, stored);
                if (v instanceof RealmList && old instanceof RealmList && v != old) {
                    ((List<Object>) old).clear();
                    ((List<Object>) old).addAll((List<Object>) v);
                } else set(f, stored, v);
            }
        }
        seen.put(o, stored);
        stored.managed = true;
        stored.gone = false;
        version++;
        return stored;
    }

    private static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // Removes the objects, and, as Realm does, every link and RealmList entry that points at them.
    static void remove(Collection<?> objects) {
        Set<Object> dead = new HashSet<>();
        for (Object x : objects) {
            RealmObject o = (RealmObject) x;
            List<RealmObject> t = tables.get(o.getClass());
            int i = t == null ? -1 : indexOf(t, o);
            if (i >= 0) t.remove(i).gone = true;
            o.gone = true;
            dead.add(key(o));
        }
        for (List<RealmObject> t : tables.values()) {
            for (RealmObject o : t) {
                for (Field f : fields(o.getClass())) {
                    Object v = get(f, o);
                    if (v instanceof RealmList) ((List<?>) v).removeIf(e -> e instanceof RealmObject && dead.contains(key(e)));
                    else if (v instanceof RealmObject && dead.contains(key(v))) {
                        try {
                            f.set(o, null);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        version++;
    }

    static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> t = tables.get(clazz);
        return t == null ? Collections.emptyList() : t;
    }

    static void watch(RealmResults<?> results) {
        synchronized (Realm.class) {
            watched.add(new WeakReference<>(results));
        }
    }

    private static int indexOf(List<RealmObject> t, RealmObject o) {
        Object k = key(o);
        for (int i = 0; i < t.size(); i++) if (key(t.get(i)).equals(k)) return i;
        return -1;
    }

    // Same key, same stored object: class and primary key, or the object itself when it has none.
    private static Object key(Object o) {
        Field f = pk(o.getClass());
        return f == null ? o : o.getClass().getName() + '\0' + get(f, o);
    }

    static Field pk(Class<?> c) {
        for (Field f : fields(c)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' does not refer to a field in " + c.getSimpleName() + ".");
    }

    // The fields of a model and of its parent classes up to RealmObject.
    static synchronized List<Field> fields(Class<?> c) {
        List<Field> l = fieldCache.get(c);
        if (l == null) {
            l = new ArrayList<>();
            for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                    f.setAccessible(true);
                    l.add(f);
                }
            }
            fieldCache.put(c, l);
        }
        return l;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
