package uz.efunds.ui;

import java.util.Locale;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;

/**
 * The app's icon lookup.
 *
 * <p>This class is a thin lookup over:
 * <ul>
 *   <li>{@link IconPaths} — the icon geometry (256×256 box, one name → {back, front} path pair)</li>
 *   <li>the style tables below — which icon, and which colour, each concept uses</li>
 * </ul>
 *
 * <p>Icons are referenced as the string {@code "NAME|#RRGGBB"} (e.g. {@code "briefcase|#3DDC97"}),
 * so a category or status maps to an icon <em>with</em> its colour in one value. {@link #view(String, double)}
 * splits that back apart. How the glyph is drawn:
 * <ul>
 *   <li>the SVG path is <b>scaled to the render size</b> rather than rasterised;</li>
 *   <li>a <b>transparent 256×256 bounds rect</b> is included so the glyph is positioned by centring it
 *       into a fixed holder;</li>
 *   <li>each icon is a <b>two-tone duotone</b>: the filled body at low opacity under a solid outline.</li>
 * </ul>
 */
public final class IconSet {

    private IconSet() {}

    // ── concept → "name|#colour" ───────────────────────────────────────────────────────────
    private static final String ORANGE  = "#FF9F43";
    private static final String GREEN   = "#3DDC97";
    private static final String BLUE    = "#4EA8FF";
    private static final String TEAL    = "#2DD4BF";
    private static final String YELLOW  = "#FFC940";
    private static final String PINK    = "#FF6B8A";
    private static final String PURPLE  = "#B794FF";
    private static final String MAGENTA = "#F472B6";
    private static final String INDIGO  = "#818CF8";
    private static final String CYAN    = "#22D3EE";
    private static final String SKY     = "#60A5FA";
    private static final String ROSE    = "#FB7185";
    private static final String AMBER   = "#F59E0B";
    private static final String GREY    = "#94A3B8";
    private static final String LIME    = "#C6F432";
    private static final String RED     = "#FF6B6B";

    /**
     * parts() splits on the first '|', so an icon name must not contain a bar. Everything after
     * the bar goes to Color.web.
     */
    private static String k(String icon, String color) { return icon + "|" + color; }

    /** Fallback for anything unrecognised. */
    public static final String FALLBACK = k("wallet", GREY);

    /**
     * Keys must be lowercase and trimmed, because forCategory normalises the name that way before
     * the lookup. Map.ofEntries rejects duplicate keys when the class loads, so "gift" and "gifts"
     * must stay distinct keys.
     */
    private static final Map<String, String> CATEGORY = Map.ofEntries(
        Map.entry("food",          k("hamburger",        ORANGE)),
        Map.entry("groceries",     k("shopping-cart",    GREEN)),
        Map.entry("transport",     k("taxi",             BLUE)),
        Map.entry("housing",       k("house",            TEAL)),
        Map.entry("bills",         k("receipt",          YELLOW)),
        Map.entry("health",        k("first-aid-kit",    PINK)),
        Map.entry("shopping",      k("shopping-bag",     PURPLE)),
        Map.entry("entertainment", k("film-slate",       MAGENTA)),
        Map.entry("education",     k("graduation-cap",   INDIGO)),
        Map.entry("subscriptions", k("television",       CYAN)),
        Map.entry("travel",        k("airplane-tilt",    SKY)),
        Map.entry("gifts",         k("gift",             ROSE)),
        Map.entry("gift",          k("gift",             ROSE)),
        Map.entry("family",        k("users-three",      AMBER)),
        Map.entry("other",         k("dots-three-circle",GREY)),
        Map.entry("salary",        k("briefcase",        GREEN)),
        Map.entry("freelance",     k("laptop",           BLUE)),
        Map.entry("side_project",  k("rocket-launch",    PURPLE)),
        Map.entry("bonus",         k("confetti",         YELLOW)),
        Map.entry("investment",    k("chart-line-up",    TEAL))
    );

