package uz.efunds.ui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

import uz.efunds.Currencies;
import uz.efunds.I18n;

/**
 * Locale-aware formatting of amounts, numbers and dates, driven by {@link I18n#lang()} —
 * currency symbol, decimal places, number format, dates, relative phrases, plurals and ordinals.
 */
public final class Money {
    private Money() {}

    /**
     * Volatile so a currency set from one thread is seen by formatting on any other. The default
     * is USD until setCurrency is called.
     */
    private static volatile String currency = "USD";
    private static final Map<String,String> SYMBOLS = Map.ofEntries(
            Map.entry("USD","$"), Map.entry("EUR","€"), Map.entry("GBP","£"), Map.entry("JPY","¥"),
            Map.entry("CNY","¥"), Map.entry("RUB","₽"), Map.entry("KZT","₸"), Map.entry("UAH","₴"),
            Map.entry("TRY","₺"), Map.entry("INR","₹"), Map.entry("KRW","₩"), Map.entry("CHF","CHF"),
            Map.entry("AED","AED"));

    /** Commonly used ISO-4217 currency codes. */
    public static final String[] COMMON = {"USD","EUR","GBP","UZS","RUB","KZT","TRY","AED"};

    /** Sets the main display currency — every headline amount formats in this code. */
    public static void setCurrency(String c) {
        // Null or blank input leaves the current code unchanged. The code is stored upper-case so
        // isMain and symbol lookups match it.
        if (c != null && !c.isBlank()) currency = c.toUpperCase(Locale.ROOT);
    }
    /** The main display currency code. */
    public static String currency() { return currency; }
    public static String symbol() { return symbol(currency); }
    /** Symbol for any code (local table → server catalog → java currency → code). UZS localized. */
    public static String symbol(String code) {
        // Lookup order: UZS comes from translations, then the local table, then the server
        // catalog, then java.util.Currency. The raw code is the final fallback.
        String c = code == null || code.isBlank() ? currency : code.toUpperCase(Locale.ROOT);
        if ("UZS".equals(c)) return I18n.t("currency.uzs");
        String s = SYMBOLS.get(c);
        if (s != null) return s;
        String server = Currencies.serverSymbol(c);
        if (server != null && !server.isBlank()) return server;
        // Currency.getInstance throws on an unknown code, so that code is returned as its own
        // symbol.
        try { return Currency.getInstance(c).getSymbol(Locale.US); }
        catch (Exception e) { return c; }
    }

    /** Fraction digits for a currency code; UZS has none, unknown codes get 2. */
    public static int decimals(String code) {
        // Null means the main currency. A blank or unrecognised code makes getInstance throw,
        // which gives 2.
        String c = code == null ? currency : code.toUpperCase(Locale.ROOT);
        if ("UZS".equals(c)) return 0;
        // getDefaultFractionDigits returns -1 for codes without a minor unit; max clamps that to
        // 0.
        try { return Math.max(0, Currency.getInstance(c).getDefaultFractionDigits()); }
        catch (Exception e) { return 2; }
    }

    /** A one-character symbol goes before the amount in English; otherwise it follows it. */
    private static boolean prefix(String sym) { return "en".equals(I18n.lang()) && sym.length() == 1; }

    private static DecimalFormatSymbols dfs() {
        DecimalFormatSymbols s = DecimalFormatSymbols.getInstance(I18n.locale());
        // Non-English locales group digits with a plain space.
        if (!"en".equals(I18n.lang())) s.setGroupingSeparator(' ');
        return s;
    }

    /** Pattern builder: full precision while the amount is small, fewer digits for large values. */
    private static String number(double v, boolean forceDecimals, String cur) {
        // Only the magnitude is formatted; wrap adds the sign.
        double a = Math.abs(v);
        int dec = decimals(cur);
        if (dec == 0) {
            // rint rounds half to even, so 2.5 shows as "2".
            return new DecimalFormat("#,##0", dfs()).format(Math.rint(a));
        }
        // Forced mode keeps decimals below 100,000: 1234.5 → "1,234.50", 150000.25 → "150,000".
        // Short mode keeps them only below 10,000 with a fraction over half a cent: 12.001 → "12",
        // 12.5 → "12.50", 12345.67 → "12,346".
        boolean decimals = forceDecimals ? a < 100_000 : a < 10_000 && Math.abs(a - Math.rint(a)) > 0.004;
        return new DecimalFormat(decimals ? "#,##0." + "0".repeat(dec) : "#,##0", dfs()).format(a);
    }

    private static String wrap(String num, boolean negative, boolean plus, String cur) {
        String sym = symbol(cur);
        // Negatives use U+2212, not a hyphen; parse maps it back to "-".
        String sign = negative ? "−" : (plus ? "+" : "");
        // English with a one-character symbol gives "−$40". Anything else puts the symbol after a
        // space: "40 CHF".
        return prefix(sym) ? sign + sym + num : sign + num + " " + sym;
    }

