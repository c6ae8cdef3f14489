package com.evberen.d3.ui.base.actions.base;

/**
 * Basic interface for all components which are intended for performing actions.
 * 
 */
public interface D3Action
{
	/**
	 * Returns the id of the action.
	 * 
	 * @return the action id (used for shortcuts and for uniquely identifying
	 *         an action, more important for system actions)
	 */
	String getActionId();

	/**
	 * Returns the disable state of this action.
	 * 
	 * @return disable state of this action
	 * @see AbstractD3Action#setDisabled
	 * @see AbstractD3Action#refreshDisabled
	 * @see AbstractD3Action#evaluateDisabled
	 */
	boolean isDisabled();

	/**
	 * Configures a new action instance.
	 */
	void configure();

	/**
	 * Executes the action.
	 */
	void performAction();
}
