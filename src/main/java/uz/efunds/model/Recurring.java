/*
 * A recurring payment with its amount, currency, period or boxed intervalDays, next date, category
 * and flags. remind and active default to true, while autoLog defaults to false. It also carries
 * cost and payment-history figures that are derived elsewhere, with each history entry stored as a
 * Paid record.
 */
package uz.efunds.model;

import java.util.ArrayList;
import java.util.List;

public class Recurring {
    public String id;
    public String name;
    public String payee;
    public String payeeKey;
    public double amount;
    public String currency;
    public String period;
    public Integer intervalDays;
    public String nextDate;
    public Integer daysLeft;
    public String category;
    public String necessity;
    public boolean remind = true;
    public boolean autoLog;
    public boolean active = true;
    public String createdAt;
    public Double monthlyCostMain, yearlyCostMain;
    public Double paidTotalMain;
    public int paidCount;
    public String lastPaidOn;
    public List<Paid> history = new ArrayList<>();
    public int occurrences;
    public Double confidence;

    public static class Paid { public String date; public double amount; public String currency; }

    /**
     * Falls back to payee when name is null or blank, where whitespace-only counts as blank. If
     * payee is also null it returns "", so the result is never null. For example, name "  " with
     * payee "Gym" gives "Gym".
     */
    public String displayName() {
        return (name == null || name.isBlank()) ? (payee != null ? payee : "") : name;
    }
}
