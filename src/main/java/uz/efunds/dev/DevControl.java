/*
 * Lets a test script drive the running UI through files in a directory. A daemon thread checks for
 * a command file every 250 ms, reads and deletes it, and passes its lines to the FX thread. There
 * they run one at a time, each followed by a settle pause before the next. The actions search the
 * visible scene graphs of all windows, main window first. Results are appended to a log file, and
 * snapshots and renders go to PNGs through a small built-in encoder.
 */
package uz.efunds.dev;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Deque;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Test-only remote control (active only with env EFUNDS_DEV_DIR):
 * commands are read from the file cmd in that dir and executed one by one
 * on the FX thread.
 *
 * Commands (one per line in cmd):
 *   screen <verify|reset> [email]  - show the email-verify or password-reset screen
 *   nav <screen-key>               - open a screen via the shell's openDevScreen
 *   click <text>                   - fire/click the visible labeled node with that text
 *   fill <prompt-substr>[@n]=<value> - set the text of the n-th matching text field
 *   size <w> <h>                   - resize the main stage
 *   scroll <v>                     - set the vertical scroll of the current screen
 *   code <code>                    - enter a code on the current code screen
 *   wait <ms>                      - extra settle time
 *   shot <name>                    - snapshot the windows to <name>.png / <name>-windowN.png
 *   dump                           - write visible labeled texts to out.txt
 *   close                          - close the open sheet
 *   svg <in> <size> <out>          - render an SVG file to a PNG
 *   preview <out> <label=png>...   - render PNGs side by side
 *   logo <size> <out>              - export the brand mark to a PNG
 *
 * Results/logs: out.txt in the same dir. Screenshots: <name>.png in the same dir.
 */
public final class DevControl {

    /**
     * Holds the cmd file, out.txt and shot images; paths given to svg, preview and logo are
     * resolved against the process working directory, not against this one.
     */
    private final Path dir;
    /**
     * Pending trimmed, non-blank command lines. It is only touched on the FX thread, since the
     * poller adds through Platform.runLater, so it needs no locking.
     */
    private final Deque<String> queue = new ArrayDeque<>();
    /**
     * True from when next() takes a command until its pause ends. A batch that arrives meanwhile
     * is only queued and does not start a second command early.
     */
    private boolean busy;

    private DevControl(Path dir) {
        this.dir = dir;
    }

    /** Installs the dev control when EFUNDS_DEV_DIR is set; a no-op otherwise. */
    public static void startIfEnabled() {
        String d = System.getenv("EFUNDS_DEV_DIR");
        // An unset or blank variable starts no thread and creates no directory.
        if (d == null || d.isBlank()) return;
        var dc = new DevControl(Path.of(d));
        // A failure here is ignored; the poll loop then simply keeps finding no command file.
        try { Files.createDirectories(dc.dir); } catch (IOException ignored) {}
        var t = new Thread(dc::poll, "efunds-dev");
        // Daemon, so this endless loop does not keep the JVM alive once the app exits.
        t.setDaemon(true);
        t.start();
        System.err.println("[dev] control enabled at " + d);
    }

    // ---- command pump -------------------------------------------------------
    private void poll() {
        var cmd = dir.resolve("cmd");
        while (true) {
            try {
                if (Files.exists(cmd)) {
                    var lines = Files.readAllLines(cmd, StandardCharsets.UTF_8);
                    // If the delete throws, the lines are not queued and the file is read again on
                    // the next pass.
                    Files.delete(cmd);
                    Platform.runLater(() -> {
                        // Blank lines are dropped here. next() starts work only if nothing is
                        // running; otherwise the running command's pause picks up these lines.
                        for (var l : lines) if (!l.isBlank()) queue.add(l.trim());
                        next();
                    });
                }
                Thread.sleep(250);
            } catch (Exception e) {
                // Any read or delete error backs off for 500 ms. Only an interrupt during this
                // back-off ends the thread.
                try { Thread.sleep(500); } catch (InterruptedException ie) { return; }
            }
        }
    }