    /**
     * Order matters: the first stem the lowercased name contains wins, and matching is plain
     * substring containment. A short stem can therefore hit inside a longer word, e.g. "carpet"
     * contains "car". "taxi" is listed before "tax" so that taxi names get the taxi icon. Stems
     * must be lowercase.
     */
    private static final String[][] KEYWORDS = {
        {"grocer", k("shopping-cart",GREEN)}, {"restaurant", k("fork-knife",ORANGE)}, {"lunch", k("fork-knife",ORANGE)},
        {"dinner", k("fork-knife",ORANGE)}, {"cafe", k("coffee",ORANGE)}, {"coffee", k("coffee",ORANGE)},
        {"food", k("hamburger",ORANGE)}, {"eat", k("fork-knife",ORANGE)},
        {"taxi", k("taxi",BLUE)}, {"transport", k("taxi",BLUE)}, {"fuel", k("gas-pump",BLUE)},
        {"petrol", k("gas-pump",BLUE)}, {"car", k("car",BLUE)},
        {"rent", k("house",TEAL)}, {"hous", k("house",TEAL)}, {"home", k("house",TEAL)},
        {"utilit", k("lightbulb",YELLOW)}, {"electric", k("plug",YELLOW)}, {"bill", k("receipt",YELLOW)},
        {"health", k("first-aid-kit",PINK)}, {"medic", k("pill",PINK)}, {"pharm", k("pill",PINK)},
        {"sport", k("barbell",PINK)}, {"fitness", k("barbell",PINK)}, {"gym", k("barbell",PINK)},
        {"beauty", k("flower",MAGENTA)},
        {"entertain", k("film-slate",MAGENTA)}, {"cinema", k("film-slate",MAGENTA)}, {"movie", k("film-slate",MAGENTA)},
        {"party", k("confetti",MAGENTA)}, {"game", k("game-controller",MAGENTA)},
        {"shop", k("shopping-bag",PURPLE)}, {"cloth", k("t-shirt",PURPLE)},
        {"educat", k("graduation-cap",INDIGO)}, {"course", k("graduation-cap",INDIGO)}, {"book", k("graduation-cap",INDIGO)},
        {"travel", k("airplane-tilt",SKY)}, {"flight", k("airplane-tilt",SKY)},
        {"subscr", k("television",CYAN)}, {"phone", k("device-mobile",CYAN)}, {"mobile", k("device-mobile",CYAN)},
        {"internet", k("wifi-high",CYAN)},
        {"gift", k("gift",ROSE)},
        {"kid", k("baby",AMBER)}, {"child", k("baby",AMBER)}, {"toy", k("baby",AMBER)},
        {"pet", k("paw-print",AMBER)},
        {"tax", k("bank",GREY)}, {"debt", k("credit-card",RED)}, {"loan", k("credit-card",RED)},
        {"credit", k("credit-card",RED)},
        {"saving", k("piggy-bank",TEAL)}, {"deposit", k("piggy-bank",TEAL)}, {"interest", k("percent",TEAL)},
        {"invest", k("chart-line-up",TEAL)}, {"dividend", k("chart-line-up",TEAL)},
        {"salary", k("briefcase",GREEN)}, {"job", k("briefcase",GREEN)}, {"work", k("briefcase",GREEN)},
        {"freelance", k("laptop",BLUE)}, {"side", k("rocket-launch",PURPLE)},
        {"bonus", k("confetti",YELLOW)}, {"refund", k("arrow-u-up-left",GREEN)},
        {"tech", k("cpu",INDIGO)}, {"family", k("users-three",AMBER)},
        {"other", k("dots-three-circle",GREY)}
    };

    /** Exact category match first, then the first keyword the name contains, else the fallback. */
    public static String forCategory(String category) {
        // Null and blank names are checked before lowercasing and never reach the tables.
        if (category == null || category.isBlank()) return FALLBACK;
        // Locale.ROOT keeps case folding independent of the default locale.
        String c = category.toLowerCase(Locale.ROOT).trim();
        String exact = CATEGORY.get(c);
        if (exact != null) return exact;
        for (String[] kw : KEYWORDS) if (c.contains(kw[0])) return kw[1];
        return FALLBACK;
    }

