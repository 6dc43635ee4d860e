/*
 * One exchange record: fromAmount of fromCurrency becomes toAmount of toCurrency at rate.
 * marketRate is boxed and can be null.
 */
package uz.efunds.model;

/** A currency conversion between two currency wallets. */
public class Exchange {
    public String id;
    public String fromCurrency;
    public double fromAmount;
    public String toCurrency;
    public double toAmount;
    public double rate;
    public Double marketRate;
    public String occurredOn;
    public String note;
    public String createdAt;
}
