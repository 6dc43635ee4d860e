package uz.efunds.model;

public class Wallet {
    public String currency;
    /** Balance at inception, before any transactions / transfers. */
    public double opening;
    public double income, expense, exchanged;
    /**
     * amount and amountMain are plain doubles and read 0 when unset.
     */
    public double amount;
    public double amountMain;
    public double rate;
}
