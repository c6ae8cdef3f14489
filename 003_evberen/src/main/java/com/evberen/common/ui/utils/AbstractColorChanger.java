package com.evberen.common.ui.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * A small tool window that edits the looked-up colours of a theme live: each colour named by
 * {@link #getCSSList()} gets a colour picker, and the chosen values are set as inline style on the
 * owner's scene root (e.g. {@code -d3-white-color: #ffffff;}) and saved through
 * {@link #saveConfig(String)} in that same text form. Saved colours are applied again when the
 * window is first shown.
 */
public abstract class AbstractColorChanger {

    private final Stage owner;
    /**
     * Holds only the colours that were loaded or picked, in insertion order, which is the order
     * the style list is written in.
     */
    private final Map<String, Color> colors = new LinkedHashMap<>();
    private Stage window;

    public AbstractColorChanger(Stage owner) {
        this.owner = owner;
    }

    /** The name of the theme the colours belong to. */
    public abstract String getThemeName();

    /** Stores the style list text. */
    public abstract void saveConfig(String styleList);

    /** The stored style list text, or null. */
    public abstract String loadConfig();

    /** Inline style the root always starts with. */
    public abstract String getDefaultRootStyle();

    /** The looked-up colour names that can be edited. */
    public abstract List<String> getCSSList();

    /**
     * Shows the tool window (built on first use).
     */
    public void show() {
        if (window == null) {
            // Read here, not in the constructor: the subclass's config is set after super().
            colors.clear();
            // Saved colours are applied before the window is built, so the theme changes on the
            // first show.
            readStyleList(loadConfig());
            applyStyle();
            window = createWindow();
        }
        window.show();
        window.toFront();
    }

    private Stage createWindow() {
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(4);
        int row = 0;
        for (String name : getCSSList()) {
            // A colour never set shows as white but is written only once it is picked.
            ColorPicker picker = new ColorPicker(colors.getOrDefault(name, Color.WHITE));
            picker.setOnAction(e -> {
                colors.put(name, picker.getValue());
                applyStyle();
                // Every pick saves the whole list at once.
                saveConfig(toStyleList());
            });
            grid.addRow(row++, new Label(name), picker);
        }

        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.setTitle(getThemeName() + " colours");
        stage.setScene(new Scene(grid));
        return stage;
    }

    private void applyStyle() {
        if (owner.getScene() != null && owner.getScene().getRoot() != null) {
            // setStyle replaces the root's whole inline style. The default style is joined without
            // a separator, so it must end with ";" for the first declaration to stay separate.
            owner.getScene().getRoot().setStyle(getDefaultRootStyle() + toStyleList());
        }
    }

    private String toStyleList() {
        StringBuilder style = new StringBuilder();
        for (Map.Entry<String, Color> entry : colors.entrySet()) {
            style.append(entry.getKey()).append(": ").append(toWeb(entry.getValue())).append("; ");
        }
        // The trim drops the trailing blank, giving e.g. "-a: #ffffff; -b: #000000;".
        return style.toString().trim();
    }

    private void readStyleList(String styleList) {
        if (styleList == null) {
            return;
        }
        // Declarations without a name before the colon are skipped. Names outside getCSSList are
        // kept and written back.
        for (String declaration : styleList.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                String name = declaration.substring(0, colon).trim();
                try {
                    colors.put(name, Color.web(declaration.substring(colon + 1).trim()));
                } catch (IllegalArgumentException e) {
                    // an unreadable colour keeps the theme's own value
                }
            }
        }
    }

    private static String toWeb(Color color) {
        // Opacity is dropped. Channels are rounded, e.g. 0.5 × 255 = 127.5 gives 128, written as
        // "80".
        return String.format("#%02x%02x%02x", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255),
                Math.round(color.getBlue() * 255));
    }

}
