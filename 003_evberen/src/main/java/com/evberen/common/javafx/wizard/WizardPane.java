package com.evberen.common.javafx.wizard;

/**
 * A page of a {@link Wizard}: the ControlsFX page, whose enter / exit calls take the wizard type of this package.
 */
public class WizardPane extends org.controlsfx.dialog.WizardPane {

	public WizardPane() {
		super();
	}

	@Override
	public final void onEnteringPage(org.controlsfx.dialog.Wizard wizard) {
		if (wizard instanceof Wizard) {
			((Wizard) wizard).applyFinishButtonText(this);
			onEnteringPage((Wizard) wizard);
		}
	}

	@Override
	public final void onExitingPage(org.controlsfx.dialog.Wizard wizard) {
		if (wizard instanceof Wizard) {
			onExitingPage((Wizard) wizard);
		}
	}

	/**
	 * Called when the page is shown, after its buttons are added.
	 */
	public void onEnteringPage(Wizard wizard) {
		// a plain page needs nothing
	}

	/**
	 * Called when the page is left.
	 */
	public void onExitingPage(Wizard wizard) {
		// a plain page needs nothing
	}
}
