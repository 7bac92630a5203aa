/*
 * Declares a matching realmGet$ and realmSet$ accessor for each field of a store record, so Realm
 * can read and write the record's columns through one fixed interface; each getter and setter pair
 * uses the same Java type.
 */
package io.realm;

public interface mobile_saku_laundry_models_StoreRealmProxyInterface {
    public int realmGet$id();
    public String realmGet$name();
    public String realmGet$address();
    public String realmGet$phone();
    public String realmGet$icon();
    /**
     * Latitude and longitude use boxed Double, so either may be null, unlike the primitive int
     * fields above.
     */
    public Double realmGet$latitude();
    public Double realmGet$longitude();
    public int realmGet$subscriptionType();
    public int realmGet$radiusPickup();
    public Boolean realmGet$isActive();
    public String realmGet$description();
    public String realmGet$receiptIcon();
    /**
     * These five flags are primitive boolean and cannot hold null, while isActive above is a boxed
     * Boolean that can.
     */
    public boolean realmGet$allowIotWithCredit();
    public boolean realmGet$qrCodeTransactionPrintWO();
    public boolean realmGet$hybridIotIsActive();
    public boolean realmGet$depositWithVerification();
    public boolean realmGet$hideMachine();
    public void realmSet$id(int value);
    public void realmSet$name(String value);
    public void realmSet$address(String value);
    public void realmSet$phone(String value);
    public void realmSet$icon(String value);
    public void realmSet$latitude(Double value);
    public void realmSet$longitude(Double value);
    public void realmSet$subscriptionType(int value);
    public void realmSet$radiusPickup(int value);
    public void realmSet$isActive(Boolean value);
    public void realmSet$description(String value);
    public void realmSet$receiptIcon(String value);
    public void realmSet$allowIotWithCredit(boolean value);
    public void realmSet$qrCodeTransactionPrintWO(boolean value);
    public void realmSet$hybridIotIsActive(boolean value);
    public void realmSet$depositWithVerification(boolean value);
    public void realmSet$hideMachine(boolean value);
}
