package uz.efunds;

import java.nio.file.Path;

import javafx.scene.layout.Region;

/**
 * Platform hooks for mobile builds: a private storage directory and a way to install
 * platform-specific adjustments on the root region.
 */
public interface MobileHooks {
    Path privateStorage();

    /**
     * Applies platform-specific adjustments to the given root region.
     */
    void install(Region root);
}
