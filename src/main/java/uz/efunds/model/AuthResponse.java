/*
 * Result of an auth call: a token, the user, and a flag saying whether verification is still
 * required.
 */
package uz.efunds.model;

public class AuthResponse {
    public String token;
    public User user;
    public boolean verificationRequired;
}
