/*
 * Holds a dashboard snapshot in one currency. It carries balance, reserved and free balance,
 * figures for this month and the previous one, category shares, a necessity split, daily points,
 * upcoming items, insights, wallets and a DebtSummary. The nested static classes give the shape of
 * each list entry. Lists start empty rather than null. runwayMonths, netWorth and
 * Upcoming.amountMain are boxed Double, so each can be null when there is no value.
 */
package uz.efunds.model;

import java.util.ArrayList;
import java.util.List;

public class Dashboard {
    public String currency;
    public double balance;
    public double reserved;
    public double freeBalance;
    /**
     * Both months share one shape, and either reference stays null until it is assigned.
     */
    public Month month, prevMonth;
    public List<CategoryShare> byCategory = new ArrayList<>();
    public Necessity necessity;
    public List<Daily> daily = new ArrayList<>();
    public List<Upcoming> upcoming = new ArrayList<>();
    public Double runwayMonths;
    public int streakDays;
    public List<Insight> insights = new ArrayList<>();
    public List<Wallet> wallets = new ArrayList<>();
    public String ratesUpdatedAt;
    public DebtSummary debts;
    public Double netWorth;

    public static class Month { public String label; public double income, expense, net, savingsRate; }
    public static class CategoryShare { public String category; public double amount, share; }
    public static class Necessity { public double essential, optional, avoidable; }
    public static class Daily { public String date; public double income, expense; }
    public static class Upcoming {
        public String sourceId, name, date;
        public double amount, low, high;
        public String currency;
        public Double amountMain;
    }
    public static class Insight { public String kind, title, body; }
}
