package com.evberen.common.javafx.components.tristate;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.ToggleButton;

/**
 * Toggle button with a third, indeterminate state (shown with the {@code :indeterminate} pseudo class),
 * e.g. for a group of which only some members are muted. The indeterminate flag is set apart from the selection; a click
 * on an indeterminate button selects it and ends the indeterminate state.
 */
public class TriStateToggleButton extends ToggleButton {

	private static final PseudoClass INDETERMINATE = PseudoClass.getPseudoClass("indeterminate");

	private final BooleanProperty indeterminate = new SimpleBooleanProperty(this, "indeterminate", false) {
		@Override
		protected void invalidated() {
			// The pseudo class follows the flag, so CSS can show the third state apart from the
			// selection.
			pseudoClassStateChanged(INDETERMINATE, get());
		}
	};

	public TriStateToggleButton() {
		this("");
	}

	public TriStateToggleButton(String text) {
		super(text);
		getStyleClass().add("tri-state-toggle-button");
	}

	@Override
	public void fire() {
		// Deselecting first makes the toggle in super.fire() end selected, so a click on an
		// indeterminate button always gives ALL.
		if (!isDisabled() && isIndeterminate()) {
			setIndeterminate(false);
			setSelected(false);
		}
		super.fire();
	}

	public boolean isIndeterminate() {
		return indeterminate.get();
	}

	public void setIndeterminate(boolean value) {
		indeterminate.set(value);
	}

	public BooleanProperty indeterminateProperty() {
		return indeterminate;
	}

	/**
	 * Shows the state: ALL selected, NONE deselected, INDETERMINATE deselected and indeterminate.
	 */
	public void setState(ButtonState state) {
		// INDETERMINATE also clears the selection.
		setSelected(state == ButtonState.ALL);
		setIndeterminate(state == ButtonState.INDETERMINATE);
	}

	/**
	 * The state shown.
	 */
	public ButtonState getState() {
		// The indeterminate flag wins over the selection.
		if (isIndeterminate()) {
			return ButtonState.INDETERMINATE;
		}
		return isSelected() ? ButtonState.ALL : ButtonState.NONE;
	}
}