    private void next() {
        if (busy || queue.isEmpty()) return;
        busy = true;
        String line = queue.poll();
        // Default settle time after a command; most cases below replace it with their own value.
        long wait = 350;
        try {
            // Splits only at the first space, so for "fill Name=a b" the argument keeps its inner
            // space.
            String[] p = line.split(" ", 2);
            String arg = p.length > 1 ? p[1] : "";
            switch (p[0]) {
                case "nav" -> { uz.efunds.App.get().shell().openDevScreen(arg); wait = 700; }
                case "click" -> out(line + " -> " + click(arg));
                // Splits at the first '=' only, so "fill Code@2=a=b" gives prompt "Code@2" and
                // value "a=b"; with no '=' the value is empty.
                case "fill"  -> { String[] kv = arg.split("=", 2); out(line + " -> "
                        + fill(kv[0], kv.length > 1 ? kv[1] : "")); }
                // Needs two numbers separated by single spaces; a missing height throws and is
                // logged as an ERROR line.
                case "size" -> { String[] wh = arg.split(" "); var s = uz.efunds.App.stage();
                    s.setWidth(Double.parseDouble(wh[0])); s.setHeight(Double.parseDouble(wh[1])); wait = 600; }
                case "shot" -> shot(arg);
                // Does nothing but set the pause that follows it.
                case "wait" -> wait = Long.parseLong(arg.trim());
                case "close" -> { uz.efunds.App.closeSheet(); wait = 400; }
                case "dump" -> out(dumpTexts());
                // Any other subcommand shows nothing but still waits 700 ms.
                case "screen" -> { String[] a = arg.trim().split("\\s+");
                    if (a[0].equals("verify"))
                        uz.efunds.App.get().showScreen(new uz.efunds.ui.VerifyEmailView(a.length > 1 ? a[1] : "you@example.com", true));
                    else if (a[0].equals("reset")) {
                        var v = new uz.efunds.ui.AuthView();
                        uz.efunds.App.get().showScreen(v);
                        v.devShowReset(a.length > 1 ? a[1] : "you@example.com");
                    }
                    wait = 700; }
                // Uses the first node with the scroll-pane style class. CSS and layout run before
                // setting vvalue so the value applies to laid-out content; with the default range,
                // 0 is top and 1 is bottom.
                case "scroll" -> { var sp = (javafx.scene.control.ScrollPane) uz.efunds.App.get().currentScreen().lookup(".scroll-pane");
                    if (sp != null) { sp.applyCss(); sp.layout(); sp.setVvalue(Double.parseDouble(arg.trim())); } wait = 400; }
                case "code" -> { var top = uz.efunds.App.get().currentScreen();
                    if (top instanceof uz.efunds.ui.VerifyEmailView v) v.devEnterCode(arg.trim());
                    else if (top instanceof uz.efunds.ui.AuthView a) a.devEnterCode(arg.trim());
                    else out("code: no code screen");
                    wait = 600; }
                // These arguments are split on single spaces, so their paths cannot contain
                // spaces, except the output path of logo, which takes the rest of the line.
                case "svg" -> { String[] a = arg.split(" "); out(line + " -> " + renderSvg(Path.of(a[0]), Double.parseDouble(a[1]), Path.of(a[2]))); }
                case "logo" -> { String[] a = arg.split(" ", 2); out(line + " -> " + exportMark(Double.parseDouble(a[0]), Path.of(a[1]))); }
                case "preview" -> { String[] a = arg.split(" "); out(line + " -> " + preview(Path.of(a[0]), java.util.Arrays.copyOfRange(a,1,a.length))); }
                default -> out("unknown: " + line);
            }
        } catch (Exception e) {
            // A failed command is only logged; the pause below is still scheduled, so the rest of
            // the queue keeps running.
            out("ERROR " + line + ": " + e);
        }
        // Chaining each command to the end of this pause makes the queue strictly sequential and
        // gives the UI time to settle.
        var pt = new javafx.animation.PauseTransition(Duration.millis(wait));
        pt.setOnFinished(e -> { busy = false; next(); });
        pt.play();
    }