    public static String forSourceKind(String kind) {
        // The guard is needed because a switch on a null String throws NullPointerException. Kinds
        // are matched case-sensitively.
        if (kind == null) return k("wallet", GREEN);
        return switch (kind) {
            case "salary"       -> k("briefcase",     GREEN);
            case "freelance"    -> k("laptop",        BLUE);
            case "side_project" -> k("rocket-launch", PURPLE);
            default             -> k("wallet",        GREEN);
        };
    }

    public static String forPlanKind(String kind) {
        if (kind == null) return k("target", ORANGE);
        return switch (kind) {
            case "purchase"  -> k("shopping-bag-open", PURPLE);
            case "investment"-> k("chart-line-up",     TEAL);
            case "reserve"   -> k("shield-check",      BLUE);
            default          -> k("target",            ORANGE);
        };
    }

    public static String forInsight(String kind) {
        if (kind == null) return k("lightbulb", PURPLE);
        return switch (kind) {
            case "warning" -> k("warning",      YELLOW);
            case "win"     -> k("trophy",       GREEN);
            case "trend"   -> k("trend-up",     BLUE);
            default        -> k("lightbulb",    PURPLE);
        };
    }

    public static String forNotification(String kind) {
        if (kind == null) return k("lightbulb", PURPLE);
        return switch (kind) {
            case "income_prompt"     -> k("money",             GREEN);
            case "expense_reminder"  -> k("note-pencil",       ORANGE);
            case "goal"              -> k("target",            ORANGE);
            case "debt_due"          -> k("handshake",         AMBER);
            case "recurring_due"     -> k("arrows-clockwise",  CYAN);
            case "recurring_logged"  -> k("check-circle",      CYAN);
            default                  -> k("lightbulb",         PURPLE);
        };
    }

    /** A currency-aware glyph for a currency code; coins for anything else. */
    public static String forCurrency(String code) {
        if (code == null) return k("coins", YELLOW);
        // Codes are uppercased first, so "usd" matches USD. The null check comes first because a
        // switch on null throws.
        return switch (code.toUpperCase(Locale.ROOT)) {
            case "USD" -> k("currency-dollar", GREEN);
            case "EUR" -> k("currency-eur",    BLUE);
            case "GBP" -> k("currency-gbp",    PURPLE);
            case "JPY" -> k("currency-jpy",    PINK);
            case "CNY" -> k("currency-cny",    RED);
            case "RUB" -> k("currency-rub",    SKY);
            case "KRW" -> k("currency-krw",    INDIGO);
            case "INR" -> k("currency-inr",    ORANGE);
            case "KZT" -> k("currency-kzt",    TEAL);
            default    -> k("coins",           YELLOW);
        };
    }

    // ── fixed glyphs ───────────────────────────────────────────────────────────────────────
    public static final String STREAK      = k("fire", ORANGE);
    public static final String AUTO        = k("sparkle", LIME);
    public static final String WAVE        = k("hand-waving", YELLOW);

    public static final String EXCHANGE   = k("arrows-left-right", BLUE);
    public static final String CONVERTER  = k("calculator", TEAL);
    public static final String WALLET = k("wallet", LIME);
    public static final String LENT   = k("hand-coins", GREEN);
    public static final String BORROWED = k("hand-arrow-down", ORANGE);
    public static final String PERSON = k("user", GREY);
    public static final String CALENDAR = k("calendar-blank", GREY);
    public static final String DEBTS = k("handshake", AMBER);

    public static final String EMAIL    = k("envelope-simple", LIME);
    public static final String LOCK     = k("lock-key", LIME);
    public static final String NET_WORTH = k("scales", LIME);
    public static final String SEARCH   = k("magnifying-glass", GREY);
    public static final String ANALYTICS = k("chart-pie-slice",LIME);
    public static final String RECURRING = k("arrows-clockwise", CYAN);
    public static final String PAYEE     = k("storefront", PURPLE);

    // ── name → path lookup ─────────────────────────────────────────────────────────────────

