package com.evberen.d3.ui.mainwindow.views.group.layout.controls;

import com.evberen.common.ui.utils.TimerUtils;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;

/**
 * Wraps a label that turns into a text field on a double click of the parent; the label shows
 * labelText, while enteredText only changes when an edit is committed.
 */
public class EditableLabel extends StackPane {
	private StringProperty labelText = new SimpleStringProperty("");
	private StringProperty enteredText = new SimpleStringProperty("");

	private TextField tf = new TextField("");
	private boolean editable = true; 

	public EditableLabel(Parent parent) {
		this(parent, "");
	}
	
	public EditableLabel(Parent parent, String text) {
		tf.setStyle("-fx-font-size : 0.9em");
		getStyleClass().add("editable-label");

		// The double-click handler is set on the parent, replacing any click handler the parent
		// already had.
		parent.setOnMouseClicked(e -> {
			if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY && editable) {
				showEditBox();
			}
		});

		tf.setOnKeyPressed(e -> {
			if (e.getCode().equals(KeyCode.ESCAPE)) {
				// Escape swaps back to the label first and then resets the field, so the discarded
				// text is not committed.
				showLabel();
				tf.setText(labelText.get());
			} else if (e.getCode().equals(KeyCode.ENTER)) {
				// moving the focus away from the text field triggers the commit
				requestFocus();
			}
		});

		// Losing focus is the single commit path; both Enter and clicking away reach it.
		tf.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue) {
				commit();
			}
		});

		labelTextProperty().set(text);
		enteredText.set(text);
		showLabel();
	}
	
	private void showEditBox() {
		// focus the text field for user input
		tf.setText(labelTextProperty().get());
		getChildren().setAll(tf);
		
		// move caret to end of the text
		Platform.runLater(() -> tf.positionCaret(tf.getText().length()));
		
		// select the text if it is a group name
		if (tf.getText().startsWith("InputGroup") || tf.getText().endsWith("OutputGroup")) {
			// Queued after the caret move, so the selection wins for matching names.
			Platform.runLater(() -> tf.selectAll());
		}
		tf.requestFocus();
	}
	
	// show the edit box and make sure it ends up focused
	public void focusEditBox() {
		showEditBox();

		// if focus did not come right, show the normal label again
		TimerUtils.runAfter(100, () -> {
			if (!tf.isFocused()) {
				showLabel();
			}
		});
	}

	/**
	 * On a failed validation the field keeps focus with a red border, and enteredText stays
	 * unchanged.
	 */
	private void commit() {
		// commit the entered text only if it passes validation
		if (validate(tf.getText())) {
			enteredText.set(tf.getText());
			tf.setStyle("-fx-font-size : 0.9em");

			showLabel();
		} else {
			tf.setStyle("-fx-font-size : 0.9em;-fx-text-box-border:red");
			tf.requestFocus();
		}
	}

	private void showLabel() {
		// show the shrinking label in place of the edit box
		ShrinkingLabel label = new ShrinkingLabel();
		// Key events are consumed so the label never passes them on.
		label.addEventHandler(KeyEvent.ANY, (event) -> {
			event.consume();
		});

		label.setGraphic(null);
		label.setText(labelText.get());

		getChildren().setAll(label);
		
		// change the label text only if there is no graphic
		labelText.addListener((InvalidationListener) e -> {
			if (label.getGraphic() == null) {	
				label.setText(labelText.get());
			}
		});		
	}

	public StringProperty labelTextProperty() {
		return labelText;
	}

	public StringProperty enteredTextProperty() {
		return enteredText;
	}
	
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	public void setLabelText(String text) {
		labelTextProperty().set(text);
	}
	
	/**
	 * Always true here; subclasses override it to reject input.
	 */
	public boolean validate(String text) {
		// leave open for children to implement validation
		return true;
	}
}
