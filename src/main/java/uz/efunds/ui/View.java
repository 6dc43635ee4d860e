package uz.efunds.ui;

import javafx.scene.Node;

/** A screen's root node + a hook so the host can refresh it. */
public interface View {
    /**
     * Root node the host shows for this screen.
     */
    Node root();
    /**
     * Called by the host to reload the screen's data.
     */
    void refresh();
}
