package com.evberen.common.javafx.utils;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Simple modal message and confirmation dialogs.
 */
public final class DialogUtils {

	private DialogUtils() {
	}

	/**
	 * Shows a message dialog of the given type and waits until it is closed.
	 */
	public static void showAlert(Alert.AlertType type, String title, String message) {
		Alert alert = new Alert(type);
		alert.setTitle(title);
		// The title is also shown as the header text.
		alert.setHeaderText(title);
		alert.setContentText(message);
		// Blocks until the dialog is closed; it has to be called on the JavaFX application thread.
		alert.showAndWait();
	}

	/**
	 * Asks the user to confirm.
	 *
	 * @return true when the user pressed OK
	 */
	public static boolean showConfirm(String title, String message) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle(title);
		alert.setHeaderText(title);
		alert.setContentText(message);
		Optional<ButtonType> result = alert.showAndWait();
		// Cancel, or closing the dialog without a button, gives false.
		return result.isPresent() && result.get() == ButtonType.OK;
	}
}
