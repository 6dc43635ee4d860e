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
    public static final String FALLBACK = k("wallet", "#94A3B8");

    /**
     * Keys must be lowercase and trimmed, because forCategory normalises the name that way before
     * the lookup. Map.ofEntries rejects duplicate keys when the class loads, so "gift" and "gifts"
     * must stay distinct keys.
     */
    private static final Map<String, String> CATEGORY = Map.ofEntries(
        Map.entry("food",          k("hamburger",        "#FF9F43")),
        Map.entry("groceries",     k("shopping-cart",    "#3DDC97")),
        Map.entry("transport",     k("taxi",             "#4EA8FF")),
        Map.entry("housing",       k("house",            "#2DD4BF")),
        Map.entry("bills",         k("receipt",          "#FFC940")),
        Map.entry("health",        k("first-aid-kit",    "#FF6B8A")),
        Map.entry("shopping",      k("shopping-bag",     "#B794FF")),
        Map.entry("entertainment", k("film-slate",       "#F472B6")),
        Map.entry("education",     k("graduation-cap",   "#818CF8")),
        Map.entry("subscriptions", k("television",       "#22D3EE")),
        Map.entry("travel",        k("airplane-tilt",    "#60A5FA")),
        Map.entry("gifts",         k("gift",             "#FB7185")),
        Map.entry("gift",          k("gift",             "#FB7185")),
        Map.entry("family",        k("users-three",      "#F59E0B")),
        Map.entry("other",         k("dots-three-circle","#94A3B8")),
        Map.entry("salary",        k("briefcase",        "#3DDC97")),
        Map.entry("freelance",     k("laptop",           "#4EA8FF")),
        Map.entry("side_project",  k("rocket-launch",    "#B794FF")),
        Map.entry("bonus",         k("confetti",         "#FFC940")),
        Map.entry("investment",    k("chart-line-up",    "#2DD4BF"))
    );

    /**
     * Order matters: the first stem the lowercased name contains wins, and matching is plain
     * substring containment. A short stem can therefore hit inside a longer word, e.g. "carpet"
     * contains "car". "taxi" is listed before "tax" so that taxi names get the taxi icon. Stems
     * must be lowercase.
     */
    private static final String[][] KEYWORDS = {
        {"grocer", k("shopping-cart","#3DDC97")}, {"restaurant", k("fork-knife","#FF9F43")}, {"lunch", k("fork-knife","#FF9F43")},
        {"dinner", k("fork-knife","#FF9F43")}, {"cafe", k("coffee","#FF9F43")}, {"coffee", k("coffee","#FF9F43")},
        {"food", k("hamburger","#FF9F43")}, {"eat", k("fork-knife","#FF9F43")},
        {"taxi", k("taxi","#4EA8FF")}, {"transport", k("taxi","#4EA8FF")}, {"fuel", k("gas-pump","#4EA8FF")},
        {"petrol", k("gas-pump","#4EA8FF")}, {"car", k("car","#4EA8FF")},
        {"rent", k("house","#2DD4BF")}, {"hous", k("house","#2DD4BF")}, {"home", k("house","#2DD4BF")},
        {"utilit", k("lightbulb","#FFC940")}, {"electric", k("plug","#FFC940")}, {"bill", k("receipt","#FFC940")},
        {"health", k("first-aid-kit","#FF6B8A")}, {"medic", k("pill","#FF6B8A")}, {"pharm", k("pill","#FF6B8A")},
        {"sport", k("barbell","#FF6B8A")}, {"fitness", k("barbell","#FF6B8A")}, {"gym", k("barbell","#FF6B8A")},
        {"beauty", k("flower","#F472B6")},
        {"entertain", k("film-slate","#F472B6")}, {"cinema", k("film-slate","#F472B6")}, {"movie", k("film-slate","#F472B6")},
        {"party", k("confetti","#F472B6")}, {"game", k("game-controller","#F472B6")},
        {"shop", k("shopping-bag","#B794FF")}, {"cloth", k("t-shirt","#B794FF")},
        {"educat", k("graduation-cap","#818CF8")}, {"course", k("graduation-cap","#818CF8")}, {"book", k("graduation-cap","#818CF8")},
        {"travel", k("airplane-tilt","#60A5FA")}, {"flight", k("airplane-tilt","#60A5FA")},
        {"subscr", k("television","#22D3EE")}, {"phone", k("device-mobile","#22D3EE")}, {"mobile", k("device-mobile","#22D3EE")},
        {"internet", k("wifi-high","#22D3EE")},
        {"gift", k("gift","#FB7185")},
        {"kid", k("baby","#F59E0B")}, {"child", k("baby","#F59E0B")}, {"toy", k("baby","#F59E0B")},
        {"pet", k("paw-print","#F59E0B")},
        {"tax", k("bank","#94A3B8")}, {"debt", k("credit-card","#FF6B6B")}, {"loan", k("credit-card","#FF6B6B")},
        {"credit", k("credit-card","#FF6B6B")},
        {"saving", k("piggy-bank","#2DD4BF")}, {"deposit", k("piggy-bank","#2DD4BF")}, {"interest", k("percent","#2DD4BF")},
        {"invest", k("chart-line-up","#2DD4BF")}, {"dividend", k("chart-line-up","#2DD4BF")},
        {"salary", k("briefcase","#3DDC97")}, {"job", k("briefcase","#3DDC97")}, {"work", k("briefcase","#3DDC97")},
        {"freelance", k("laptop","#4EA8FF")}, {"side", k("rocket-launch","#B794FF")},
        {"bonus", k("confetti","#FFC940")}, {"refund", k("arrow-u-up-left","#3DDC97")},
        {"tech", k("cpu","#818CF8")}, {"family", k("users-three","#F59E0B")},
        {"other", k("dots-three-circle","#94A3B8")}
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
        if (kind == null) return k("wallet", "#3DDC97");
        return switch (kind) {
            case "salary"       -> k("briefcase",     "#3DDC97");
            case "freelance"    -> k("laptop",        "#4EA8FF");
            case "side_project" -> k("rocket-launch", "#B794FF");
            default             -> k("wallet",        "#3DDC97");
        };
    }

    public static String forPlanKind(String kind) {
        if (kind == null) return k("target", "#FF9F43");
        return switch (kind) {
            case "purchase"  -> k("shopping-bag-open", "#B794FF");
            case "investment"-> k("chart-line-up",     "#2DD4BF");
            case "reserve"   -> k("shield-check",      "#4EA8FF");
            default          -> k("target",            "#FF9F43");
        };
    }

    public static String forInsight(String kind) {
        if (kind == null) return k("lightbulb", "#B794FF");
        return switch (kind) {
            case "warning" -> k("warning",      "#FFC940");
            case "win"     -> k("trophy",       "#3DDC97");
            case "trend"   -> k("trend-up",     "#4EA8FF");
            default        -> k("lightbulb",    "#B794FF");
        };
    }

    public static String forNotification(String kind) {
        if (kind == null) return k("lightbulb", "#B794FF");
        return switch (kind) {
            case "income_prompt"     -> k("money",             "#3DDC97");
            case "expense_reminder"  -> k("note-pencil",       "#FF9F43");
            case "goal"              -> k("target",            "#FF9F43");
            case "debt_due"          -> k("handshake",         "#F59E0B");
            case "recurring_due"     -> k("arrows-clockwise",  "#22D3EE");
            case "recurring_logged"  -> k("check-circle",      "#22D3EE");
            default                  -> k("lightbulb",         "#B794FF");
        };
    }

    /** A currency-aware glyph for a currency code; coins for anything else. */
    public static String forCurrency(String code) {
        if (code == null) return k("coins", "#FFC940");
        // Codes are uppercased first, so "usd" matches USD. The null check comes first because a
        // switch on null throws.
        return switch (code.toUpperCase(Locale.ROOT)) {
            case "USD" -> k("currency-dollar", "#3DDC97");
            case "EUR" -> k("currency-eur",    "#4EA8FF");
            case "GBP" -> k("currency-gbp",    "#B794FF");
            case "JPY" -> k("currency-jpy",    "#FF6B8A");
            case "CNY" -> k("currency-cny",    "#FF6B6B");
            case "RUB" -> k("currency-rub",    "#60A5FA");
            case "KRW" -> k("currency-krw",    "#818CF8");
            case "INR" -> k("currency-inr",    "#FF9F43");
            case "KZT" -> k("currency-kzt",    "#2DD4BF");
            default    -> k("coins",           "#FFC940");
        };
    }

    // ── fixed glyphs ───────────────────────────────────────────────────────────────────────
    public static final String STREAK      = k("fire", "#FF9F43");
    public static final String AUTO        = k("sparkle", "#C6F432");
    public static final String WAVE        = k("hand-waving", "#FFC940");

    public static final String EXCHANGE   = k("arrows-left-right", "#4EA8FF");
    public static final String CONVERTER  = k("calculator", "#2DD4BF");
    public static final String WALLET = k("wallet", "#C6F432");
    public static final String LENT   = k("hand-coins", "#3DDC97");
    public static final String BORROWED = k("hand-arrow-down", "#FF9F43");
    public static final String PERSON = k("user", "#94A3B8");
    public static final String CALENDAR = k("calendar-blank", "#94A3B8");
    public static final String DEBTS = k("handshake", "#F59E0B");

    public static final String EMAIL    = k("envelope-simple", "#C6F432");
    public static final String LOCK     = k("lock-key", "#C6F432");
    public static final String NET_WORTH = k("scales", "#C6F432");
    public static final String SEARCH   = k("magnifying-glass", "#94A3B8");
    public static final String ANALYTICS = k("chart-pie-slice","#C6F432");
    public static final String RECURRING = k("arrows-clockwise", "#22D3EE");
    public static final String PAYEE     = k("storefront", "#B794FF");

    // ── name → path lookup ─────────────────────────────────────────────────────────────────

    private static String[] parts(String key) {
        String k = key == null ? FALLBACK : key;
        // Split on the first bar, e.g. "briefcase|#3DDC97" gives {"briefcase", "#3DDC97"}. A key
        // with no bar is taken as a bare name with grey colour.
        int bar = k.indexOf('|');
        String name = bar < 0 ? k : k.substring(0, bar);
        String color = bar < 0 ? "#94A3B8" : k.substring(bar + 1);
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
    public static StackPane tile(String key, double tile) {
        Color c = color(key);
        // The icon is 56% of the tile, rounded to a whole pixel: a tile of 40 gives 22.4, which
        // rounds to 22.
        StackPane s = new StackPane(view(key, Math.round(tile * 0.56)));
        // Locale.ROOT keeps %.1f using a '.' decimal point, which the CSS parser needs. Colour
        // channels go from 0..1 to 0..255. The tint's own opacity is dropped in favour of a fixed
        // 0.15 alpha. A tile of 40 gives a radius of 12.0.
        s.setStyle(String.format(java.util.Locale.ROOT,
            "-fx-background-color: rgba(%d,%d,%d,0.15); -fx-background-radius: %.1f;",
            (int) Math.round(c.getRed() * 255),
            (int) Math.round(c.getGreen() * 255),
            (int) Math.round(c.getBlue() * 255),
            tile * 0.30));
        s.getStyleClass().add("icon-tile");
        // The tile size is fixed the same way as the glyph holder.
        s.setMinSize(tile, tile);
        s.setPrefSize(tile, tile);
        s.setMaxSize(tile, tile);
        return s;
    }

    /** A category avatar by category name. */
    public static Node category(String category, double size) {
        return tile(forCategory(category), size);
    }
}
