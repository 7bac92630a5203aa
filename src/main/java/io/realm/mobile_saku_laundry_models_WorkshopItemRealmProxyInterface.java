/*
 * Declares paired realmGet$ and realmSet$ accessors for a workshop order's fields, each pair
 * sharing one Java type.
 */
package io.realm;

import mobile.saku.laundry.models.Item;

public interface mobile_saku_laundry_models_WorkshopItemRealmProxyInterface {
    public int realmGet$id();
    public String realmGet$orderUser();
    public String realmGet$orderCode();
    public String realmGet$receivedBy();
    /**
     * Items are held as a RealmList of Item records, and the status below is a boxed Integer, so
     * it may be null, unlike the int id.
     */
    public RealmList<Item> realmGet$items();
    public Integer realmGet$status();
    public String realmGet$deliveryBy();
    public void realmSet$id(int value);
    public void realmSet$orderUser(String value);
    public void realmSet$orderCode(String value);
    public void realmSet$receivedBy(String value);
    public void realmSet$items(RealmList<Item> value);
    public void realmSet$status(Integer value);
    public void realmSet$deliveryBy(String value);
}
