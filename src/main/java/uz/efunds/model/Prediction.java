/*
 * A predicted next date and amount with a low/high range, a confidence, the method used and the
 * sample count.
 */
package uz.efunds.model;

public class Prediction {
    public String nextDate;
    public double amount, low, high;
    public double confidence;
    public String method;
    public int samples;
}
