/*
 * Base for actions that work on one FXViewer held in a field; marking one as a local action keeps
 * it enabled regardless of project and SPL state.
 */
package com.evberen.d3.ui.base.components.d3viewer.actions;

import com.evberen.common.javafx.components.fxviewer.FXViewer;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

/**
 * Actions bound to a given EditViewer.
 *
 */
public abstract class ViewerAction extends AbstractD3Action {

	private FXViewer viewer;
	private boolean localAction;

	/**
	 * Creator.
	 *
	 * @param actionId
	 */
	public ViewerAction(String actionId) {
		super(actionId);
	}

	public void configureAsLocalAction() {
		localAction = true;
		updateText();
		updateTooltip();
		setProjectDependentAction(false);
		setSplInvalidAction(false);
		setDisabled(false);
	}

	public boolean isLocalAction() {
		return localAction;
	}

	/**
	 * A local action never reports disabled through this rule; any other defers to the inherited
	 * evaluation.
	 */
	@Override
	protected boolean evaluateDisabled() {
		return !localAction && super.evaluateDisabled();
	}

	public void setViewer(FXViewer d3EditViewer) {
		this.viewer = d3EditViewer;
	}

	public FXViewer getViewer() {
		return viewer;
	}

	/**
	 * No-op by default; the view subclasses override it to restore their initial icon.
	 */
	public void reset() {
		// do nothing
	}

}