    private static String[] parts(String key) {
        String k = key == null ? FALLBACK : key;
        // Split on the first bar, e.g. "briefcase|#3DDC97" gives {"briefcase", GREEN}. A key
        // with no bar is taken as a bare name with grey colour.
        int bar = k.indexOf('|');
        String name = bar < 0 ? k : k.substring(0, bar);
        String color = bar < 0 ? GREY : k.substring(bar + 1);
        // An unknown name becomes "wallet", but the key's colour is kept. This relies on PATHS
        // containing "wallet", because glyph reads d[0] from the lookup result.
        if (!IconPaths.PATHS.containsKey(name)) name = "wallet";
        return new String[]{name, color};
    }

    /** The colour an icon key carries. */
    public static Color color(String key) {
        // Color.web throws IllegalArgumentException if the text after the bar is not a valid
        // colour.
        return Color.web(parts(key)[1]);
    }

    // ── node builders ──────────────────────────────────────────────────────────────────────

    /**
     * The icon at {@code size} px as a vector node. Uses the
     * two-tone duotone (low-opacity fill body + solid outline).
     */
    public static Node view(String key, double size) {
        return glyph(key, size, null);
    }

    /** Like {@link #view} but with an explicit paint; a {@code null} override uses the icon's colour. */
    public static Node glyph(String key, double size, Color override) {
        String[] p = parts(key);
        // d[0] is the body layer and may be empty. d[1] is the outline and is always drawn.
        String[] d = IconPaths.PATHS.get(p[0]);
        Color c = override != null ? override : Color.web(p[1]);
        // Transparent 256×256 box so the glyph is positioned by centring (not at its absolute
        // coordinates); the two shapes (faded body + solid outline) scale with it.
        Rectangle box = new Rectangle(256.0, 256.0, Color.TRANSPARENT);
        Group g = new Group(box);
        if (!d[0].isEmpty()) {            // the filled body — low opacity beneath the outline
            SVGPath back = new SVGPath();
            back.setContent(d[0]);
            back.setFill(c);
            back.setOpacity(0.22);
            g.getChildren().add(back);
        }
        SVGPath front = new SVGPath();    // the full icon — the solid outline
        front.setContent(d[1]);
        front.setFill(c);
        g.getChildren().add(front);
        // Scale every child, the bounds box included, from the origin to the render size.
        double s = size / 256.0;
        // setAll replaces any earlier transform, so the scale is never compounded. Every child
        // gets the same scale, the box included, so the layers stay aligned.
        for (Node n : g.getChildren()) n.getTransforms().setAll(new Scale(s, s, 0, 0));
        StackPane holder = new StackPane(g);          // centres the glyph into the exact render size
        // Min, pref and max are all pinned, so the parent layout cannot stretch or shrink the
        // icon.
        holder.setMinSize(size, size);
        holder.setPrefSize(size, size);
        holder.setMaxSize(size, size);
        holder.getStyleClass().add("icon-glyph");
        holder.setMouseTransparent(true);             // clicks fall through to the tile/button
        return holder;
    }

    /**
     * A coloured rounded tile with a duotone icon inside (rendered in the tint colour). The base
     * primitive for category avatars.
     */
    public static StackPane tile(String key, double size) {
        Color c = color(key);
        // The icon is 56% of the tile, rounded to a whole pixel: a tile of 40 gives 22.4, which
        // rounds to 22.
        StackPane s = new StackPane(view(key, Math.round(size * 0.56)));
        // Locale.ROOT keeps %.1f using a '.' decimal point, which the CSS parser needs. Colour
        // channels go from 0..1 to 0..255. The tint's own opacity is dropped in favour of a fixed
        // 0.15 alpha. A tile of 40 gives a radius of 12.0.
        s.setStyle(String.format(Locale.ROOT,
            "-fx-background-color: rgba(%d,%d,%d,0.15); -fx-background-radius: %.1f;",
            (int) Math.round(c.getRed() * 255),
            (int) Math.round(c.getGreen() * 255),
            (int) Math.round(c.getBlue() * 255),
            size * 0.30));
        s.getStyleClass().add("icon-tile");
        // The tile size is fixed the same way as the glyph holder.
        s.setMinSize(size, size);
        s.setPrefSize(size, size);
        s.setMaxSize(size, size);
        return s;
    }

    /** A category avatar by category name. */
    public static Node category(String category, double size) {
        return tile(forCategory(category), size);
    }
}
