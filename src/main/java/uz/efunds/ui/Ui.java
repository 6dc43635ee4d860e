package uz.efunds.ui;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;
import javafx.util.StringConverter;

import uz.efunds.I18n;

/**
 * Reusable rendering primitives. Components are built as plain JavaFX nodes and
 * styled through CSS classes.
 */
public final class Ui {
    public static final double WRAP_BELOW = 560.0;

    private Ui() {}

    /** Label with CSS classes. */
    public static Label label(String text, String... cls) {
        Label l = new Label(txt(text));
        l.getStyleClass().addAll(cls);
        // Class names are matched by substring, so "amount-large" counts too; "delta" must match
        // exactly.
        for (String c : cls) {
            // Figures (amounts, values, deltas) must never be truncated, so their
            // minimum width follows the preferred width.
            if (c.contains("amount") || c.contains("value") || c.contains("figure")
                    || c.equals("delta")) {
                l.setMinWidth(Region.USE_PREF_SIZE);
                break;
            }
        }
        return l;
    }

    /**
     * On macOS the ASCII percent sign is replaced by the near-identical fullwidth '％'
     * wherever text is shown.
     */
    private static final boolean MAC = System.getProperty("os.name", "")
            .toLowerCase(java.util.Locale.ROOT).contains("mac");

    public static String txt(String s) {
        // Null and text without '%' are returned unchanged.
        return (MAC && s != null && s.indexOf('%') >= 0) ? s.replace("%", "％") : s;
    }

    /** Set a labeled's text, percent-safe. Prefer over raw {@code setText}. */
    public static void setText(javafx.scene.control.Labeled l, String s) {
        l.setText(txt(s));
    }

    public static Label wrapLabel(String text, String... cls) {
        Label l = label(text, cls);
        l.setWrapText(true);
        l.setMinHeight(Region.USE_PREF_SIZE);
        return l;
    }

    /** A card = VBox with the .card stylesheet rule. */
    public static VBox card(Node... children) {
        VBox v = new VBox(12, children);
        v.getStyleClass().add("card");
        return v;
    }

    /** Card with a title header. */
    public static VBox card(String title, Node... children) {
        // The title goes first, above the given children, with the card's 12 px gap.
        VBox v = card();
        v.getChildren().add(label(title, "card-title"));
        v.getChildren().addAll(children);
        return v;
    }

    public static Button primary(String text) {
        Button b = new Button(text);
        b.getStyleClass().add("btn-primary");
        return b;
    }

    public static Button ghost(String text) {
        Button b = new Button(text);
        b.getStyleClass().add("btn-ghost");
        return b;
    }

    public static Button danger(String text) {
        Button b = new Button(text);
        b.getStyleClass().add("btn-danger");
        return b;
    }

    /**
     * Phosphor line icon. {@code path} is either an {@code "ph:<name>"} token
     * (from {@link IconPaths}/{@link IconSet}) or a raw SVG path string.
     */
    public static Region icon(String path, double size, String... cls) {
        SVGPath p = new SVGPath();
        if (path.startsWith("ph:")) {
            // Two tiny corner specks pin the shape bounds to the 256x256 view box so
            // every glyph scales alike; unknown names fall back to the wallet icon.
            String[] d = IconPaths.PATHS.getOrDefault(path.substring(3), IconPaths.PATHS.get("wallet"));
            // d[1] holds the path data. The specks span 0..0.01 and 255.99..256.
            p.setContent("M0 0h.01v.01H0Z M255.99 255.99h.01v.01h-.01Z " + d[1]);
            p.setFillRule(FillRule.NON_ZERO);
        } else {
            p.setContent(path);
            // Raw paths fill even-odd, so inner subpaths cut holes; "ph:" tokens use non-zero.
            p.setFillRule(FillRule.EVEN_ODD);
        }
        Region r = new Region();
        r.setShape(p);
        r.getStyleClass().add("icon");
        r.getStyleClass().addAll(cls);
        // Equal min, pref and max pin the icon to size by size whatever the parent offers.
        r.setMinSize(size, size);
        r.setPrefSize(size, size);
        r.setMaxSize(size, size);
        return r;
    }

