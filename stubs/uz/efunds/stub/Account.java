/*
 * Stand-in for the Efunds backend (not the real server): one signed-up user's data, kept in memory.
 */
package uz.efunds.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uz.efunds.model.ApiKey;
import uz.efunds.model.Debt;
import uz.efunds.model.Exchange;
import uz.efunds.model.Notification;
import uz.efunds.model.Plan;
import uz.efunds.model.Recurring;
import uz.efunds.model.Source;
import uz.efunds.model.Transaction;
import uz.efunds.model.User;

/** Everything the stand-in keeps for one user; the app's own model classes hold the records. */
public class Account {
    public User user;
    public String password;
    /** Pending e-mail verification and password reset codes (null when none). */
    public String verifyCode, resetCode;
    public final List<Source> sources = new ArrayList<>();
    public final List<Transaction> transactions = new ArrayList<>();
    public final List<Plan> plans = new ArrayList<>();
    public final List<Debt> debts = new ArrayList<>();
    public final List<Recurring> recurring = new ArrayList<>();
    public final List<Exchange> exchanges = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<ApiKey> keys = new ArrayList<>();
    /** Wallet opening balance per currency. */
    public final Map<String, Double> openings = new LinkedHashMap<>();

    /** The user's main currency. */
    public String main() { return user.currency != null ? user.currency : "UZS"; }

    /** An amount in currency {@code cur} expressed in the main currency. */
    public double toMain(double amount, String cur) { return amount * Rates.rate(cur, main()); }
}
