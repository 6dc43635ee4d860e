package uz.efunds;

import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import uz.efunds.api.ApiException;
import uz.efunds.model.CurrencyInfo;
import uz.efunds.model.User;
import uz.efunds.ui.Fx;
import uz.efunds.ui.Money;

/** Loads the server's currency list and answers code/symbol/name lookups for it. */
public final class Currencies {

    private Currencies() {}

    /** Fallback list while no server list is available */
    private static final String[] BUILT_IN = {"UZS", "USD", "EUR", "RUB", "GBP", "KZT", "TRY", "AED", "CNY", "JPY"};

    private static final Map<String, CurrencyInfo> ALL = new LinkedHashMap<>();
    private static volatile boolean supported;
    private static volatile boolean loaded;
    private static volatile String lastUsed;

    /** Fetch the server list, then run {@code done}. */
    public static void load(Runnable done) {
        // Reset on every load, so lastUsed() falls back to the main currency until a new value is
        // set.
        lastUsed = null;
        Fx.then(App.api().currencies(), list -> {
            ALL.clear();
            // Codes are upper-cased and entries without a code skipped. A repeated code keeps its
            // first position but takes the later entry.
            if (list != null) for (CurrencyInfo c : list) if (c.code != null) ALL.put(c.code.toUpperCase(Locale.ROOT), c);
            // An empty server list counts as unsupported.
            supported = !ALL.isEmpty();
            loaded = true;
            if (done != null) done.run();
        }, e -> {
            Throwable c = Fx.unwrap(e);
            // Only a 404 marks currencies unsupported. Other failures keep the previous flag and
            // the previous list.
            if (c instanceof ApiException ae && ae.status == 404) supported = false;
            // done runs on failure too, so callers waiting on it, such as entering the app, still
            // go on.
            loaded = true;   // still report "fetched"
            if (done != null) done.run();
        });
    }

    public static boolean supported() { return supported; }
    /** True once the fetch returned (success or failure) */
    public static boolean loaded() { return loaded; }

    public static List<String> all() {
        if (!ALL.isEmpty()) return new ArrayList<>(ALL.keySet());
        // The built-in list is used only while the server list is empty.
        return List.of(BUILT_IN);
    }

    /** Server name, else the JDK's name in the UI's current locale, else the code. */
    public static String name(String code) {
        CurrencyInfo c = code == null ? null : ALL.get(code.toUpperCase(Locale.ROOT));
        if (c != null && c.name != null && !c.name.isBlank()) return c.name;
        // Currency.getInstance throws for null or unknown codes; the code itself is returned then,
        // possibly null.
        try { return Currency.getInstance(code).getDisplayName(I18n.locale()); }
        catch (Exception e) { return code; }
    }

    /** Server symbol, or null when the server gave none. */
    public static String serverSymbol(String code) {
        CurrencyInfo c = code == null ? null : ALL.get(code.toUpperCase(Locale.ROOT));
        return c == null ? null : c.symbol;
    }

    /** Main currency, {@link Money#currency} */
    public static String main() { return Money.currency(); }

    /** Last currency used this session, else the main currency */
    public static String lastUsed() { return lastUsed != null ? lastUsed : main(); }
    /** Does lastUsed() hold a real observed value rather than the main-currency default? */
    public static boolean lastUsedKnown() { return lastUsed != null; }
    /**
     * Blank values are ignored; codes are stored upper-cased.
     */
    public static void setLastUsed(String c) { if (c != null && !c.isBlank()) lastUsed = c.toUpperCase(Locale.ROOT); }

    /** Favourite currencies: the main currency first, then the user's own; a default set when there are none. */
    public static List<String> favourites() {
        Set<String> out = new LinkedHashSet<>();
        out.add(main());
        User u = App.user();
        if (u != null && u.currencies != null) for (String c : u.currencies) if (c != null) out.add(c.toUpperCase(Locale.ROOT));
        // Size 1 means only the main currency. Defaults go after it without duplicates: main USD
        // gives [USD, UZS, EUR].
        if (out.size() == 1) { out.add("UZS"); out.add("USD"); out.add("EUR"); }
        return new ArrayList<>(out);
    }
}
