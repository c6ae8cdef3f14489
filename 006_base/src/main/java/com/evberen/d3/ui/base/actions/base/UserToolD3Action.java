package com.evberen.d3.ui.base.actions.base;

import javafx.scene.Cursor;

/**
 * Basic interface for actions that are tool-like actions (i.e. they get
 * activated and then performed on corresponding target entity, such as a
 * selection or highlight action in the viewer).
 * 
 */
public interface UserToolD3Action extends D3Action
{
	/**
	 * Returns the target entity of the action.
	 * 
	 * @return target entity of this action
	 */
	Object getTargetEntity();

	/**
	 * Returns the allowed target types for the action.
	 * 
	 * @return target types for this action
	 */
	Class[] getTargetType();

	/**
	 * Returns the cursor which must be activated when the tool action is
	 * activated.
	 * 
	 * @return corresponding cursor or null if no cursor is allowed to be
	 *         changed
	 */
	Cursor getActionCursor();

	/**
	 * Tests whether the tool action is activated.
	 * 
	 * @return true if the action is currently active, false otherwise
	 * @see AbstractUserToolAction#activatedProperty
	 */
	boolean isActivated();

	/**
	 * Determines whether the specified target is valid for performing the
	 * action.
	 * 
	 * @param target
	 *            the target to be tested
	 * @return true if the target is a valid target, false otherwise
	 */
	boolean isValidTarget(Object target);

	/**
	 * Determines if the specified target can be currently highlighted in the
	 * Model Viewer.
	 * 
	 * @param target
	 *            the target to be tested
	 * @return true if the target can be highlighted, false otherwise
	 */
	boolean isHighlightEnabled(Object target);

	/**
	 * Selects a new target for the action.
	 */
	void performSelection();
}
