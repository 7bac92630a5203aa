// Stands in for Realm Java's io.realm.RealmModel (marker of a model class).
package io.realm;

public interface RealmModel {
}
