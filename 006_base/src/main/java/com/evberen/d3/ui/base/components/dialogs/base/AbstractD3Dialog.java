/*
 * Base type for the application's dialogs, passing the owner stage, resource bundle name and
 * optional style sheet straight to AbstractBundleDialog.
 */
package com.evberen.d3.ui.base.components.dialogs.base;

import com.evberen.common.ui.dialogs.AbstractBundleDialog;

import javafx.stage.Stage;

public abstract class AbstractD3Dialog<T> extends AbstractBundleDialog<T> {

    public AbstractD3Dialog(Stage owner, String bundleName) throws Exception {
        super(owner, bundleName);
    }

    public AbstractD3Dialog(Stage owner, String bundleName, String styleSheet) throws Exception {
        super(owner, bundleName, styleSheet);
    }
}
