package uz.efunds;

import java.net.URL;

/** Desktop-only OS integration, reached by reflection and silently skipped elsewhere. */
public final class DesktopIntegration {

    private DesktopIntegration() {}

    /** Dock / taskbar icon, best-effort, decoded via ImageIO. Class names are
     *  assembled at runtime and reached by reflection. */
    public static void setTaskbarIcon(URL image) {
        // Skipped on mobile and in native images.
        if (image == null || Config.isMobile() || Config.isNativeImage()) return;
        try {
            Class<?> taskbarC = Class.forName(awt("Taskbar"));
            // Each capability is checked before use; if any is missing, the method returns
            // quietly.
            if (!(Boolean) taskbarC.getMethod("isTaskbarSupported").invoke(null)) return;
            Object taskbar = taskbarC.getMethod("getTaskbar").invoke(null);
            Class<?> featureC = Class.forName(awt("Taskbar$Feature"));
            Object iconFeature = featureC.getField("ICON_IMAGE").get(null);
            if (!(Boolean) taskbarC.getMethod("isSupported", featureC).invoke(taskbar, iconFeature)) return;
            Object img = Class.forName(String.join(".", "javax", "imageio", "ImageIO"))
                    .getMethod("read", URL.class).invoke(null, image);
            // ImageIO.read returns null when no reader handles the image; the icon is then left
            // unchanged.
            if (img == null) return;
            taskbarC.getMethod("setIconImage", Class.forName(awt("Image"))).invoke(taskbar, img);
        } catch (Throwable ignored) {
            // best-effort: no java.awt / missing ImageIO reader / unsupported platform
        }
    }

    private static String awt(String simpleName) {
        // "Taskbar" becomes "java.awt.Taskbar".
        return String.join(".", "java", "awt", simpleName);
    }
}
