// Stands in for Realm Java's io.realm.RealmObject, the base class of the app's models.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {
    boolean managed, gone;

    public final boolean isManaged() {
        return managed;
    }

    public final boolean isValid() {
        return !gone;
    }

    public final void deleteFromRealm() {
        if (!managed) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        synchronized (Realm.class) {
            Realm.mustWrite();
            Realm.remove(Collections.singletonList(this));
        }
    }
}