    /**
     * Thresholds match what the formatter rounds away. -0.003 USD prints "$0.00" without a minus,
     * and -0.4 in a zero-decimal currency prints "0".
     */
    private static boolean neg(double v, String cur) { return v < (decimals(cur) == 0 ? -0.5 : -0.004); }
    private static boolean pos(double v, String cur) { return v > (decimals(cur) == 0 ? 0.5 : 0.004); }

    /** Full precision: "$1,234.56". */
    public static String fmt(double v) { return fmt(v, currency); }
    public static String fmt(double v, String cur) { return wrap(number(v, true, cur), neg(v, cur), false, cur); }

    /** Drops the fraction for whole or large amounts. */
    public static String short_(double v) { return short_(v, currency); }
    public static String short_(double v, String cur) { return wrap(number(v, false, cur), neg(v, cur), false, cur); }

    /** Signed delta with a leading sign: "+$40" / "−$780". */
    public static String signed(double v) { return signed(v, currency); }
    public static String signed(double v, String cur) { return wrap(number(v, true, cur), neg(v, cur), pos(v, cur), cur); }

    /** Compact for chart axes: "12k" / "1.5M" / "2B", with the currency symbol. */
    public static String compact(double v) { return compact(v, currency); }
    public static String compact(double v, String cur) {
        double a = Math.abs(v);
        String n;
        // Compact starts at 10,000, so 2,500 still prints in full. 12,345 → "12.3k", 250,000 →
        // "250k" (trim drops the fraction from 100 up), 1,500,000 → "1.5M".
        if (a >= 1_000_000_000) n = trim(a / 1_000_000_000) + I18n.t("num.b");
        else if (a >= 1_000_000) n = trim(a / 1_000_000) + I18n.t("num.m");
        else if (a >= 10_000) n = trim(a / 1_000) + I18n.t("num.k");
        else n = number(a, false, cur);
        return wrap(n, neg(v, cur), false, cur);
    }

    /** True when the amount is already in the main display currency (no conversion note). */
    public static boolean isMain(String cur) { return cur == null || cur.isBlank() || cur.equalsIgnoreCase(currency); }

    /** FX rate display; smaller rates get more fraction digits. */
    public static String rate(double r) {
        // 12650.5 → "12,650.50", 1.2345678 → "1.2346", 0.0000789 → "0.000079".
        String pat = r >= 100 ? "#,##0.00" : r >= 1 ? "#,##0.####" : "0.######";
        return new DecimalFormat(pat, dfs()).format(r);
    }

    private static String trim(double v) {
        return new DecimalFormat(v >= 100 ? "0" : "0.#", dfs()).format(v);
    }

    /** One fraction digit: 12.5 → "12.5". */
    public static String dec1(double v) { return new DecimalFormat("0.0", dfs()).format(v); }

    /** Ratio (use-of-limit) as a percent: 0.873 → "87%". */
    public static String pct(double ratio) { return Math.round(ratio * 100) + "%"; }
    /** Delta-in-percentage-points with a sign: -8.2 → "−8.2%". */
    public static String pctPoints(double pct) {
        return (pct > 0 ? "+" : pct < 0 ? "−" : "") + new DecimalFormat("0.0", dfs()).format(Math.abs(pct)) + "%";
    }

    /** Parses a user-typed amount: "1 234,50" / "1,234.50" → 1234.5, "12500" → 12500.
     *  Returns NaN when unparseable. */
    public static double parse(String s) {
        if (s == null) return Double.NaN;
        // Regular, no-break and narrow no-break spaces all count as group separators and are
        // stripped.
        String t = s.replace(" ", "").replace("\u00a0", "").replace("\u202f", "").replace("−", "-").trim();
        if (t.isEmpty()) return Double.NaN;
        // A single comma with no dot is read as the decimal separator, so "1,234" parses as 1.234;
        // several commas are thousands separators.
        if (t.contains(",") && !t.contains(".") && t.indexOf(',') == t.lastIndexOf(',')) t = t.replace(',', '.');   // single comma = decimal sep
        else t = t.replace(",", "");                                         // thousands sep / "1,234.50"
        try { return Double.parseDouble(t); } catch (NumberFormatException e) { return Double.NaN; }
    }

