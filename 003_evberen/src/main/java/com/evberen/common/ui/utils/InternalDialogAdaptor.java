/*
 * Sends dialog display through the shared idp provider, falling back to the dialog's own show or
 * showAndWait when idp is null.
 */
package com.evberen.common.ui.utils;

import java.util.Optional;

import javafx.scene.control.Dialog;

public class InternalDialogAdaptor {

	public static InternalDialogProvider idp = new InternalDialogProvider();
	
	public static <T> void show(Dialog<T> dialog) {
		if (idp == null) {
			dialog.show();
		} else {
			idp.show(dialog);
		}
	}
	
	public static <T> Optional<T> showAndWait(Dialog<T> dialog) {
		if (idp == null) {
			return dialog.showAndWait();
		} else {
			return idp.showAndWait(dialog);
		}
	}
}
