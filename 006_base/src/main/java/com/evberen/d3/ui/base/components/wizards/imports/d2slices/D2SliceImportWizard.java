package com.evberen.d3.ui.base.components.wizards.imports.d2slices;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.components.wizards.base.panes.AbstractD3Pane;
import com.evberen.d3.ui.base.components.wizards.imports.base.AbstractImportWizard;
import com.evberen.d3.ui.base.components.wizards.imports.d2slices.panes.SliceChooserPane;
import com.evberen.d3.ui.base.components.wizards.imports.d2slices.panes.SliceExtrusionPane;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard to import a .d2_slice file. Orchestrates the execution across the
 * following Panes:
 * <ul>
 * <li>SliceChooserPane</li>
 * <li>SliceExtrusionPane</li>
 * </ul>
 * 
 *
 */
public class D2SliceImportWizard extends AbstractImportWizard {

	private final static Logger LOGGER = LoggerFactory.getLogger(D2SliceImportWizard.class);

	@Inject
	public D2SliceImportWizard(final Injector injector) throws Exception {
		super(injector, "com/martinaudio/d3/ui/base/components/wizards/imports/d2slices/D2ImportWizard",
				"com/evberen/d3/ui/base/components/wizards/imports/d2slices/D2ImportWizard.css");

		setResizable(true);
	}

	@Override
	protected List<AbstractD3Pane> createWizardPaneSequence() throws IOException {

		// Create the default wizard sequence
		final List<AbstractD3Pane> sequence = super.createWizardPaneSequence();

		// Create FXML loader through Guice
		final FXMLLoader fxmlLoader = getInjector().getInstance(FXMLLoader.class);

		// Add the slice selection pane
		final SliceChooserPane sliceChooserPane = new SliceChooserPane(getInjector(), fxmlLoader, getBundle(),
				getStylesheet());
		// Inject this instance's fields
		getInjector().injectMembers(sliceChooserPane);
		// Chooser page comes first; the extrusion page follows in the linear flow.
		sequence.add(sliceChooserPane);

		// Add the slice extrusion pane
		final SliceExtrusionPane sliceExtrusionPane = new SliceExtrusionPane(fxmlLoader, getBundle(), getStylesheet());
		// Inject this instance's fields
		getInjector().injectMembers(sliceExtrusionPane);
		// Runs after injectMembers, because it relies on the injected fields being set.
		sliceExtrusionPane.postInjectInit();
		sequence.add(sliceExtrusionPane);

		return sequence;
	}

}