    private void out(String s) {
        // Appends one line per call and creates the file if needed; write errors are dropped.
        try { Files.writeString(dir.resolve("out.txt"), s + "\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
        catch (IOException ignored) {}
    }

    private static java.util.List<javafx.stage.Window> windows() {
        var ws = new java.util.ArrayList<>(javafx.stage.Window.getWindows());
        // Boolean.compare puts false first, so the main stage sorts to the front; List.sort is
        // stable, so the other windows keep their order.
        ws.sort((a, b) -> Boolean.compare(a != uz.efunds.App.stage(), b != uz.efunds.App.stage()));
        return ws; // main window first, then the other windows
    }

    // ---- actions ------------------------------------------------------------
    private String click(String text) {
        // Windows are tried in order. Buttons with the text are preferred over other labeled
        // nodes. A button is fired; otherwise the node's own click handler is called; otherwise
        // the nearest ancestor with a handler gets a synthetic primary single click. A match that
        // nothing handles moves the search on to the next window.
        for (var w : windows()) {
            if (!w.isShowing() || w.getScene() == null) continue;
            Node n = findLabeled(w.getScene().getRoot(), text, true);
            if (n == null) n = findLabeled(w.getScene().getRoot(), text, false);
            if (n instanceof javafx.scene.control.ButtonBase b) { b.fire(); return "fired"; }
            if (n != null && n.getOnMouseClicked() != null) { n.getOnMouseClicked().handle(null); return "clicked"; }
            if (n != null) {
                Node p = n;
                while (p != null && p.getOnMouseClicked() == null) p = p.getParent();
                if (p != null) { p.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED,
                        0, 0, 0, 0, javafx.scene.input.MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, false, null)); return "clicked parent"; }
            }
        }
        // Returned when no showing window produced an action.
        return "NOT FOUND";
    }

    /**
     * Depth-first search that visits children last-to-first before the node itself, so the deepest
     * and last-drawn match wins. Hidden nodes and their whole subtrees are skipped.
     */
    private Node findLabeled(Node n, String text, boolean buttonsOnly) {
        if (!n.isVisible()) return null;
        if (n instanceof javafx.scene.Parent pp)
            for (var i = pp.getChildrenUnmodifiable().size() - 1; i >= 0; i--) {
                var r = findLabeled(pp.getChildrenUnmodifiable().get(i), text, buttonsOnly);
                if (r != null) return r;
            }
        // The text must be exactly equal and is case-sensitive.
        if (n instanceof javafx.scene.control.Labeled l && text.equals(l.getText())
                && (!buttonsOnly || l instanceof javafx.scene.control.ButtonBase)) return n;
        return null;
    }

    private String fill(String prompt, String value) {
        int nth = 1;
        // The part after the last '@' is a 1-based index only when it is all digits and the '@' is
        // not the first character. "Amount@2" gives field 2 of "Amount", while "name@mail" stays
        // one prompt.
        int at = prompt.lastIndexOf('@');
        if (at > 0 && prompt.substring(at + 1).matches("\\d+")) {
            nth = Integer.parseInt(prompt.substring(at + 1));
            prompt = prompt.substring(0, at);
        }
        // Matches are counted per window, not across windows; the first window with at least nth
        // matches is used.
        for (var w : windows()) {
            if (!w.isShowing() || w.getScene() == null) continue;
            var all = new java.util.ArrayList<javafx.scene.control.TextInputControl>();
            collectFields(w.getScene().getRoot(), prompt, all);
            if (all.size() >= nth) {
                all.get(nth - 1).requestFocus();
                all.get(nth - 1).setText(value); return "ok";
            }
        }
        return "NOT FOUND";
    }

