/*
 * A currency's code, display name and symbol.
 */
package uz.efunds.model;

public class CurrencyInfo {
    public String code;
    public String name;
    public String symbol;
}
