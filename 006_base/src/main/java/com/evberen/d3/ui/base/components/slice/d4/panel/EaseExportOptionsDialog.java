package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.speaker.library.EaseShellLibrary;
import com.evberen.d3.ui.base.services.slice.EaseExportOptions;
import com.evberen.d3.ui.base.services.slice.EaseShellMode;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Modal asking for the XGLC-export shell mode. The two options that ship
 * the GLL shell are disabled when the shell is not available, and a
 * warning from {@link EaseExportOptions#shellWarning} is prepended when
 * one is given.
 */
public class EaseExportOptionsDialog extends Dialog<EaseShellMode> {

    public EaseExportOptionsDialog(EaseShellLibrary.ShellInfo shell, EaseShellMode initial) {
        setTitle("Export EASE XGLC");
        setHeaderText("How should the GLL shell go out with the XGLC?");

        ToggleGroup group = new ToggleGroup();
        // Each radio button carries its EaseShellMode as user data, which the result converter
        // returns.
        RadioButton beside = option(group, EaseShellMode.BESIDE, "XGLC and GLL shell in the chosen folder");
        RadioButton zip    = option(group, EaseShellMode.ZIP,    "XGLC and GLL shell in a zip file");
        RadioButton none   = option(group, EaseShellMode.NONE,   "XGLC only");

        // Both modes that ship the GLL shell are disabled when the shell is unavailable; "XGLC
        // only" always remains selectable.
        beside.setDisable(!shell.available());
        zip.setDisable(!shell.available());

        // Preselect the initial mode; fall back to "XGLC only" if no option matched.
        for (RadioButton b : new RadioButton[]{beside, zip, none}) {
            // Identity compare is enough for enum constants. A disabled option is never
            // preselected, even if it equals initial.
            if (b.getUserData() == initial && !b.isDisable()) { b.setSelected(true); }
        }
        // A null initial leaves nothing selected, so "XGLC only" is selected and the OK result is
        // never null.
        if (group.getSelectedToggle() == null) { none.setSelected(true); }

        VBox content = new VBox(8, beside, zip, none);
        EaseExportOptions.shellWarning(shell).ifPresent(warning -> {
            Label label = new Label(warning);
            label.setWrapText(true);
            label.setMaxWidth(420);
            // Index 0 places the warning above the radio buttons.
            content.getChildren().add(0, label);
        });
        content.setPadding(new Insets(10, 10, 4, 10));
        getDialogPane().setContent(content);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Cancel or closing the dialog yields null rather than a mode.
        setResultConverter(bt -> bt == ButtonType.OK
            ? (EaseShellMode) group.getSelectedToggle().getUserData()
            : null);
    }

    private static RadioButton option(ToggleGroup group, EaseShellMode mode, String text) {
        RadioButton b = new RadioButton(text);
        b.setToggleGroup(group);
        b.setUserData(mode);
        return b;
    }
}
