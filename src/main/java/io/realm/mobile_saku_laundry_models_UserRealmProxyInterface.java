/*
 * Declares paired realmGet$ and realmSet$ accessors for a user record's fields, each pair sharing
 * one Java type.
 */
package io.realm;

import java.util.Date;

import mobile.saku.laundry.models.Store;

public interface mobile_saku_laundry_models_UserRealmProxyInterface {
    public int realmGet$id();
    public String realmGet$email();
    public String realmGet$mobileNumber();
    public String realmGet$name();
    public String realmGet$address();
    public int realmGet$type();
    public Date realmGet$birthday();
    /**
     * Links to a Store object rather than a plain value, so a user's store preference is another
     * Realm record and, as an object reference, may be null.
     */
    public Store realmGet$storePreference();
    public int realmGet$gender();
    public void realmSet$id(int value);
    public void realmSet$email(String value);
    public void realmSet$mobileNumber(String value);
    public void realmSet$name(String value);
    public void realmSet$address(String value);
    public void realmSet$type(int value);
    public void realmSet$birthday(Date value);
    public void realmSet$storePreference(Store value);
    public void realmSet$gender(int value);
}