    /** Plain amount string for editable fields: 12500.0 → "12500", otherwise two decimals. */
    public static String plain(double v) { return plain(v, currency); }
    public static String plain(double v, String cur) {
        // Whole amounts, and all zero-decimal currencies, return an ungrouped integer: 12500.0 →
        // "12500". Otherwise the locale's decimal separator is used, and parse reads either
        // separator back.
        if (decimals(cur) == 0 || Math.abs(v - Math.rint(v)) < 0.004) return String.valueOf((long) Math.rint(v));
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(I18n.locale())).format(v);
    }

    /** Picks the localized plural form of a {@code <key>.<category>} template and formats {@code n}.
     *  Categories: ru → one/few/many, uz → one, others → one/many. */
    public static String plural(String key, long n) {
        long a = Math.abs(n);
        String form;
        switch (I18n.lang()) {
            // Russian categories: 1, 21, 101 → one; 2–4, 22–24 → few; 11–14, 5–20, 25 → many.
            case "ru" -> form = a % 10 == 1 && a % 100 != 11 ? "one"
                    : a % 10 >= 2 && a % 10 <= 4 && (a % 100 < 12 || a % 100 > 14) ? "few" : "many";
            case "uz" -> form = "one";
            default -> form = a == 1 ? "one" : "many";
        }
        // The category uses |n|, but the sign of n is kept in the inserted number.
        return I18n.t(key + "." + form, String.valueOf(n));
    }

    private static DateTimeFormatter formatter(String key) { return DateTimeFormatter.ofPattern(I18n.t(key), I18n.locale()); }

    /** Parses the leading yyyy-MM-dd of an ISO date/datetime string, or null. */
    public static LocalDate date(String iso) {
        // Only the first ten characters are read, so any time part is ignored. Shorter or
        // unparseable input gives null.
        if (iso == null || iso.length() < 10) return null;
        try { return LocalDate.parse(iso.substring(0, 10)); } catch (Exception e) { return null; }
    }

    /** English ordinal suffix (1st, 2nd, 3rd, 4th, 11th…); plain number elsewhere. */
    public static String ordinal(int d) {
        if (!"en".equals(I18n.lang())) return String.valueOf(d);
        // 11th–13th end in "th" despite their last digit.
        if (d >= 11 && d <= 13) return d + "th";
        return d + switch (d % 10) { case 1 -> "st"; case 2 -> "nd"; case 3 -> "rd"; default -> "th"; };
    }

    /** Localized day label; the year is included only outside the current year. */
    public static String day(String iso) {
        LocalDate d = date(iso);
        // Unparseable input is shown as-is; null becomes "".
        if (d == null) return iso == null ? "" : iso;
        return d.format(formatter(d.getYear() == LocalDate.now().getYear() ? "date.day" : "date.dayYear"));
    }
    /** Same, from a {@link LocalDate}. */
    public static String day(LocalDate d) {
        if (d == null) return "";
        return d.format(formatter(d.getYear() == LocalDate.now().getYear() ? "date.day" : "date.dayYear"));
    }

    /** Today's full localized date. */
    public static String longToday() {
        return I18n.capFirst(LocalDate.now().format(formatter("date.long")));
    }

    /** Transaction-list day header: "Today" / "Yesterday" / a localized date. */
    public static String dayHeader(String iso) {
        LocalDate d = date(iso);
        if (d == null) return iso == null ? "" : iso;
        LocalDate today = LocalDate.now();
        if (d.equals(today)) return I18n.t("rel.today.cap");
        if (d.equals(today.minusDays(1))) return I18n.t("rel.yesterday.cap");
        return I18n.capFirst(d.format(formatter(d.getYear() == today.getYear() ? "date.header" : "date.dayYear")));
    }

    /** Relative phrase: "today"/"tomorrow"/"yesterday", "in N days" (months from 60 days on)
     *  or "N days ago". */
    public static String relative(String iso) {
        LocalDate d = date(iso);
        if (d == null) return "";
        // Positive n is in the future, negative in the past.
        long n = ChronoUnit.DAYS.between(LocalDate.now(), d);
        if (n == 0) return I18n.t("rel.today");
        if (n == 1) return I18n.t("rel.tomorrow");
        if (n == -1) return I18n.t("rel.yesterday");
        if (n > 0) return n < 60
                ? plural("rel.inDays", n) : plural("rel.inMonths", Math.round(n / 30.0));
        return plural("rel.daysAgo", -n);
    }

    /** Chart month labels: the month alone, with the year for January — in the UI language. */
    public static String monthLabel(String ym) {
        try {
            // Reads the leading "yyyy-MM". Null or too-short input throws, and the input is
            // returned unchanged.
            LocalDate d = LocalDate.parse(ym.substring(0, 7) + "-01");
            return d.format(formatter(d.getMonthValue() == 1 ? "date.monthYear" : "date.month"));
        } catch (Exception e) { return ym; }
    }

    /** Full month name only: "March". */
    public static String monthName(LocalDate d) {
        return I18n.capFirst(d.format(formatter("date.monthName")));
    }
}
