/*
 * Builds JavaFX alerts and a file chooser owned by the injected primary stage, with chooser titles
 * and filter labels read from the injected "Dialogs" bundle. Each alert starts in
 * createAlertDialog, which sets title and header, adds an optional wrapped text label, and adds a
 * Close button. Callers then replace the content or buttons. showProgressDialog opens a
 * non-blocking alert and returns a ProgressMonitor that a running task uses to update the bar and
 * label and, on finishing, reveal Close. The injected fields must be set before any method runs.
 */
package com.evberen.common.ui.utils;

import com.google.common.base.Strings;
import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.common.progress.ProgressMonitor;
import com.evberen.common.ui.services.PersistenceFormat;

import java.io.File;
import java.util.Collection;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import org.aeonbits.owner.util.Collections;

public class DialogFactoryService {

	/**
	 * Each suffix is appended to a dialog key to form a bundle key, so "loadfile" becomes
	 * "loadfile.dialog.title".
	 */
	public static final String DIALOG_TITLE_KEY_SUFFIX = ".dialog.title";
	public static final String DIALOG_HEADER_KEY_SUFFIX = ".dialog.header";
	public static final String DIALOG_TEXT_KEY_SUFFIX = ".dialog.text";

	@Inject
	@Named("Global")
	private ResourceBundle globalBundle;

	@Inject
	@Named("Dialogs")
	private ResourceBundle dialogsBundle;

	@Inject
	@Named("primaryStage")
	private Stage mainStage;

	public Optional<ButtonType> showAlertDialog(AlertType alertType, String title, Node content) {
		return showAlertDialog(alertType, title, content, ButtonType.OK, ButtonType.CANCEL);
	}

	/**
	 * setAll replaces the whole button list, so the Close button added by createAlertDialog is
	 * dropped and only the given types remain. The call blocks through InternalDialogAdaptor until
	 * the dialog closes.
	 */
	public Optional<ButtonType> showAlertDialog(AlertType alertType, String title, Node content, ButtonType... buttonTypes) {
		Alert alert = createAlertDialog(alertType, title, null, null);
		alert.getDialogPane().setContent(content);
		alert.getButtonTypes().clear();
		alert.getButtonTypes().setAll(buttonTypes);
		
		return InternalDialogAdaptor.showAndWait(alert);
	}
	
	/**
	 * Blocks until closed. msg becomes a wrapped label, and Close is the only button.
	 */
	public void showWarningDialog(String title, String msg) {
		Alert alert = createAlertDialog(AlertType.NONE, title, null, msg);
		alert.showAndWait();
	}

	public void showInfoDialog(String title, String msg) {
		Alert alert = createAlertDialog(AlertType.NONE, title, null, msg);
		alert.showAndWait();
	}

	public File showLoadFileChooseDialog(PersistenceFormat pf) {
		return showLoadFileChooseDialog(pf, null);
	}

	public File showLoadFileChooseDialog(PersistenceFormat pf, String initialFileName) {
		final String dialogKey = "loadfile";
		return showLoadFileChooseDialog(pf, initialFileName, dialogKey);
	}

	/**
	 * Filters are the format's own extension, then all files. A null or empty initialFileName
	 * leaves the chooser's default. The result is null when the user chooses nothing.
	 */
	public File showLoadFileChooseDialog(PersistenceFormat pf, String initialFileName, String dialogKey) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(getDialogTitle(dialogKey));

		fileChooser.getExtensionFilters().addAll(getProjectExtensionFilters(pf));
		if (!Strings.isNullOrEmpty(initialFileName)) {
			fileChooser.setInitialFileName(initialFileName);
		}

