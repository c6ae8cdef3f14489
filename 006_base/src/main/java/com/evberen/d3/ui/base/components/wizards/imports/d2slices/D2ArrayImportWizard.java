/*
 * Builds a resizable import wizard whose only page is an array chooser pane. The base constructor
 * sets the injector, bundle and stylesheet, then calls createWizardPaneSequence before this
 * class's constructor body runs. The override therefore relies only on that base state. Each pane
 * is built with a Guice-supplied FXML loader and member-injected before it joins the linear flow.
 */
package com.evberen.d3.ui.base.components.wizards.imports.d2slices;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.components.wizards.base.panes.AbstractD3Pane;
import com.evberen.d3.ui.base.components.wizards.imports.base.AbstractImportWizard;
import com.evberen.d3.ui.base.components.wizards.imports.d2slices.panes.ArrayChooserPane;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D2ArrayImportWizard extends AbstractImportWizard {

	private final static Logger LOGGER = LoggerFactory.getLogger(D2ArrayImportWizard.class);

	@Inject
	public D2ArrayImportWizard(final Injector injector) throws Exception {
		super(injector, "com/martinaudio/d3/ui/base/components/wizards/imports/d2slices/D2ImportWizard",
				"com/evberen/d3/ui/base/components/wizards/imports/d2slices/D2ImportWizard.css");

		// Runs only after the page flow has already been built by the base constructor.
		setResizable(true);
	}

	/**
	 * Any IOException thrown while building panes is rewrapped by initWizard as a generic
	 * Exception, which aborts construction.
	 */
	@Override
	protected List<AbstractD3Pane> createWizardPaneSequence() throws IOException {

		// Create the default wizard sequence
		final List<AbstractD3Pane> sequence = super.createWizardPaneSequence();

		// Create FXML loader through Guice
		final FXMLLoader fxmlLoader = getInjector().getInstance(FXMLLoader.class);

		// Add the array selection pane
		final ArrayChooserPane sliceChooserPane = new ArrayChooserPane(getInjector(), fxmlLoader, getBundle(),
				getStylesheet());

		// Inject this instance's fields
		getInjector().injectMembers(sliceChooserPane);

		// List order becomes the page order of the linear flow; here the flow has one page.
		sequence.add(sliceChooserPane);

		return sequence;
	}
}
