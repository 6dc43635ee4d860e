/*
 * One currency conversion of amount from one currency to another, with its result, the rate used
 * and an update time.
 */
package uz.efunds.model;

public class Conversion {
    public double amount;
    public String from, to;
    public double result;
    public double rate;
    public String updatedAt;
}
