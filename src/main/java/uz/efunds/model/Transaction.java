package uz.efunds.model;

public class Transaction {
    public String id, kind;
    /** Amount in its own [currency]. */
    public double amount;
    public String currency;
    /** The same amount converted to the user's main currency. */
    public Double amountMain;
    /**
     * Boxed, like amountMain, so it may be null.
     */
    public Double rate;
    public String category, note;
    public String sourceId, sourceName;
    public String necessity;          // essential | optional | avoidable
    public String occurredOn;
    public String createdAt;
    public boolean anomaly;
    public String payee;              // counterparty
    public String payeeKey;           // normalized key grouping the same payee
    /**
     * Only the exact kind "income" counts; null or any other kind is treated as not income.
     */
    public boolean isIncome() { return "income".equals(kind); }
}
