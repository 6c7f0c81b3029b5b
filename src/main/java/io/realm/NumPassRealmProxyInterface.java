/*
 * Declares a get and set accessor pair for each of five String properties: addr, code, num, passId
 * and startEndTime.
 */
package io.realm;

public interface NumPassRealmProxyInterface {
    public String realmGet$addr();
    public void realmSet$addr(String value);
    public String realmGet$code();
    public void realmSet$code(String value);
    public String realmGet$num();
    public void realmSet$num(String value);
    public String realmGet$passId();
    public void realmSet$passId(String value);
    public String realmGet$startEndTime();
    public void realmSet$startEndTime(String value);
}
