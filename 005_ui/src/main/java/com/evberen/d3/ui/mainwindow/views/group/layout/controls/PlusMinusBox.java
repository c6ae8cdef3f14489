/*
 * A fixed 1.5em square toggle whose clicks flip a selected flag; a listener mirrors that flag onto
 * a pseudo class of a translucent pane laid over a plus-minus icon, so the stylesheet can restyle
 * the box when it is selected.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout.controls;

import com.evberen.d3.ui.mainwindow.views.group.layout.Utils;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class PlusMinusBox extends StackPane {
	private BooleanProperty selectedProperty = new SimpleBooleanProperty();
	
	private StackPane frontPane = new StackPane();
	
	/**
	 * Set only on frontPane, never on the box itself, so style rules for it must target the
	 * plus-minus-pane.
	 */
	private static final PseudoClass PB_ACTIVATED_PSEUDO_CLASS = PseudoClass.getPseudoClass("memberadd");
	
	public PlusMinusBox() {
		frontPane.setOpacity(0.25);
		frontPane.getStyleClass().add("plus-minus-pane");			
		
		Region plusMinus = Utils.createSVG("plus-minus");
		plusMinus.setStyle("-fx-max-width : 0.6em;  -fx-max-height : 0.66em");

		setStyle("-fx-min-height : 1.5em; -fx-min-width : 1.5em; -fx-max-height : 1.5em; -fx-max-width : 1.5em; -fx-border-color: black");

		setOnMouseClicked(e -> {
			// Consuming the click keeps it from bubbling up to handlers on ancestor nodes.
			selectedProperty().setValue(!selectedProperty().getValue());
			e.consume();
		});

		selectedProperty().addListener((InvalidationListener) e -> {
			if (selectedProperty().get()) {
				frontPane.pseudoClassStateChanged(PB_ACTIVATED_PSEUDO_CLASS, true);
			} else {
				frontPane.pseudoClassStateChanged(PB_ACTIVATED_PSEUDO_CLASS, false);
			}
		});

		// The listener reacts only to changes, so the initial unselected look is set here
		// explicitly.
		frontPane.pseudoClassStateChanged(PB_ACTIVATED_PSEUDO_CLASS, false);
		
		// Order matters: the icon sits underneath and the 0.25-opacity front pane is drawn on top
		// of it.
		super.getChildren().setAll(plusMinus, frontPane);
	}
	
	public BooleanProperty selectedProperty() {
		return selectedProperty;
	}
}
