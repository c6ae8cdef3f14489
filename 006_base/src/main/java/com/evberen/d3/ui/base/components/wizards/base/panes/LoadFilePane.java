package com.evberen.d3.ui.base.components.wizards.base.panes;

import com.google.common.io.Files;
import com.evberen.common.javafx.utils.FxmlLoaderUtils;
import com.evberen.common.javafx.wizard.Wizard;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Point of entry for generic load file wizard. Asks the user to specify the
 * path of the file to load.
 *
 */
public class LoadFilePane extends AbstractD3Pane {

	/** Selected file wizard setting */
	public static final String SELECTED_FILE_KEY = "selectedFile";

	/** FXML elements */
	@FXML
	private TextField filePathField;

	/** Injected primary stage */
	@Inject
	@Named("primaryStage")
	private Stage stage;

	/** info about the selected file */
	// Selected .d2_slice;
	private ObjectProperty<File> selectedD2File = new SimpleObjectProperty<>(null);

	// Page validity flag
	private BooleanProperty invalidState = new SimpleBooleanProperty(true);

	/**
	 * Compared against the file name's extension without a leading dot; left null, no file passes
	 * validation.
	 */
	private String extension;

	/**
	 * Constructor. Loads the fxml file and sets up the data model.
	 * 
	 * @param fxmlLoader
	 *            FXML loader instance
	 * @param bundle
	 *            resource bundle
	 * @param stylesheet
	 *            stylesheet path
	 * @throws IOException
	 */
	public LoadFilePane(final FXMLLoader fxmlLoader, final ResourceBundle bundle, final String stylesheet)
			throws IOException {
		super(bundle, stylesheet);

		// Load FXML and bind the main container to this class
		FxmlLoaderUtils.loadFxml(fxmlLoader, "LoadFilePane.fxml", this, getBundle());

		// Set up FXML content
		setHeaderText(getBundle().getString("loadfilepane.header"));

		// Setup listeners
		selectedD2File.addListener((ChangeListener<? super File>) (observable, oldD2File, newD2File) -> {
			// A null value resets the field and marks the page invalid; setSelectedD2File never
			// passes null through.
			if (newD2File != null) {
				// Display the new selection
				final String absolutePath = newD2File.getAbsolutePath();
				filePathField.setText(absolutePath);

				// Mark the page as valid
				invalidState.set(false);
			} else {
				// Clear the text field
				filePathField.setText("");

				invalidState.set(true);
			}
		});
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(final String extension) {
		this.extension = extension;
	}

	public File getSelectedD2File() {
		return selectedD2File.get();
	}

	public ObjectProperty<File> selectedD2FileProperty() {
		return selectedD2File;
	}

	public void setSelectedD2File(File selectedD2File) {
		// Disallow null values @ this level
		if (isD2FileValid(selectedD2File)) {
			// Invalid files, including null from a cancelled dialog, are ignored and the previous
			// selection is kept.
			this.selectedD2File.set(selectedD2File);
		}
	}

	@Override
	public void onEnteringPage(final Wizard wizard) {
		super.onEnteringPage(wizard);

		// Binds this pane's own flag to the wizard as well, next to the base class's pageInvalid
		// binding on the same property.
		invalidState.bindBidirectional(wizard.invalidProperty());

		// Check if the selected file is valid
		final boolean isD2FileValid = isD2FileValid(getSelectedD2File());
		// Revalidates on every entry, so a file deleted or an extension changed since the last
		// visit makes the page invalid again.
		invalidState.set(!isD2FileValid);
	}

	@Override
	public void onExitingPage(final Wizard wizard) {
		super.onExitingPage(wizard);

		// Store the currently selected file
		wizard.getSettings().put(SELECTED_FILE_KEY, getSelectedD2File());
	}

	/**
	 * Opens a dialog enabling the user to select a file to enjoy ;)
	 * 
	 * @param actionEvent
	 */
	public void openFileDialog(final ActionEvent actionEvent) {
		// With extension "d2_slice" this gives the mask "*.d2_slice".
		final String extensionMask = "*." + extension;
		final String headerText = getBundle().getString("filechooser.header");
		final String extensionDescription = getBundle().getString("filechooser.extension.description");

		// Set up the FileChooser
		final FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(headerText);

		final FileChooser.ExtensionFilter d2FileExtensions = new FileChooser.ExtensionFilter(extensionDescription,
				extensionMask);
		fileChooser.getExtensionFilters().add(d2FileExtensions);
		fileChooser.setSelectedExtensionFilter(d2FileExtensions);

		// Show modal FileChooser dialog
		final File d2File = fileChooser.showOpenDialog(stage);
		setSelectedD2File(d2File);
	}

	/**
	 * Checks whether the provided file exists and has the configured extension
	 * 
	 * @param file
	 *            File to be validated
	 * @return true if the file is valid
	 */
	private boolean isD2FileValid(final File file) {
		if (file != null) {
			boolean isValid = file.exists();
			final String extension = Files.getFileExtension(file.getName());
			// Exact, case-sensitive match: "a.D2_SLICE" fails when the extension is "d2_slice".
			isValid &= (extension.equals(this.extension));
			return isValid;
		} else {
			return false;
		}
	}

}
