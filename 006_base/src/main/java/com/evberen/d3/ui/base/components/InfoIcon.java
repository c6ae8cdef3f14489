/*
 * Utility that builds a small circled-i icon label which opens an auto-hiding popup listing the
 * given tips under a bold title when clicked. create draws the icon from two SVG paths scaled down
 * and wires the click to showTips.
 */
package com.evberen.d3.ui.base.components;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.stage.Popup;

public final class InfoIcon {
    private InfoIcon() {
    }

    /**
     * Applied to both axes of the icon group, 16/18 is about 0.89.
     */
    private static final double ICON_SCALE = 16.0 / 18.0;

    public static Label create(String... tips) {
        SVGPath circle = new SVGPath();
        circle.setContent("M12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2z");
        circle.setFill(Color.TRANSPARENT);
        circle.setStroke(Color.web("#666666"));
        circle.setStrokeWidth(1.5);

        SVGPath letterI = new SVGPath();
        letterI.setContent("M12 7.5v0.01M12 11v6");
        letterI.setFill(Color.TRANSPARENT);
        letterI.setStroke(Color.web("#666666"));
        letterI.setStrokeWidth(1.8);
        letterI.setStrokeLineCap(StrokeLineCap.ROUND);

        Group icon = new Group(circle, letterI);
        icon.setScaleX(ICON_SCALE);
        icon.setScaleY(ICON_SCALE);

        Label label = new Label();
        label.setGraphic(icon);
        label.setCursor(Cursor.HAND);
        // Each click calls showTips again, so a new popup is built every time rather than reused.
        label.setOnMouseClicked(e -> showTips(label, tips));
        return label;
    }

    private static void showTips(Label anchor, String... tips) {
        Popup popup = new Popup();
        popup.setAutoHide(true);

        Label title = new Label("Tips");
        title.setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");
        VBox content = new VBox(4, title);
        for (String tip : tips) {
            Label line = new Label("\u2022 " + tip);
            line.setStyle("-fx-font-size: 12px;");
            content.getChildren().add(line);
        }
        content.setPadding(new Insets(8, 12, 8, 12));
        content.setStyle("-fx-background-color: white; -fx-background-radius: 4; -fx-border-color: #cccccc; -fx-border-radius: 4; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 6, 0, 0, 2);");
        popup.getContent().add(content);

        Bounds screenBounds = anchor.localToScreen(anchor.getBoundsInLocal());
        // Places the popup 180 pixels left of the icon's left edge and above its top by the
        // content's preferred height plus a 12-pixel gap; e.g. an icon at screen (500, 300) with
        // content 60 high gives (320, 228).
        popup.show(anchor, screenBounds.getMinX() - 180, screenBounds.getMinY() - content.prefHeight(-1) - 12);
    }
}
