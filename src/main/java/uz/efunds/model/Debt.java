/*
 * A single debt in one currency, with its direction, counterparty, amount paid and remaining,
 * dates and status. It also holds a list of Payment records and an optional DebtForecast.
 * remainingMain, daysLeft and the forecast's onTimeProbability are boxed, so each can be null.
 */
package uz.efunds.model;

import java.util.ArrayList;
import java.util.List;

public class Debt {
    public String id;
    public String direction;
    public String counterparty;
    public String currency;
    public double amount, paid, remaining;
    public Double remainingMain;
    public String openedOn, dueDate;
    public Integer daysLeft;
    public boolean overdue;
    public String status;
    public String note;
    public boolean affectsWallet;
    public String settledOn, createdAt;
    public List<Payment> payments = new ArrayList<>();
    public DebtForecast forecast;

    /**
     * Only the exact lowercase "lent" counts as lent. Calling equals on the literal means a null
     * direction gives false instead of throwing.
     */
    public boolean isLent()  { return "lent".equals(direction); }
    /**
     * A null status counts as open, so a debt that never had a status set is treated as open. Any
     * other value than "open" is not open.
     */
    public boolean isOpen()  { return status == null || "open".equals(status); }

    public static class Payment { public String id; public double amount; public String paidOn, note; }
    public static class DebtForecast { public String expectedDate; public Double onTimeProbability; public String basis, advice; }
}
