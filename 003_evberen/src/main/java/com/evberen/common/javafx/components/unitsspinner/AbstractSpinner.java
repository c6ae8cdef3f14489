package com.evberen.common.javafx.components.unitsspinner;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.util.StringConverter;

/**
 * Base of the editable spinners. Typed text is committed on Enter and when the spinner loses the
 * focus, and dropped on Escape; {@link #editInProgressProperty()} is true from the first typed
 * change until then.
 *
 * @param <T> value type
 */
public abstract class AbstractSpinner<T> extends Spinner<T> {

	private final ReadOnlyBooleanWrapper editInProgress = new ReadOnlyBooleanWrapper(this, "editInProgress", false);

	private String decrementTooltip;
	private String incrementTooltip;

	protected AbstractSpinner() {
		getEditor().textProperty().addListener((obs, oldText, newText) -> {
			// Text set by code, such as revertEdit or a value change, equals the formatted value
			// or arrives without focus, so it never starts an edit.
			if ((isFocused() || getEditor().isFocused()) && isEditable() && !newText.equals(formattedValue())) {
				editInProgress.set(true);
			}
		});
		// The editor fires ACTION on Enter.
		getEditor().addEventHandler(ActionEvent.ACTION, e -> commitEdit());
		// Escape is consumed only during an edit; otherwise it passes on, for example to a dialog.
		getEditor().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ESCAPE && editInProgress.get()) {
				revertEdit();
				e.consume();
			}
		});
		// Losing the focus commits the typed text.
		focusedProperty().addListener((obs, wasFocused, isFocused) -> {
			if (!isFocused) {
				commitEdit();
			}
		});
		// The arrow buttons exist only once a skin is set, so the tooltips are applied again for
		// every new skin.
		skinProperty().addListener((obs, oldSkin, newSkin) -> applyArrowButtonTooltips());
		// The mouse wheel steps the value, one step per notch; a click into the editor selects its
		// text, so what is typed next replaces the value.
		addEventHandler(ScrollEvent.SCROLL, e -> {
			// A deltaY of 0, as in a horizontal scroll, is not consumed, so a parent can still use
			// it.
			if (e.getDeltaY() != 0) {
				if (e.getDeltaY() > 0) {
					increment();
				} else {
					decrement();
				}
				e.consume();
			}
		});
		getEditor().addEventHandler(MouseEvent.MOUSE_CLICKED, e -> getEditor().selectAll());
	}

	/**
	 * True while the user is typing a value that is not committed yet.
	 */
	public ReadOnlyBooleanProperty editInProgressProperty() {
		return editInProgress.getReadOnlyProperty();
	}

	public boolean isEditInProgress() {
		return editInProgress.get();
	}

	/**
	 * Parses the editor text into the value. Text that does not parse leaves the value as it was.
	 */
	public void commitEdit() {
		SpinnerValueFactory<T> factory = getValueFactory();
		// Without an edit in progress nothing is parsed; the text is only redrawn.
		if (factory != null && isEditable() && editInProgress.get()) {
			try {
				T value = factory.getConverter().fromString(getEditor().getText());
				// A null result from the converter leaves the value as it is.
				if (value != null) {
					factory.setValue(value);
				}
			} catch (RuntimeException e) {
				// not a number: the old value stays
			}
		}
		// Always redraws the text, so a clamped value or the unit shows after a commit.
		revertEdit();
	}

	/**
	 * Drops the typed text and shows the value again.
	 */
	public void revertEdit() {
		getEditor().setText(formattedValue());
		editInProgress.set(false);
	}

	/**
	 * Sets the tooltips of the arrow buttons; null removes one.
	 */
	public void setArrowButtonTooltips(String decrementTooltip, String incrementTooltip) {
		this.decrementTooltip = decrementTooltip;
		this.incrementTooltip = incrementTooltip;
		applyArrowButtonTooltips();
	}

	protected String formattedValue() {
		SpinnerValueFactory<T> factory = getValueFactory();
		if (factory == null) {
			// With no factory, the current text counts as formatted, so typing never starts an
			// edit.
			return getEditor().getText();
		}
		StringConverter<T> converter = factory.getConverter();
		String text = converter == null ? String.valueOf(factory.getValue()) : converter.toString(factory.getValue());
		return text == null ? "" : text;
	}

	private void applyArrowButtonTooltips() {
		if (getSkin() == null) {
			return;
		}
		setTooltip(lookup(".decrement-arrow-button"), decrementTooltip);
		setTooltip(lookup(".increment-arrow-button"), incrementTooltip);
	}

	private static void setTooltip(Node node, String text) {
		if (node == null) {
			return;
		}
		// A Control has its own tooltip property; any other node gets one through Tooltip.install.
		if (node instanceof Control) {
			((Control) node).setTooltip(text == null ? null : new Tooltip(text));
		} else if (text == null) {
			Tooltip.install(node, null);
		} else {
			Tooltip.install(node, new Tooltip(text));
		}
	}
}
