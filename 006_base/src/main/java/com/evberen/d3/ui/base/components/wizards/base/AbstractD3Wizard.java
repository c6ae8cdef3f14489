package com.evberen.d3.ui.base.components.wizards.base;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.evberen.common.javafx.wizard.Wizard;
import com.evberen.common.javafx.wizard.WizardPane;
import com.evberen.d3.ui.base.components.wizards.base.panes.AbstractD3Pane;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * D3 Wizard skeleton class. Wizards implemented within D3, are intended to
 * offer a sequential flow in a modal window. This class handles any operation
 * that is common between any type of D3 wizard,
 *
 */
public abstract class AbstractD3Wizard extends Wizard {

	final static Logger LOGGER = LoggerFactory.getLogger(AbstractD3Wizard.class);

	// Internal data
	private Injector injector;
	private ResourceBundle bundle;
	private String stylesheet;

	/**
	 * Constructor. Takes reference to the Guice injector, resource bundle and
	 * stylesheet path
	 * 
	 * @param injector
	 *            Guice injector instance
	 * @param bundlePath
	 *            resource bundle path
	 * @param stylesheet
	 *            stylesheet path
	 * @throws Exception
	 */
	public AbstractD3Wizard(final Injector injector, final String bundlePath, final String stylesheet)
			throws Exception {

		// Get the primary stage from Guice
		final Stage mainStage = injector.getInstance(Key.get(Stage.class, Names.named("primaryStage")));

		// Set the main stage as wizard owner
		getDialog().initOwner(mainStage);

		// Fields are assigned before initWizard() because subclass pane factories read them
		// through the getters during construction.
		this.injector = injector;
		this.bundle = ResourceBundle.getBundle(bundlePath);
		this.stylesheet = stylesheet;

		// Called from the constructor, so overrides of createWizardPaneSequence run before
		// subclass constructors finish; subclass fields are not yet set then.
		initWizard();
	}

	protected Injector getInjector() {
		return injector;
	}

	protected ResourceBundle getBundle() {
		return bundle;
	}

	protected String getStylesheet() {
		return stylesheet;
	}

	/**
	 * Sets whether the wizard window can be resized. Delegates the request to
	 * the wizard dialog.
	 * 
	 * @param resizable
	 */
	protected void setResizable(boolean resizable) {
		getDialog().setResizable(resizable);
	}

	/**
	 * Builds a LinearFlow from the pane list in the order it was returned; an empty list yields a
	 * flow with no pages.
	 */
	protected final void initWizard() throws Exception {
		try {
			final List<AbstractD3Pane> wizardPaneSequence = createWizardPaneSequence();

			// Convert the list to a generic pages array
			WizardPane[] pagesArray = wizardPaneSequence.toArray(new WizardPane[wizardPaneSequence.size()]);
			final LinearFlow flow = new LinearFlow(pagesArray);
			setFlow(flow);
		} catch (IOException e) {
			// An IOException from pane creation (e.g. FXML loading) is wrapped, so the constructor
			// fails and no wizard is built.
			final Exception e2 = new Exception("Wizard fatal error!!!", e);
			throw e2;
		}
	}

	/**
	 * Returns a new mutable list each call; overrides append their panes to it, and list order is
	 * page order.
	 */
	protected List<AbstractD3Pane> createWizardPaneSequence() throws IOException {
		return new ArrayList<>();
	}

}
