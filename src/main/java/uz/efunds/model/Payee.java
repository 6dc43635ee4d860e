/*
 * Totals for one payee: count, total in the main currency, first and last dates, and optional
 * links.
 */
package uz.efunds.model;

public class Payee {
    public String payee, key;
    public int count;
    public double totalMain;
    public String firstOn, lastOn;
    public String recurringId, category;
}