		return fileChooser.showOpenDialog(mainStage);
	}

	/**
	 * Shows the alert and returns at once, without waiting. The caller reports progress, messages
	 * and the final state through the returned monitor.
	 */
	public ProgressMonitor showProgressDialog(AlertType alertType,
											  String title,
											  String dialogHeader,
											  String dialogContent,
											  String dialogSuccessMsg,
											  String dialogFailuredMsg,
											  boolean enableCancelButton
			) {
		final Alert alert = createAlertDialog(alertType, title, dialogHeader, dialogContent);

		// Close stays hidden while work runs, so the user cannot dismiss the dialog early.
		// setState shows it again for FAILED, DONE or CANCELLED.
		alert.getDialogPane().lookupButton(ButtonType.CLOSE).setVisible(false);
		if (enableCancelButton) {
			alert.getButtonTypes().add(ButtonType.CANCEL);
		}

		alert.getDialogPane().getStyleClass().add("progress-dialog");

		final ProgressBar progressBar = new ProgressBar();
		progressBar.setMaxWidth(Double.MAX_VALUE);
		// Starts empty. setProgress values follow ProgressBar rules: 0 to 1 is the fraction done,
		// and a negative value is indeterminate.
		progressBar.setProgress(0);

		final Label messageLabel = new Label();
		messageLabel.setMaxWidth(Double.MAX_VALUE);
		messageLabel.setWrapText(true);
		messageLabel.setTextAlignment(TextAlignment.CENTER);
		// This label replaces the one createAlertDialog built from the same text, because the VBox
		// becomes the content.
		messageLabel.setText(dialogContent);

		VBox content = new VBox(progressBar, messageLabel);
		content.setMaxWidth(Double.MAX_VALUE);
		content.setPrefSize(300, 100);

		alert.getDialogPane().setContent(content);

		// Setters may be called from worker threads; every UI change goes through ensureFxThread,
		// while state is a plain field and the cancel flag is volatile.
		final ProgressMonitor progressMonitor = new ProgressMonitor() {

			// Written only by setState and read by isRunning. It is null until setState is first
			// called, so isRunning is false before then.
			private ProgressMonitorState state;
			private volatile boolean isCancelled;

			public void setProgress(double progress) {
				FxUtils.ensureFxThread(() -> {
					progressBar.setProgress(progress);
				});
			}

			// FAILED switches the alert to ERROR and shows the failure text. DONE and CANCELLED
			// both show dialogSuccessMsg. Both cases reveal Close. Any other state is only
			// recorded.
			public void setState(ProgressMonitorState state) {
				this.state = state;
				switch (state) {
					case FAILED:
						FxUtils.ensureFxThread(() -> {
							alert.setAlertType(AlertType.ERROR);
							messageLabel.setText(dialogFailuredMsg);
							alert.getDialogPane().lookupButton(ButtonType.CLOSE).setVisible(true);
						});
						break;

					case DONE:
					case CANCELLED:
						FxUtils.ensureFxThread(() -> {
							messageLabel.setText(dialogSuccessMsg);
							alert.getDialogPane().lookupButton(ButtonType.CLOSE).setVisible(true);
						});
						break;

					default:
						break;
				}
			}

			public void setMessage(String message) {
				FxUtils.ensureFxThread(() -> {
					messageLabel.setText(message);
				});
			}

			// Only updates the label and raises the flag. The task must poll isCanceled, stop
			// itself and then report through setState.
			@Override
			public void cancel() {
				setMessage("Cancelling...");
				this.isCancelled = true;
			}

			public boolean isCanceled() {
				return isCancelled;
			}

			public boolean isRunning() {
				return state == ProgressMonitorState.RUNNING;
			}
		};

		if (enableCancelButton) {
			Button cancelButton = (Button) (alert.getDialogPane().lookupButton(ButtonType.CANCEL));
			cancelButton.setOnAction(e -> {
				progressMonitor.cancel();
			});
		}

		alert.show();
		
		return progressMonitor;
	}

	/**
	 * Passing null dialogContent leaves the alert's default content untouched. Owning the alert by
	 * the main stage ties it to that window.
	 */
	private Alert createAlertDialog(AlertType alertType, String title, String dialogHeader, String dialogContent) {
		Alert alert = new Alert(alertType);
		alert.initOwner(mainStage);

		alert.setTitle(title);
		alert.setHeaderText(dialogHeader);
		if (dialogContent != null) {
			Label contentLabel = new Label(dialogContent);
			contentLabel.setWrapText(true);
			contentLabel.setMaxWidth(Double.MAX_VALUE);
			contentLabel.setMinHeight(Double.NEGATIVE_INFINITY); // Do not compute height
			contentLabel.setPrefWidth(380); // Fix width
			alert.getDialogPane().setContent(contentLabel);
			alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY); // Do not compute height
		}

		// Every alert gets Close. Callers that need other buttons either hide it or replace the
		// button list.
		alert.getButtonTypes().add(ButtonType.CLOSE);		
		return alert;
	}

	/**
	 * The key is dialogKey plus the title suffix. ResourceBundle.getString throws
	 * MissingResourceException if the key is absent.
	 */
	public String getDialogTitle(String dialogKey) {
		String titleKey = getDialogTitleKey(dialogKey);
		return dialogsBundle.getString(titleKey);
	}

	private String getDialogHeader(String dialogKey) {
		String headerKey = getDialogHeaderKey(dialogKey);
		return dialogsBundle.getString(headerKey);
	}

	private String getDialogText(String dialogKey) {
		String textKey = getDialogTextKey(dialogKey);
		return dialogsBundle.getString(textKey);
	}

	private String getDialogTitleKey(String key) {
		return key + DIALOG_TITLE_KEY_SUFFIX;
	}

	private String getDialogHeaderKey(String key) {
		return key + DIALOG_HEADER_KEY_SUFFIX;
	}

	private String getDialogTextKey(String key) {
		return key + DIALOG_TEXT_KEY_SUFFIX;
	}

	/**
	 * For an extension "ext", the label comes from "ext.desc" and the pattern is "*.ext". The
	 * second filter uses "all.desc" with "*.*".
	 */
	private Collection<FileChooser.ExtensionFilter> getProjectExtensionFilters(PersistenceFormat pf) {
		final String descKey = pf.getFileExtension() + ".desc";
		final String desc = dialogsBundle.getString(descKey);
		final FileChooser.ExtensionFilter     projectFilter = new FileChooser.ExtensionFilter(desc, "*." + pf.getFileExtension());

		final String      all = dialogsBundle.getString("all.desc");
		final ExtensionFilter allFiles  = new ExtensionFilter(all, "*.*");
		return Collections.list(projectFilter, allFiles);
	}
}
