package com.evberen.common.ui.dialogs;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

public abstract class AbstractDialog<T> extends Dialog<T> {

    public AbstractDialog(Stage stage) {
        this(stage, null);
    }

    public AbstractDialog(Stage stage, String stylesheet) {

        //Override the createButtonBar method from the DialogPane base class
        DialogPane dialogPane = createDialogPane();
        // The pane is installed before the stylesheet is added, so the stylesheet goes onto the
        // custom pane and not the default one.
        setDialogPane(dialogPane);

        if (stylesheet != null) {
            getDialogPane().getStylesheets().add(stylesheet);
        }

        // A null stage leaves the dialog without an owner.
        initOwner(stage);
    }

    /**
     * The Dialog button order depends on the platform; this overrides it with an empty order
     * so that the buttons are not rearranged per platform.
     *
     * @return the dialog pane with the overridden button bar
     */
    protected DialogPane createDialogPane() {
        DialogPane dialogPane = new DialogPane() {
            @Override
            protected Node createButtonBar() {
                ButtonBar buttonBar = (ButtonBar) super.createButtonBar();
                // An empty order keeps buttons in the order they were added, whatever the
                // platform's convention.
                buttonBar.setButtonOrder("");
                return buttonBar;
            }
        };

        return dialogPane;
    }

}
