/*
 * Plain mutable holder for one analytics result over transactions. It carries totals, counts,
 * averages and the median, the largest and top transactions, a per-currency split, a comparison
 * with the previous period, grouped totals and a time series. The four nested static classes are
 * the entry types for those lists and the comparison. Every list starts as an empty ArrayList
 * rather than null, while boxed Double fields can stay null.
 */
package uz.efunds.model;

import java.util.ArrayList;
import java.util.List;

/** Flexible analytics over transactions. */
public class Analytics {
    public String from, to, kind, groupBy, currency;
    public double total;
    /**
     * These are boxed, so unlike total they can be null when a figure is absent.
     */
    public Double expenseTotal, incomeTotal;
    public int count, days;
    public double avgPerDay, avgPerMonth, avgPerTx, medianTx;
    public Transaction maxTx;
    public List<CurrencyPart> byCurrency = new ArrayList<>();
    public Previous previous;
    public List<Group> groups = new ArrayList<>();
    public List<Point> series = new ArrayList<>();
    public String granularity;
    public List<Transaction> top = new ArrayList<>();
    public Double recurringShare, recurringMonthlyMain;   // may be null
    public String insight;

    public static class CurrencyPart { public String currency; public double amount, amountMain; public int count; }
    /**
     * changePct is boxed and can be null, while total is a primitive that defaults to 0.
     */
    public static class Previous { public String from, to; public double total; public Double changePct; }
    public static class Group {
        public String key, label; public double total; public int count; public double share, avg; public String lastOn;
    }
    public static class Point { public String period, start; public double total, expense, income; public int count; }
}
