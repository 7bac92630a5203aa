// Stands in for Realm Java's io.realm.RealmList: a plain list; saving the object that holds it saves its
// objects too.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
