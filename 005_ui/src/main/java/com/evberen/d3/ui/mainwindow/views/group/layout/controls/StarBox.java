/*
 * A star toggle whose clicks flip a selected flag; the only child is swapped between a wire star
 * and a solid star to match, and the box fades while disabled.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout.controls;

import com.evberen.d3.ui.mainwindow.views.group.layout.Utils;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class StarBox extends StackPane {
	
	private BooleanProperty selectedProperty = new SimpleBooleanProperty();
	
	public StarBox() {
		Region svgWire = Utils.createSVG("wire-star","svg-star");
		svgWire.setStyle("-fx-min-height : 1.1em; -fx-min-width : 1.1em; -fx-max-width : 1.1em;  -fx-max-height : 1.1em");
		
		Region svgSolid = Utils.createSVG("solid-star");
		svgSolid.setStyle("-fx-min-height : 1.1em; -fx-min-width : 1.1em; -fx-max-width : 1.1em;  -fx-max-height : 1.1em");

		setOnMouseClicked(e -> {
			// Consuming the click keeps it from reaching handlers on ancestor nodes.
			selectedProperty().setValue(!selectedProperty().getValue());
			e.consume();
		});

		// setAll replaces the single child rather than stacking both stars.
		selectedProperty().addListener((InvalidationListener) e -> {
			if (selectedProperty().get()) {
				super.getChildren().setAll(svgSolid);
			} else {
				super.getChildren().setAll(svgWire);
			}
		});
		
		// Starts as the wire star because the flag defaults to false and the listener fires only
		// on change.
		super.getChildren().setAll(svgWire);
		
		// disabledProperty also turns true when an ancestor is disabled, so the star dims to 0.4
		// then too.
		disabledProperty().addListener((InvalidationListener)e -> {
			if (isDisabled()) {
				setOpacity(0.4);
			} else {
				setOpacity(1.0);
			}
		});
	}
	
	public BooleanProperty selectedProperty() {
		return selectedProperty;
	}

}
