/*
 * Declares a getter and setter pair for each of nineteen properties, with getters prefixed
 * realmGet$ and setters realmSet$; each setter takes the same type that its getter returns.
 */
package io.realm;

public interface UserAddrRealmProxyInterface {
    /**
     * id is the only int property, so unlike the String properties it can never hold null.
     */
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$addrId();
    public void realmSet$addrId(String value);
    public String realmGet$area();
    public void realmSet$area(String value);
    public String realmGet$building();
    public void realmSet$building(String value);
    public String realmGet$card();
    public void realmSet$card(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$deviceId();
    public void realmSet$deviceId(String value);
    public String realmGet$deviceKey();
    public void realmSet$deviceKey(String value);
    public String realmGet$doorName();
    public void realmSet$doorName(String value);
    /**
     * endTime and startTime are declared as plain Strings, so these signatures enforce no date or
     * time type or format.
     */
    public String realmGet$endTime();
    public void realmSet$endTime(String value);
    public String realmGet$powerType();
    public void realmSet$powerType(String value);
    /**
     * linkFalg and qrFalg are the exact accessor names, so every caller and implementer must use
     * this spelling.
     */
    public String realmGet$linkFalg();
    public void realmSet$linkFalg(String value);
    public String realmGet$qrFalg();
    public void realmSet$qrFalg(String value);
    public String realmGet$qrId();
    public void realmSet$qrId(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$village();
    public void realmSet$village(String value);
    public String realmGet$villageId();
    public void realmSet$villageId(String value);
    public String realmGet$startTime();
    public void realmSet$startTime(String value);
    public String realmGet$liftFloor();
    public void realmSet$liftFloor(String value);
}
