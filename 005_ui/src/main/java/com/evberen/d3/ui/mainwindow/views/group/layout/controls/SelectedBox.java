/*
 * Wraps a single CheckBox in a styled pane and exposes its checked state through selectedProperty.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout.controls;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.StackPane;

public class SelectedBox extends StackPane{

	private BooleanProperty selectedProperty = new SimpleBooleanProperty();

		public SelectedBox() {
			getStyleClass().add("selected-box");

			CheckBox cb = new CheckBox();
			cb.setStyle("-fx-font-size: 0.85em");
			super.getChildren().setAll(cb);
			
			// The two-way binding means setting either the box property or the CheckBox updates
			// the other.
			selectedProperty().bindBidirectional(cb.selectedProperty());
		}
		
		public BooleanProperty selectedProperty() {
			return selectedProperty;
		}
}
