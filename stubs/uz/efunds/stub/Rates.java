/*
 * Stand-in for the Efunds backend (not the real server): its built-in exchange-rate table.
 */
package uz.efunds.stub;

import java.util.LinkedHashMap;
import java.util.Map;

/** Fixed table of currency values in US dollars; rate(a→b) = v(a) / v(b). */
public final class Rates {
    private Rates() {}

    /** The table's honest name, reported as the wallets' source. */
    public static final String SOURCE = "stand-in fixed table";

    /** code → {value in USD, name, symbol}; the first four are listed first. */
    public static final Map<String, Object[]> TABLE = new LinkedHashMap<>();
    static {
        put("UZS", 1 / 12600.0, "Uzbek sum", "so'm");
        put("USD", 1.0, "US dollar", "$");
        put("EUR", 1.08, "Euro", "€");
        put("RUB", 1 / 92.0, "Russian ruble", "₽");
        put("KZT", 1 / 470.0, "Kazakh tenge", "₸");
        put("GBP", 1.27, "British pound", "£");
        put("CNY", 1 / 7.2, "Chinese yuan", "¥");
        put("TRY", 1 / 32.0, "Turkish lira", "₺");
        put("AED", 1 / 3.6725, "UAE dirham", "AED");
        put("KRW", 1 / 1350.0, "South Korean won", "₩");
        put("JPY", 1 / 150.0, "Japanese yen", "¥");
        put("CHF", 1.12, "Swiss franc", "CHF");
    }

    private static void put(String code, double usd, String name, String symbol) {
        TABLE.put(code, new Object[]{usd, name, symbol});
    }

    public static boolean known(String code) { return code != null && TABLE.containsKey(code); }

    /** How many units of {@code to} one unit of {@code from} buys; unknown codes count as 1. */
    public static double rate(String from, String to) {
        if (!known(from) || !known(to)) return 1;
        return (double) TABLE.get(from)[0] / (double) TABLE.get(to)[0];
    }
}
