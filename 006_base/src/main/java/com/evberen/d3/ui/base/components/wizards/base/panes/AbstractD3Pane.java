package com.evberen.d3.ui.base.components.wizards.base.panes;

import com.evberen.common.javafx.wizard.Wizard;
import com.evberen.common.javafx.wizard.WizardPane;

import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Base class for all wizard panes in D3
 *
 */
public abstract class AbstractD3Pane extends WizardPane {

	private final ResourceBundle bundle;

	private BooleanProperty pageInvalid;

	/**
	 * Constructor. Takes the resource bundle and the stylesheet path.
	 * 
	 * @param bundle
	 *            resource bundle
	 * @param stylesheet
	 *            stylesheet path
	 */
	public AbstractD3Pane(final ResourceBundle bundle, final String stylesheet) {

		this.bundle = bundle;

		// Starts false, so a pane counts as valid until a subclass marks it otherwise.
		this.pageInvalid = new SimpleBooleanProperty(false);

		// Set the pane stylesheet
		getStylesheets().add(stylesheet);
	}

	public boolean isPageInvalid() {
		return pageInvalid.get();
	}

	protected BooleanProperty pageInvalidProperty() {
		return pageInvalid;
	}

	protected void setPageInvalid(boolean pageInvalid) {
		this.pageInvalid.set(pageInvalid);
	}

	protected ResourceBundle getBundle() {
		return bundle;
	}

	@Override
	public void onEnteringPage(final Wizard wizard) {
		super.onEnteringPage(wizard);
		// Two-way binding, so writes from either the pane or the wizard keep them in step while
		// this page is shown.
		pageInvalid.bindBidirectional(wizard.invalidProperty());
	}

	@Override
	public void onExitingPage(final Wizard wizard) {
		super.onExitingPage(wizard);
		// Removes the bidirectional link set on entering, so the pane no longer follows the
		// wizard once this page is left.
		pageInvalid.unbindBidirectional(wizard.invalidProperty());
	}

}
