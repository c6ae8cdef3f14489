package com.evberen.common.javafx.wizard;

import java.lang.reflect.Method;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;

/**
 * The ControlsFX wizard, with access to its dialog, a finish button text of its own and a way to
 * finish from code (e.g. on a double click in a page). Pages are {@link WizardPane}s.
 */
public class Wizard extends org.controlsfx.dialog.Wizard {

	private String finishButtonText;

	public Wizard() {
		super();
	}

	public Wizard(Object owner) {
		super(owner);
	}

	public Wizard(Object owner, String title) {
		super(owner, title);
	}

	/**
	 * The dialog that shows the pages.
	 */
	@SuppressWarnings("unchecked")
	public Dialog<ButtonType> getDialog() {
		try {
			// getDeclaredMethod sees only methods declared on that exact class, so the base class
			// is named here, not getClass().
			Method method = org.controlsfx.dialog.Wizard.class.getDeclaredMethod("getDialog");
			method.setAccessible(true);
			return (Dialog<ButtonType>) method.invoke(this);
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalStateException("The wizard dialog is not accessible", e);
		}
	}

	/**
	 * Sets the text of the finish button of every page (shown from the next page change on).
	 */
	public void setFinishButtonText(String text) {
		this.finishButtonText = text;
		applyFinishButtonText(getDialog().getDialogPane());
	}

	public String getFinishButtonText() {
		return finishButtonText;
	}

	/**
	 * Finishes the wizard as the finish button does: nothing happens while the page is invalid.
	 */
	public void finishWizard() {
		// Firing the button takes the same path as a click, validation included; without one, the
		// validity check and the close are done here.
		Node button = getDialog().getDialogPane().lookupButton(ButtonType.FINISH);
		if (button instanceof Button) {
			((Button) button).fire();
		} else if (!isInvalid()) {
			getDialog().setResult(ButtonType.FINISH);
			getDialog().close();
		}
	}

	/** Gives the finish button of the page the text set here, if any. */
	void applyFinishButtonText(DialogPane page) {
		if (finishButtonText == null || page == null) {
			return;
		}
		// lookupButton gives null when the pane has no finish button; the instanceof check also
		// covers that.
		Node button = page.lookupButton(ButtonType.FINISH);
		if (button instanceof Button) {
			((Button) button).setText(finishButtonText);
		}
	}
}
