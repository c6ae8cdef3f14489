package com.evberen.common.ui.base;

import javafx.scene.Node;

/**
 * A disposable component that contributes a JavaFX node to its parent's tree.
 */
public interface UINode extends Disposable {

    @Override
    void dispose();

    /**
     * The returned node will be added to the parent component's node tree.
     */
    Node toNode();
}
