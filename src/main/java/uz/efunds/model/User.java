/*
 * The user's profile: main currency plus a list of currencies, starting balance, timezone offset
 * in minutes, language and flags. emailVerified is boxed and can be null.
 */
package uz.efunds.model;

import java.util.ArrayList;
import java.util.List;

public class User {
    public String id, email, name, currency;
    public List<String> currencies = new ArrayList<>();
    public double startingBalance;
    public int tzOffsetMinutes;
    public boolean onboarded;
    public String language;
    public Boolean emailVerified;
    public String createdAt;
}
