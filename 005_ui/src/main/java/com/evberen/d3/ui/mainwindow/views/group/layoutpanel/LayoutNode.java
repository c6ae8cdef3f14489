package com.evberen.d3.ui.mainwindow.views.group.layoutpanel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * Abstract class for Speaker and Group nodes in the Group Panel.
 *
 */
public abstract class LayoutNode extends StackPane {
	
	// selection state for the solid border
	private BooleanProperty isSelected = new SimpleBooleanProperty();

	/**
	 * Border, hover and translucent panes stack above the content and are mouse transparent.
	 */
	protected StackPane border = new StackPane();
	protected StackPane hoverPane = new StackPane();
	
	// translucent overlay pane on top of the node's content
	protected StackPane translucentPane = new StackPane();

	// position bookkeeping; gridX and gridY are carried over to copies
	public double startingX, startingY, ghostX, ghostY, gridX, gridY;
 	
	/**
	 * The selected and added states are styled on both the border and the translucent pane.
	 */
	private static final PseudoClass ADDED_PSEUDO_CLASS = PseudoClass.getPseudoClass("added");
	private static final PseudoClass SELECTED_PSEUDO_CLASS = PseudoClass.getPseudoClass("selected");
	
	public LayoutNode() {
		getStyleClass().add("layoutnode");
		
		hoverPane.getStyleClass().add("hoverpane");
		translucentPane.getStyleClass().add("translucentpane");
		
		// an empty pane at the bottom of the stackpane lets the mouse detect selections
		getChildren().setAll(new Pane(), hoverPane, border, translucentPane);

		// these three panes should not block mouse events
		border.setMouseTransparent(true);
		// Only the bottom empty pane and any content that is not transparent receive clicks.
		hoverPane.setMouseTransparent(true);
		translucentPane.setMouseTransparent(true);
	}
	
	// creates a copy of this node; subclasses must return the same type and amount of members
	public abstract LayoutNode copy();
	
	/**
	 * Footprint of the node in the grid layout, given by each subclass.
	 */
	public abstract int getFormatHeight();
	public abstract int getFormatWidth();
		
	public void setSelectedBorder() {
		// track the selected status alongside the pseudoclass
		isSelected.set(true);
		
		border.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, true);
		translucentPane.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, true);
	}
	
	public void clearSelectedBorder() {
		// track the selected status alongside the pseudoclass
		isSelected.set(false);
		
		border.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, false);
		translucentPane.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, false);
	}
	
	public void setAddedBorder() {
		border.pseudoClassStateChanged(ADDED_PSEUDO_CLASS, true);
		translucentPane.pseudoClassStateChanged(ADDED_PSEUDO_CLASS, true);
	}
	
	public void clearAddedBorder() {
		border.pseudoClassStateChanged(ADDED_PSEUDO_CLASS, false);
		translucentPane.pseudoClassStateChanged(ADDED_PSEUDO_CLASS, false);
	}
	
	private static final PseudoClass GROUPADD_PSEUDO_CLASS = PseudoClass.getPseudoClass("groupadd");

	public void setGroupAddSelectedBorder() {
		border.pseudoClassStateChanged(GROUPADD_PSEUDO_CLASS, true);
		// The translucent pane uses its own "translucentgroupadd" pseudo-class, separate from the
		// border's "groupadd".
		translucentPane.pseudoClassStateChanged(PseudoClass.getPseudoClass("translucentgroupadd"), true);
	}

	public void clearGroupAddSelectedBorder() {
		border.pseudoClassStateChanged(GROUPADD_PSEUDO_CLASS, false);
		translucentPane.pseudoClassStateChanged(PseudoClass.getPseudoClass("translucentgroupadd"), false);
	}
	
	/**
	 * Copies the layout position and the grid coordinates; startingX, startingY, ghostX, ghostY
	 * and the selection state are not carried over.
	 */
	public LayoutNode copyNode() {
		LayoutNode newNode = copy();
		newNode.setLayoutX(getLayoutX());
		newNode.setLayoutY(getLayoutY());
		newNode.gridX = gridX;
		newNode.gridY = gridY;
		return newNode;
	}

	// used during connection drawing, to allow the connector line to be draggable
	public abstract void disableInnerControls();
	public abstract void enableInnerControls();
}
