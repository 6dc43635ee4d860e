package uz.efunds.ui;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

/** The app mark. The logo PNG is looked up on the classpath at {@code /uz/efunds/brand/logo.png}; the
 *  stage/taskbar icons and the in-app mark are derived from it. When the asset is absent the mark falls
 *  back to the drawn "e". */
public final class Brand {

    public static final String LOGO_RESOURCE = "/uz/efunds/brand/logo.png";

    private Brand() {}

    public static URL logoUrl() {
        return Brand.class.getResource(LOGO_RESOURCE);
    }

    /** The logo at {@code size} px. Loaded from the source PNG at 2x resolution with smooth scaling, then
     *  fitted to {@code size}. Falls back to {@link #mark(double)}. */
    public static Node logo(double size) {
        URL url = logoUrl();
        if (url == null) {
            return mark(size);
        }
        // Decodes at twice the display size and lets the view scale it down, so a 32 px logo is
        // read at 64 px and stays sharp. The aspect ratio is kept, and smooth filtering is used.
        Image img = new Image(url.toExternalForm(), size * 2, size * 2, true, true);
        ImageView view = new ImageView(img);
        view.setFitWidth(size);
        view.setFitHeight(size);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        // The fixed box always takes exactly size by size in layout, even when a non-square logo
        // fills only one dimension.
        StackPane box = new StackPane(view);
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        return box;
    }

    /** The fallback mark: a rounded square with the styled "e". Used when the logo asset is missing. */
    public static StackPane mark(double size) {
        var s = new StackPane(Ui.label("e", "logo-letter"));
        s.getStyleClass().add("logo");
        s.setMinSize(size, size);
        s.setPrefSize(size, size);
        s.setMaxSize(size, size);
        // The corner radius is 30% of the size and the letter is 62% of it, so a 40 px mark gets a
        // 12 px radius and a 24.8 px letter.
        s.setStyle("-fx-background-radius: " + (size * 0.30) + ";");
        ((Label) s.getChildren().get(0)).setStyle("-fx-font-size: " + (size * 0.62) + "px;");
        return s;
    }

    /** Multi-size set for the OS / taskbar window icon, drawn straight from the source PNG. Empty when the
     *  asset is absent. */
    public static List<Image> stageIcons() {
        var out = new ArrayList<Image>();
        URL url = logoUrl();
        if (url == null) {
            return out;
        }
        // One image per common icon size, so the window system can pick the closest match instead
        // of rescaling a single image.
        for (int s : new int[]{16, 24, 32, 48, 64, 128, 256, 512}) {
            out.add(new Image(url.toExternalForm(), s, s, true, true));
        }
        return out;
    }
}