    /** Icon-only button with a tooltip. */
    public static Button iconButton(String path, String tip) {
        Button b = new Button();
        b.setGraphic(icon(path, 18));
        b.getStyleClass().add("btn-icon");
        // A null tip leaves the button without a tooltip.
        if (tip != null) b.setTooltip(new Tooltip(tip));
        return b;
    }

    /** Flexible spacer that grows in an HBox or VBox. */
    public static Region spacer() {
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        // Both grow hints are set so the same spacer works in either box.
        VBox.setVgrow(r, Priority.ALWAYS);
        return r;
    }

    public static HBox row(double gap, Node... children) {
        HBox h = new HBox(gap, children);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    /**
     * An overflow-safe single row: a {@link #row} while it fits, automatically
     * re-flowing into a wrapping {@link FlowPane} once it is narrower than
     * {@code breakpoint}.
     */
    public static WrapRow wrapRow(double breakpoint, double gap, Node... children) {
        return new WrapRow(breakpoint, gap, children);
    }

    /**
     * Make a {@link FlowPane} overflow-safe: each of its {@link Region} children is
     * capped at the pane's inner width (keeping its own smaller maximum), and its
     * minimum width is lowered to that width when it would not fit otherwise.
     */
    public static <T extends FlowPane> T fitFlow(T flow) {
        flow.setMinWidth(0);
        Runnable fit = () -> {
            // Inner width excludes insets; before the first layout it is zero and nothing is
            // touched.
            double w = flow.getWidth() - flow.snappedLeftInset() - flow.snappedRightInset();
            if (w <= 0) return;
            for (Node n : flow.getChildren()) {
                if (!(n instanceof Region r)) continue;
                var p = r.getProperties();
                // Remember the original limits once so they can be restored on resize.
                if (!p.containsKey("fit.min")) {
                    p.put("fit.min", r.getMinWidth());
                    p.put("fit.max", r.getMaxWidth());
                }
                // Limits are recorded once per node, so a child added later is captured at its
                // first fit and keeps those values through later caps.
                double min0 = (double) p.get("fit.min");
                // Sentinel maxima such as USE_COMPUTED_SIZE (-1) are not positive, so they are
                // replaced by the inner width.
                double max0 = (double) p.get("fit.max");
                // A flowing child may not exceed the panel width (so it wraps) but
                // keeps its own growth ceiling when its natural max fits inside.
                r.setMaxWidth(max0 > 0 && max0 < w ? max0 : w);
                // Restoring the original minimum first lets a widened pane undo an earlier clamp.
                r.setMinWidth(min0);
                // If even the minimum cannot fit at this width, clamp it to the panel.
                if (r.minWidth(-1) > w) r.setMinWidth(w);
            }
        };
        // Refit on every resize and whenever children change, so newly added children are capped
        // too.
        flow.widthProperty().addListener((o, oldW, newW) -> fit.run());
        flow.getChildren().addListener((javafx.collections.ListChangeListener<Node>) c -> fit.run());
        return flow;
    }

    public static TextField field(String prompt) {
        TextField t = new TextField();
        t.setPromptText(prompt);
        t.getStyleClass().add("input");
        return t;
    }

    /** Text field that only accepts digits, spaces, separators and a leading minus. */
    public static TextField amountField(String prompt) {
        TextField t = field(prompt);
        UnaryOperator<TextFormatter.Change> filter = c ->
                c.getControlNewText().matches("-?[0-9 ,.]*") ? c : null;
        t.setTextFormatter(new TextFormatter<>(filter));
        return t;
    }

    /** Date picker using the localized input pattern; unparsable text yields null. */
    public static DatePicker datePicker(LocalDate value) {
        DatePicker d = new DatePicker(value);
        // The pattern is read once here; the converter keeps this formatter for the picker's
        // lifetime.
        DateTimeFormatter f = DateTimeFormatter.ofPattern(I18n.t("date.input"));
        d.setConverter(new StringConverter<LocalDate>() {
            @Override public String toString(LocalDate v) {
                return v == null ? "" : f.format(v);
            }

            @Override public LocalDate fromString(String s) {
                try {
                    // Blank text and any parse failure both yield null rather than an exception.
                    return (s != null && !s.isBlank()) ? LocalDate.parse(s.trim(), f) : null;
                } catch (Exception e) {
                    return null;
                }
            }
        });
        d.getStyleClass().add("input");
        d.setMaxWidth(Double.MAX_VALUE);
        return d;
    }

    /** Labelled form field; stretches the field to full width except segmented controls. */
    public static VBox formRow(String label, Node field) {
        VBox v = new VBox(6, label(label, "form-label"), field);
        // Segmented caps itself at its preferred width; stretching it here would undo that cap.
        if (field instanceof Region && !(field instanceof Segmented)) {
            ((Region) field).setMaxWidth(Double.MAX_VALUE);
        }
        return v;
    }

    public static Label badge(String text, String... cls) {
        Label l = label(text, "badge");
        l.getStyleClass().addAll(cls);
        return l;
    }

    public static ScrollPane scroll(Node content) {
        ScrollPane sp = new ScrollPane(content);
        // Width is fitted and there is no horizontal bar, so content must shrink to the viewport;
        // the zero minimum widths of WrapRow, Cols and fitFlow allow that.
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.getStyleClass().add("page-scroll");
        return sp;
    }

    public static VBox page(Node... children) {
        VBox v = new VBox(20, children);
        v.getStyleClass().add("page");
        return v;
    }

    public static Cols cols(double gap, Node... children) {
        return new Cols(gap, children);
    }

    /** Overflow-safe row of controls that re-flows before forcing a wider window. */
    public static class WrapRow extends StackPane {
        private final java.util.List<Node> items;
        private final HBox row;
        private final FlowPane flow;
        private Boolean narrow;

        WrapRow(double breakpoint, double gap, Node... children) {
            // List.of keeps the given order and rejects null children.
            this.items = java.util.List.of(children);
            this.row = row(gap, children);
            this.flow = new FlowPane(gap, gap * 0.8);
            this.flow.setAlignment(Pos.CENTER_LEFT);
            this.flow.setMinWidth(0);
            setMinWidth(0);
            setAlignment(Pos.CENTER_LEFT);
            apply(false);
            // A zero width, as before the first layout, counts as wide, so the row is shown first.
            widthProperty().addListener((o, oldW, w) ->
                    apply(w.doubleValue() > 0 && w.doubleValue() < breakpoint));
        }

        private void apply(boolean n) {
            // narrow starts as null so the first call always builds; afterwards only a real switch
            // between wide and narrow rebuilds the children.
            if (narrow != null && narrow == n) return;
            narrow = n;
            java.util.List<Node> kids = new java.util.ArrayList<>();
            // The exact-class test below matches only spacers built as a bare Region; Region
            // subclasses such as controls and panes always stay.
            for (Node c : items) {
                // Plain Region spacers are dropped while wrapped; the flow's gaps
                // already space the items.
                if (n && c.getClass() == Region.class) continue;
                kids.add(c);
            }
            // Both panes are emptied before filling the active one, so each item has a single
            // parent and dropped spacers also leave the row.
            row.getChildren().clear();
            flow.getChildren().clear();
            Pane target = n ? flow : row;
            target.getChildren().setAll(kids);
            getChildren().setAll(n ? flow : row);
        }
    }

    /**
     * Overflow-safe grid of equal columns whose preferred width is the sum of its
     * children's. It folds its children into a single stacked column once it is
     * narrower than {@code breakpoint}, so the window can always be made small.
     */
    public static class Cols extends Pane {
        private final double gap;
        private double breakpoint = 760;

        public Cols(double gap, Node... children) {
            this.gap = gap;
            getChildren().addAll(children);
        }

        /**
         * Returns this for chaining; the default is 760.
         */
        public Cols breakpoint(double b) { this.breakpoint = b; return this; }

        /**
         * Height depends on width, so parents query width first and pass it to computePrefHeight.
         */
        @Override public Orientation getContentBias() { return Orientation.HORIZONTAL; }

        /** Stack when too narrow for usable columns. */
        private boolean stacked(double w) { return w < breakpoint; }

        /**
         * Width is shared equally after the gaps: 800 wide, gap 20 and three columns gives (800 -
         * 40) / 3 ≈ 253.3 each.
         */
        private double colWidth(double w, int n) { return (w - gap * (n - 1)) / n; }

        /**
         * A zero minimum lets the window shrink; below the breakpoint the children stack instead
         * of overflowing.
         */
        @Override protected double computeMinWidth(double h) { return 0; }

        @Override protected double computePrefWidth(double h) {
            double sum = 0;
            for (Node k : getManagedChildren()) sum += k.prefWidth(-1);
            // Sum of preferred widths plus one gap between each pair; no children gives 0.
            return sum + gap * Math.max(0, getManagedChildren().size() - 1);
        }

        @Override protected double computePrefHeight(double width) {
            var kids = getManagedChildren();
            if (kids.isEmpty()) return 0;
            // With no width given, fall back to the current width and then the preferred width, so
            // the stacked-or-columns choice matches what layout will use.
            double w = width > 0 ? width : (getWidth() > 0 ? getWidth() : computePrefWidth(-1));
            if (stacked(w)) {
                double h = 0;
                // Stacked children each get the full width, so their heights add up, plus one gap
                // between neighbours.
                for (Node k : kids) h += k.prefHeight(w);
                return h + gap * (kids.size() - 1);
            }
            double cw = colWidth(w, kids.size());
            double h = 0;
            // Side by side, the tallest child at column width sets the height; layoutChildren then
            // gives every column that full height.
            for (Node k : kids) h = Math.max(h, k.prefHeight(cw));
            return h;
        }

        @Override protected double computeMinHeight(double width) {
            // Minimum height equals preferred height so a parent cannot squeeze the columns or the
            // stack vertically and clip them.
            return computePrefHeight(width);
        }

        @Override protected void layoutChildren() {
            var kids = getManagedChildren();
            double w = getWidth();
            // Uses the same rule as computePrefHeight, so the reported height and the actual
            // arrangement agree.
            if (stacked(w)) {
                double y = 0;
                for (Node k : kids) {
                    double h = k.prefHeight(w);
                    k.resizeRelocate(0, y, w, h);
                    y += h + gap;
                }
                return;
            }
            double cw = colWidth(w, kids.size()), h = getHeight(), x = 0;
            for (Node k : kids) {
                k.resizeRelocate(x, 0, cw, h);
                x += cw + gap;
            }
        }
    }

    /** Segmented control (mutually exclusive toggle buttons). */
    public static class Segmented extends HBox {
        private final ToggleGroup group = new ToggleGroup();
        private final ObjectProperty<String> value = new SimpleObjectProperty<>();
        private final Map<String, ToggleButton> buttons = new LinkedHashMap<>();

        public Segmented(String... options) { this(options, options); }

        /**
         * values and labels are parallel; labels needs at least values.length entries. A duplicate
         * value keeps only its last button in the map, so select reaches that one.
         */
        public Segmented(String[] values, String[] labels) {
            getStyleClass().add("segmented");
            setAlignment(Pos.CENTER_LEFT);
            // Cap the width at the preferred size so a stretching parent cannot widen it.
            setMaxWidth(Region.USE_PREF_SIZE);
            for (int i = 0; i < values.length; i++) {
                ToggleButton b = new ToggleButton(labels[i]);
                b.setUserData(values[i]);
                b.setToggleGroup(group);
                b.getStyleClass().add("seg");
                b.setFocusTraversable(false);
                buttons.put(values[i], b);
                getChildren().add(b);
            }
            // Deselecting the current segment is not allowed: re-select it.
            group.selectedToggleProperty().addListener((o, old, nw) -> {
                // A click on the selected segment clears the group; re-selecting the old toggle
                // leaves value unchanged.
                if (nw == null) { if (old != null) old.setSelected(true); return; }
                value.set((String) nw.getUserData());
            });
            // Runs after the listener is attached so value starts at the first option; with no
            // options it stays null.
            if (values.length > 0) select(values[0]);
        }

        public void select(String v) {
            ToggleButton b = buttons.get(v);
            if (b != null) b.setSelected(true);
        }

        public String get() { return value.get(); }

        public ObjectProperty<String> valueProperty() { return value; }
    }

    /** Single-select chip toggles (used for the category cloud). */
    public static class ChipGroup extends FlowPane {
        private final ToggleGroup group = new ToggleGroup();
        private final ObjectProperty<String> value = new SimpleObjectProperty<>();

        public ChipGroup() {
            super(8, 8);
            // Wrap chip rows within a bounded width so the cloud never reports a huge
            // preferred width.
            setPrefWrapLength(520);
            getStyleClass().add("chip-group");
            // Unlike Segmented, chips can be deselected; value then becomes null.
            group.selectedToggleProperty().addListener((o, old, nw) ->
                    value.set(nw == null ? null : (String) nw.getUserData()));
        }

        public ChipGroup(Collection<String> values, java.util.function.Function<String, String> labeler) {
            this();
            setItems(values, labeler);
        }

        public void setItems(Collection<String> values, java.util.function.Function<String, String> labeler) {
            setItems(values, labeler, null);
        }

        /**
         * Rebuild the cloud, keeping the current selection if it is still present.
         * {@code graphic} optionally renders a per-value node placed before the label.
         */
        public void setItems(Collection<String> values, java.util.function.Function<String, String> labeler,
                             java.util.function.Function<String, Node> graphic) {
            // Captured before the rebuild, since clearing the toggles may clear the selection.
            String keep = value.get();
            getChildren().clear();
            group.getToggles().clear();
            for (String v : values) {
                ToggleButton b = new ToggleButton(labeler == null ? v : labeler.apply(v));
                b.setUserData(v);
                if (graphic != null) {
                    Node g = graphic.apply(v);
                    if (g != null) { b.setGraphic(g); b.setGraphicTextGap(7); }
                }
                b.setToggleGroup(group);
                b.getStyleClass().add("chip");
                b.setFocusTraversable(false);
                getChildren().add(b);
            }
            // Reset, then restore only if the kept value is among the new items; otherwise nothing
            // stays selected.
            value.set(null);
            if (keep != null) select(keep);
        }

        public void select(String v) {
            for (Toggle t : group.getToggles()) {
                // With duplicate values the first matching chip wins; an unknown value changes
                // nothing.
                if (Objects.equals(t.getUserData(), v)) { t.setSelected(true); return; }
            }
        }

        public String get() { return value.get(); }
        public ObjectProperty<String> valueProperty() { return value; }
    }

    /** Multi-select day-of-month picker: a 31-tile grid of toggle chips. */
    public static class DayPicker extends TilePane {
        /**
         * A sorted set, so getDays returns days in ascending order, as a fresh copy.
         */
        private final Set<Integer> selected = new java.util.TreeSet<>();
        private final java.util.List<ToggleButton> days = new java.util.ArrayList<>();

        public DayPicker() {
            super(6, 6);
            setPrefColumns(11); // 11 + 11 + 9 → neat 31-day rows
            getStyleClass().add("day-picker");
            for (int d = 1; d <= 31; d++) {
                ToggleButton b = new ToggleButton(String.valueOf(d));
                b.getStyleClass().add("day-chip");
                b.setFocusTraversable(false);
                final int day = d;
                b.selectedProperty().addListener((o, was, on) -> {
                    if (on) selected.add(day); else selected.remove(day);
                });
                if (d == 31) b.setTooltip(new Tooltip(I18n.t("src.day31")));
                days.add(b);
                getChildren().add(b);
            }
        }

        public void setDays(Collection<Integer> ds) {
            // Null clears every day and numbers outside 1..31 are ignored; each change reaches
            // selected through the chip listeners.
            for (int i = 0; i < 31; i++) days.get(i).setSelected(ds != null && ds.contains(i + 1));
        }

        public java.util.List<Integer> getDays() { return new java.util.ArrayList<>(selected); }
    }

    /**
     * A switch: a rounded track with a sliding knob; the track gets the {@code :on}
     * pseudo-class while selected. Click anywhere on the row to flip it.
     */
    public static class Switch extends HBox {
        private final javafx.beans.property.BooleanProperty selected = new javafx.beans.property.SimpleBooleanProperty();
        private final Label hint;

        public Switch(String title, String hintText, boolean on) {
            super(12);
            getStyleClass().add("switch-row");
            setAlignment(Pos.CENTER_LEFT);

            StackPane track = new StackPane();
            track.getStyleClass().add("switch-track");
            Region knob = new Region();
            knob.getStyleClass().add("switch-knob");
            track.getChildren().add(knob);
            track.setMinSize(42, 24);
            track.setMaxSize(42, 24);
            knob.setMinSize(18, 18);
            knob.setMaxSize(18, 18);
            StackPane.setAlignment(knob, Pos.CENTER_LEFT);

            hint = label(hintText == null ? "" : hintText, "muted-small");
            hint.setWrapText(true);
            // A null or empty hint is unmanaged and hidden so it takes no space under the title.
            hint.setManaged(hintText != null && !hintText.isEmpty());
            hint.setVisible(hint.isManaged());
            VBox text = new VBox(2, label(title, "switch-title"), hint);
            HBox.setHgrow(text, Priority.ALWAYS);

            getChildren().addAll(text, track);

            selected.addListener((o, wasOn, nw) -> {
                // Off rests the 18 px knob 2 px from the left; on moves it to 20, so it ends at 38
                // within the 42 px track.
                knob.setTranslateX(nw ? 20 : 2);
                track.pseudoClassStateChanged(javafx.css.PseudoClass.getPseudoClass("on"), nw);
            });
            // Apply the initial state explicitly, since the listener only fires on change.
            knob.setTranslateX(2);
            selected.set(on);
            // selected defaults to false, so set(false) fires no listener; this repeats the
            // listener's work for either value.
            knob.setTranslateX(on ? 20 : 2);
            track.pseudoClassStateChanged(javafx.css.PseudoClass.getPseudoClass("on"), on);

            setOnMouseClicked(e -> {
                // Clicks on a disabled row do nothing.
                if (!isDisabled()) selected.set(!selected.get());
            });
            setCursor(javafx.scene.Cursor.HAND);
        }

        public boolean isOn() { return selected.get(); }
        public void setOn(boolean v) { selected.set(v); }
        public javafx.beans.property.BooleanProperty selectedProperty() { return selected; }

        /** Swap the contextual explanation text shown beneath the title. */
        public void setHint(String h) {
            hint.setText(h == null ? "" : h);
            hint.setManaged(h != null && !h.isEmpty());
            hint.setVisible(hint.isManaged());
        }
    }

    public static Label empty(String text) {
        Label l = wrapLabel(text, "empty");
        l.setMaxWidth(Double.MAX_VALUE);
        l.setAlignment(Pos.CENTER);
        return l;
    }

    /** Rounded progress bar (value clamped to 0..1). */
    public static StackPane bar(double ratio, String fillClass) {
        StackPane track = new StackPane();
        track.getStyleClass().add("bar-track");
        Region fill = new Region();
        fill.getStyleClass().addAll("bar-fill", fillClass);
        StackPane.setAlignment(fill, Pos.CENTER_LEFT);
        // Clamped, so 1.4 draws a full bar and -0.2 an empty one.
        double r = Math.max(0, Math.min(1, ratio));
        fill.maxWidthProperty().bind(track.widthProperty().multiply(r));
        // Any non-zero ratio shows at least 6 px so tiny values stay visible; exactly zero shows
        // nothing. The ratio is fixed at creation; only the track width is bound.
        fill.setMinWidth(r > 0 ? 6 : 0);
        track.getChildren().add(fill);
        track.setMinHeight(8);
        track.setPrefHeight(8);
        track.setMaxHeight(8);
        return track;
    }

    /** Category avatar: the icon tile for the category's glyph. */
    public static StackPane avatar(String category, boolean income) {
        return avatarWith(IconSet.forCategory(category), category, income);
    }

    /** 40px icon tile for a known icon key; {@code tintKey} and {@code income} are not used. */
    public static StackPane avatarWith(String key, String tintKey, boolean income) {
        return IconSet.tile(key, 40);
    }

    /**
     * The {@link IconSet} tile for {@code key}, sized {@code tile}, with extra style
     * classes {@code cls}. The {@code icon} size is not used.
     */
    public static StackPane iconTile(String key, double tile, double icon, String... cls) {
        StackPane s = IconSet.tile(key, tile);
        s.getStyleClass().addAll(cls);
        return s;
    }

    /** Colourful circular avatar showing a name's initials. */
    public static StackPane personAvatar(String name, double size) {
        String n = name == null ? "?" : name.trim();
        StringBuilder initials = new StringBuilder();
        // First code point of the first two words, upper-cased: "ada lovelace" gives "AL". The
        // length cap counts chars, so a first initial outside the BMP leaves no room for a second.
        for (String part : n.split("\\s+")) {
            if (!part.isEmpty() && initials.length() < 2) {
                initials.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
            }
        }
        // Null or blank names show "?".
        if (initials.length() == 0) initials.append('?');
        String[] palette = {"#FF9F43", "#3DDC97", "#4EA8FF", "#2DD4BF", "#FFC940",
                "#FF6B8A", "#B794FF", "#F472B6", "#818CF8", "#22D3EE"};
        // floorMod keeps the index non-negative for negative hashes; lower-casing gives names that
        // differ only in case the same colour.
        String c = palette[Math.floorMod(n.toLowerCase(java.util.Locale.ROOT).hashCode(), palette.length)];
        javafx.scene.paint.Color col = javafx.scene.paint.Color.web(c);
        Label l = new Label(initials.toString());
        // Font size is 38% of the tile, rounded: size 40 gives 15px.
        l.setStyle(String.format(java.util.Locale.ROOT,
                "-fx-text-fill: %s; -fx-font-weight: bold; -fx-font-size: %.0fpx;", c, size * 0.38));
        StackPane s = new StackPane(l);
        // The background is the same colour at 16% opacity.
        s.setStyle(String.format(java.util.Locale.ROOT,
                "-fx-background-color: rgba(%d,%d,%d,0.16); -fx-background-radius: 999;",
                (int) (col.getRed() * 255), (int) (col.getGreen() * 255), (int) (col.getBlue() * 255)));
        s.getStyleClass().add("person-avatar");
        s.setMinSize(size, size);
        s.setPrefSize(size, size);
        s.setMaxSize(size, size);
        return s;
    }

    public static String cap(String s) {
        if (s == null || s.isEmpty()) return "";
        // Underscores become spaces and only the first character is upper-cased: "due_date" gives
        // "Due date".
        String t = s.replace('_', ' ');
        return Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }

    public static Insets pad(double v) {
        return new Insets(v);
    }
}
