/*
 * A layout node tied to one BaseSpeaker model, adding speaker-box style classes and set/clear
 * method pairs for three pseudo classes: associatedbold on the node itself, and the hover-hint and
 * added-hint ones on the inherited border pane.
 */
package com.evberen.d3.ui.mainwindow.views.group.layoutpanel;

import com.evberen.common.core.components.group.model.BaseSpeaker;

import javafx.css.PseudoClass;

public abstract class BaseSpeakerView extends LayoutNode {
	
	public final BaseSpeaker baseSpeaker;

	public BaseSpeakerView(BaseSpeaker speaker) {
		this.baseSpeaker = speaker;
		
		getStyleClass().add("speaker-box");
		border.getStyleClass().add("speaker-box-border");
	}
	
	// used during connection drawing, to allow the connector line to be draggable
	@Override
	public void disableInnerControls() {
	}

	/**
	 * In the child list LayoutNode builds, index 0 is the empty bottom Pane that catches mouse
	 * events for selection.
	 */
	@Override
	public void enableInnerControls() {
		// re-enable the mouse event
		getChildren().get(0).setMouseTransparent(false);
	}
	

	/**
	 * Unlike the two hint pseudo classes, this one is protected, so subclasses can use it, and it
	 * styles the whole node rather than the border.
	 */
	protected static final PseudoClass ASSOCIATED_BOLD_PSEUDO_CLASS = PseudoClass.getPseudoClass("associatedbold");

	public void setAssociatedBackground() {
		pseudoClassStateChanged(ASSOCIATED_BOLD_PSEUDO_CLASS, true);
	}

	public void clearAssociatedBackground() {
		pseudoClassStateChanged(ASSOCIATED_BOLD_PSEUDO_CLASS, false);
	}
	
	private static final PseudoClass ASSOCIATED_HOVER_HINT_PSEUDO_CLASS = PseudoClass.getPseudoClass("associatedhoverhint");

	/**
	 * The border is mouse transparent, so these hints only change appearance and never block
	 * clicks.
	 */
	public void setAssociatedHoverHintBorder() {
		border.pseudoClassStateChanged(ASSOCIATED_HOVER_HINT_PSEUDO_CLASS, true);
	}

	public void clearAssociatedHoverHintBorder() {
		border.pseudoClassStateChanged(ASSOCIATED_HOVER_HINT_PSEUDO_CLASS, false);
	}
	
	
	private static final PseudoClass ASSOCIATED_ADDED_HINT_PSEUDO_CLASS = PseudoClass.getPseudoClass("associatedaddedhint");

	public void setAssociatedAddedHintBorder() {
		border.pseudoClassStateChanged(ASSOCIATED_ADDED_HINT_PSEUDO_CLASS, true);
	}

	public void clearAssociatedAddedHintBorder() {
		border.pseudoClassStateChanged(ASSOCIATED_ADDED_HINT_PSEUDO_CLASS, false);
	}
}
