/*
 * Base for actions that load a project from a fixed input source: subclasses open a stream and
 * pass it to loadProject, which queues the load on the JavaFX application thread, and the action
 * stays enabled whether or not a project is open.
 */
package com.evberen.d3.ui.base.actions.project.load;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.ProjectUIService;

import java.io.InputStream;

import javafx.application.Platform;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract action to load a project from some predefined input source.
 *
 */
public abstract class AbstractOneshotLoadAction extends AbstractD3Action {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractOneshotLoadAction.class);
	@Inject
	private ProjectUIService projectUIService;

	public AbstractOneshotLoadAction(String actionId) {
		super(actionId);
	}

	@Override
	public void configure() {
		super.configure();
		setDisabled(false);
		setProjectDependentAction(false);
	}

	protected void loadProject(InputStream inputStream) {
		// The load runs later on the FX thread, so any exception it throws is logged there and
		// never reaches the caller of loadProject.
		Platform.runLater(() -> {
			try {
				projectUIService.loadProject(inputStream);
			} catch (final Exception ex) {
				LOGGER.error("Error opening project!!!", ex);
			}
		});
	}
}
