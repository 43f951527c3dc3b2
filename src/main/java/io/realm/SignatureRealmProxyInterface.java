/*
 * Declares paired accessors for four string properties (user, data, guid, token), each read
 * through a realmGet$ method and written through a matching realmSet$ method.
 */
package io.realm;

public interface SignatureRealmProxyInterface {
    
    public String realmGet$user();
    public void realmSet$user(String value);
    public String realmGet$data();
    public void realmSet$data(String value);
    public String realmGet$guid();
    public void realmSet$guid(String value);
    public String realmGet$token();
    public void realmSet$token(String value);
}
