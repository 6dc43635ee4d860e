/*
 * Supplies the phone-side hooks through Gluon Attach services: the private storage path, and a
 * listener that pads the root while the keyboard is open. Either hook does nothing when its
 * service is absent.
 */
package uz.efunds.mobile;

import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.scene.layout.Region;

import com.gluonhq.attach.keyboard.KeyboardService;
import com.gluonhq.attach.storage.StorageService;

import uz.efunds.MobileHooks;

/**
 * Phone integration through Gluon Attach, loaded by Config by reflection on a phone only, so a
 * desktop start never touches Attach.
 */
public class GluonMobile implements MobileHooks {

    /** The app's private storage directory, or null when the device offers none. */
    @Override
    public Path privateStorage() {
        return StorageService.create()
                .flatMap(StorageService::getPrivateStorage)
                .map(java.io.File::toPath)
                .orElse(null);
    }

    /** Keeps the root above the on-screen keyboard: its visible height becomes bottom padding. */
    @Override
    public void install(Region root) {
        // The padding replaces all four sides, leaving top, left and right at 0; a hidden keyboard
        // reports 0 and removes the padding.
        KeyboardService.create().ifPresent(k -> k.visibleHeightProperty().addListener(
                (obs, old, h) -> root.setPadding(new Insets(0, 0, h.doubleValue(), 0))));
    }
}
