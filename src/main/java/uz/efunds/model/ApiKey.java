/*
 * An API key record holding its id, name, prefix, key value and creation time.
 */
package uz.efunds.model;

public class ApiKey {
    public String id, name, prefix, key, createdAt;
}
