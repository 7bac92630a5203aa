// Stands in for Realm Java's io.realm.RealmResults: the objects a query matches, kept live (the query runs
// again on the first read after a write); iterating goes over a snapshot. Change listeners are called on
// their thread's Looper after each committed transaction.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class RealmResults<E> extends AbstractList<E> {
    private final Class<E> clazz;
    private final List<E> base;
    private final Predicate<Object> filter;
    private final Comparator<Object> order;
    private List<E> data;
    private int version = -1;
    private List<RealmChangeListener<RealmResults<E>>> listeners;
    private Handler handler;

    RealmResults(Class<E> clazz, List<E> base, Predicate<Object> filter, Comparator<Object> order) {
        this.clazz = clazz;
        this.base = base;
        this.filter = filter;
        this.order = order;
    }

    @SuppressWarnings("unchecked")
    private List<E> data() {
        // There is no thread check here, unlike Realm Java, which throws IllegalStateException
        // when results are read on a thread other than the one that opened their Realm; this stub
        // only locks on Realm.class.
        synchronized (Realm.class) {
            if (version != Realm.version) {
                version = Realm.version;
                List<E> l = new ArrayList<>();
                for (Object o : base != null ? base : Realm.table(clazz)) if (filter.test(o)) l.add((E) o);
                if (order != null) l.sort(order);
                data = Collections.unmodifiableList(l);
            }
            return data;
        }
    }

    @Override
    public E get(int index) {
        return data().get(index);
    }

    @Override
    public int size() {
        return data().size();
    }

    @Override
    public Iterator<E> iterator() {
        return data().iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(clazz, this);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(clazz, base, filter, RealmQuery.order(clazz, new String[]{fieldName}, new Sort[]{sortOrder}));
    }

    public boolean deleteAllFromRealm() {
        synchronized (Realm.class) {
            Realm.mustWrite();
            List<E> d = data();
            Realm.remove(d);
            return !d.isEmpty();
        }
    }

    /**
     * A null listener is simply added here, while Realm Java throws IllegalArgumentException for
     * it.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        if (listeners == null) {
            listeners = new ArrayList<>();
            handler = new Handler(looper);
            Realm.watch(this);
        }
        listeners.add(listener);
    }

    void changed() {
        handler.post(() -> {
            for (RealmChangeListener<RealmResults<E>> l : new ArrayList<>(listeners)) l.onChange(this);
        });
    }
}