    private void collectFields(Node n, String prompt, java.util.List<javafx.scene.control.TextInputControl> out) {
        if (!n.isVisible()) return;
        if (n instanceof javafx.scene.Parent pp)
            for (var i = pp.getChildrenUnmodifiable().size() - 1; i >= 0; i--)
                collectFields(pp.getChildrenUnmodifiable().get(i), prompt, out);
        if (n instanceof javafx.scene.control.TextInputControl t) {
            String p = t.getPromptText();
            // Substring match on the prompt text; fields without a prompt never match.
            if (p != null && p.contains(prompt)) out.add(t);
        }
    }

    private javafx.scene.control.TextInputControl findField(Node n, String prompt) {
        if (!n.isVisible()) return null;
        if (n instanceof javafx.scene.Parent pp)
            for (var i = pp.getChildrenUnmodifiable().size() - 1; i >= 0; i--) {
                var r = findField(pp.getChildrenUnmodifiable().get(i), prompt);
                if (r != null) return r;
            }
        if (n instanceof javafx.scene.control.TextInputControl t) {
            String p = t.getPromptText();
            if (p != null && p.contains(prompt)) return t;
        }
        return null;
    }

    /**
     * Dumps all showing windows, main window first, into one string that out() writes as a single
     * line.
     */
    private String dumpTexts() {
        var sb = new StringBuilder();
        for (var w : windows()) {
            if (w.isShowing() && w.getScene() != null) collect(w.getScene().getRoot(), sb);
        }
        return sb.toString();
    }

    /**
     * Unlike the searches, this walks forward in pre-order. Newlines are flattened so each dump
     * stays on one log line, and blank texts are skipped.
     */
    private void collect(Node n, StringBuilder sb) {
        if (!n.isVisible()) return;
        if (n instanceof javafx.scene.control.Labeled l && l.getText() != null && !l.getText().isBlank())
            sb.append(l.getText().replace('\n', ' ')).append(" | ");
        if (n instanceof javafx.scene.Parent p)
            for (Node k : p.getChildrenUnmodifiable()) collect(k, sb);
    }

    private void shot(String name) throws IOException {
        // Numbers only non-main windows, counting from 1 in windows() order after the skips below.
        int i = 0;
        for (var w : windows()) {
            if (!w.isShowing() || w.getScene() == null) continue;
            var s = w.getScene();
            boolean picker = s.getRoot().lookup(".currency-popup") != null
                    || s.getRoot().lookup(".payee-menu") != null
                    || s.getRoot().lookup(".payee-name") != null;
            // Scenes whose root class name contains Popup are skipped unless one of these picker
            // style classes is inside them.
            if (s.getRoot().getClass().getName().contains("Popup") && !picker) continue;
            String file = w == uz.efunds.App.stage() ? name + ".png" : name + "-window" + (++i) + ".png";
            var sp = new SnapshotParameters();
            // Scales by 1.5, so a root measuring 800x600 yields a 1200x900 image.
            sp.setTransform(javafx.scene.transform.Transform.scale(1.5, 1.5));
            // Fill for transparent areas; the main stage and the other windows use different
            // colors.
            sp.setFill(w == uz.efunds.App.stage() ? Color.web("#0B0D12") : Color.web("#2A2F3A"));
            var img = s.getRoot().snapshot(sp, null);
            writePng(img, dir.resolve(file));
            out("shot " + file + " " + (int) img.getWidth() + "x" + (int) img.getHeight());
        }
    }

