/*
 * Adds to the base dialog a resource bundle, loaded once in the constructor from the given base
 * name, which subclasses read through getBundle; the two-argument constructor passes no
 * stylesheet.
 */
package com.evberen.common.ui.dialogs;

import java.util.ResourceBundle;

import javafx.stage.Stage;

public abstract class AbstractBundleDialog<T> extends AbstractDialog<T> {

    private ResourceBundle bundle;

    public AbstractBundleDialog(Stage stage, String bundlePath, String stylesheet) {
        super(stage, stylesheet);

        bundle = ResourceBundle.getBundle(bundlePath);
    }

    public AbstractBundleDialog(Stage stage, String bundlePath) {
        this(stage, bundlePath, null);
    }

    protected ResourceBundle getBundle() {
        return bundle;
    }

}