    /** Renders the path elements of an SVG file to a PNG at the given pixel size. */
    private String renderSvg(Path in, double size, Path file) throws IOException {
        String src = Files.readString(in);
        // Only a viewBox that starts at "0 0" with plain numbers is read. Only its width is used,
        // so the drawing is treated as square; without a viewBox w equals size and the scale is 1.
        var vb = java.util.regex.Pattern.compile("viewBox=\"0 0 ([\\d.]+) ([\\d.]+)\"").matcher(src);
        double w = vb.find() ? Double.parseDouble(vb.group(1)) : size;
        // The transparent w×w rectangle makes the group span the full viewBox from the origin,
        // even where paths leave the edges empty.
        var g = new javafx.scene.Group(new javafx.scene.shape.Rectangle(w, w, Color.TRANSPARENT));
        // Only self-closing path elements are drawn; any other element or group transform is
        // ignored.
        var m = java.util.regex.Pattern.compile("<path ([^>]*)/>").matcher(src);
        while (m.find()) {
            String attrs = m.group(1);
            var sp = new javafx.scene.shape.SVGPath();
            sp.setContent(attr(attrs, "d"));
            var fill = attr(attrs, "fill");
            // A path with no fill or fill currentColor is drawn black, one with fill none isn't
            // filled; fill-opacity is applied as node opacity.
            sp.setFill(fill == null || fill.equals("currentColor") ? Color.BLACK : fill.equals("none") ? null : Color.web(fill));
            var op = attr(attrs, "fill-opacity");
            if (op != null) sp.setOpacity(Double.parseDouble(op));
            g.getChildren().add(sp);
        }
        double s = size / w;
        // Scaling each child about the origin maps viewBox units to pixels: a viewBox of "0 0 24
        // 24" rendered at 96 gives s = 4.
        for (Node n : g.getChildren()) n.getTransforms().setAll(new javafx.scene.transform.Scale(s, s, 0, 0));
        // Places g in a transparent size×size scene under a parent group; the Scene reference
        // itself is not kept.
        new Scene(new javafx.scene.Group(g), size, size, Color.TRANSPARENT);
        var sp = new SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);
        // Crops the snapshot to the square from 0 to size, so size 96 gives a 96x96 image.
        sp.setViewport(new javafx.geometry.Rectangle2D(0, 0, size, size));
        var img = g.snapshot(sp, null);
        writePng(img, file);
        return (int) img.getWidth() + "x" + (int) img.getHeight();
    }

    /** Renders several PNGs side by side on the app background color, with the
     *  label text (underscores as spaces) drawn under each. Items: "label=path ..." */
    private String preview(Path out, String[] items) throws IOException {
        // Each item becomes a column with a 320 px image, a row holding 64 and 32 px copies, and
        // the label. Images keep their aspect ratio inside those boxes and are smoothed.
        var row = new javafx.scene.layout.HBox(56);
        row.setStyle("-fx-background-color: #0B0D12; -fx-padding: 56;");
        for (String it : items) {
            // An item without '=' makes kv[1] throw, which is logged as an ERROR line.
            String[] kv = it.split("=", 2);
            String url = Path.of(kv[1]).toUri().toString();
            var big = new javafx.scene.image.ImageView(new javafx.scene.image.Image(url, 320, 320, true, true));
            var s64 = new javafx.scene.image.ImageView(new javafx.scene.image.Image(url, 64, 64, true, true));
            var s32 = new javafx.scene.image.ImageView(new javafx.scene.image.Image(url, 32, 32, true, true));
            var l = new javafx.scene.control.Label(kv[0].replace('_', ' '));
            l.setStyle("-fx-text-fill: #EEF1F6; -fx-font-size: 22px; -fx-font-weight: bold;");
            var small = new javafx.scene.layout.HBox(18, s64, s32);
            small.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            row.getChildren().add(new javafx.scene.layout.VBox(22, big, small, l));
        }
        new Scene(row);
        // The scene lets the inline styles be applied; CSS and layout must run so the row has its
        // size before the snapshot.
        row.applyCss(); row.layout();
        var img = row.snapshot(new SnapshotParameters(), null);
        writePng(img, out);
        return (int) img.getWidth() + "x" + (int) img.getHeight();
    }

    private static String attr(String attrs, String name) {
        // The name must start the string or follow whitespace and be followed by '='. In 'id="x"
        // d="M0"', "d" matches only the second attribute, and "fill" never matches fill-opacity.
        var m = java.util.regex.Pattern.compile("(?:^|\\s)" + name + "=\"([^\"]*)\"").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Exports Brand.mark() at the requested size as a transparent PNG,
     * styled with the main window's stylesheets.
     */
    private String exportMark(double size, Path file) throws IOException {
        var mark = uz.efunds.ui.Brand.mark(size);
        var g = new javafx.scene.Group(mark);
        var sc = new Scene(g, size, size, Color.TRANSPARENT);
        // Needs the main stage to have a scene; its stylesheets are copied so the mark's style
        // classes resolve as they do in the app.
        sc.getStylesheets().addAll(uz.efunds.App.stage().getScene().getStylesheets());
        g.applyCss(); g.layout();
        var sp = new SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);
        // Snapshots the mark rather than the scene, so the image takes the mark's bounds, which
        // need not be size×size.
        var img = mark.snapshot(sp, null);
        writePng(img, file);
        return (int) img.getWidth() + "x" + (int) img.getHeight();
    }

    // ---- minimal RGBA PNG writer (deflate) ----------------------------------
    private static void writePng(WritableImage img, Path file) throws IOException {
        int w = (int) img.getWidth(), h = (int) img.getHeight();
        var pr = img.getPixelReader();
        // Each row is one filter byte plus four bytes per pixel: 2x1 pixels need 9 bytes.
        byte[] raw = new byte[h * (w * 4 + 1)];
        int k = 0;
        for (int y = 0; y < h; y++) {
            // Filter type 0, so rows are stored unfiltered.
            raw[k++] = 0;
            for (int x = 0; x < w; x++) {
                int argb = pr.getArgb(x, y);
                // Reorders the ARGB int into the R, G, B, A byte order that PNG expects; each cast
                // keeps the low 8 bits.
                raw[k++] = (byte) (argb >> 16); raw[k++] = (byte) (argb >> 8);
                raw[k++] = (byte) argb;         raw[k++] = (byte) (argb >>> 24);
            }
        }
        // Deflater's default output has the zlib wrapper that the PNG IDAT chunk requires.
        var def = new java.util.zip.Deflater(6);
        def.setInput(raw); def.finish();
        var z = new java.io.ByteArrayOutputStream();
        // Keeps deflating until the whole compressed stream has been drained into z.
        byte[] buf = new byte[65536];
        while (!def.finished()) z.write(buf, 0, def.deflate(buf));
        // Releases the native zlib resources.
        def.end();
        var png = new java.io.ByteArrayOutputStream();
        var o = new java.io.DataOutputStream(png);
        // The fixed PNG file signature.
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        var ihdr = new java.io.ByteArrayOutputStream();
        var ih = new java.io.DataOutputStream(ihdr);
        // IHDR: width, height, 8 bits per channel, color type 6 (RGBA), then compression, filter
        // and interlace methods all 0.
        ih.writeInt(w); ih.writeInt(h); ih.write(8); ih.write(6); ih.write(0); ih.write(0); ih.write(0);
        chunk(o, "IHDR", ihdr.toByteArray());
        // The whole compressed image goes into a single IDAT chunk.
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        // Builds the whole file in memory, then creates or overwrites the target.
        Files.write(file, png.toByteArray());
    }

    private static void chunk(java.io.DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        // DataOutputStream writes the length big-endian, as PNG requires; the length counts only
        // the data bytes.
        o.writeInt(data.length); o.write(t); o.write(data);
        var crc = new java.util.zip.CRC32();
        // The CRC covers the type and the data but not the length field; the int cast keeps its 32
        // bits.
        crc.update(t); crc.update(data);
        o.writeInt((int) crc.getValue());
    }
}
