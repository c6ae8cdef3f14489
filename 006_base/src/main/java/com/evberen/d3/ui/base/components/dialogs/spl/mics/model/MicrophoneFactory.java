/*
 * Singleton factory that creates receiver points with ids from the inherited getNextUniqueId and
 * writes coordinates into existing points. The project model service is looked up from the Guice
 * injector when the singleton is built. Positions are written through saveReceiverPoint, which
 * sets x, y and z but not the point's Point3D.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics.model;

import com.google.inject.Injector;
import com.evberen.common.model.factory.AbstractModelFactory;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.model.UIModel;

import javafx.collections.ObservableList;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MicrophoneFactory extends AbstractModelFactory {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(MicrophoneFactory.class);

	private ProjectModelService projectService;

	private ObservableList<Face> venueFaces;

	@Inject
	public MicrophoneFactory(@Named("primaryStage") Stage stage,
			Injector injector, UIModel uiModel) throws Exception {
		projectService = injector.getInstance(ProjectModelService.class);
	}

	public ReceiverPoint createReceiverPoint() {
		// The name, face, coordinates and SPL of the new point are left at their defaults.
		return new ReceiverPoint(getNextUniqueId());
	}

	public void setVenueFaces(ObservableList<Face> venueFaces) {
		// The log call reads venueFaces.size(), so a null list throws before anything is stored.
		LOGGER.trace(String
				.format("%s - venueFaces updated via call to setter - venueFaces.size()=%s",
						this, venueFaces.size()));
		this.venueFaces = venueFaces;
	}

	public void saveReceiverPoint(ReceiverPoint receiverPoint, Double x,
			Double y, Double z) {
		LOGGER.debug(String.format(
				"%s - Saving %s with coords x=%s, y=%s, z=%s", this,
				receiverPoint, x, y, z));
		// The coordinates are unboxed into primitive setters, so a null y, for example, throws
		// after x has already been written.
		receiverPoint.setX(x);
		receiverPoint.setY(y);
		receiverPoint.setZ(z);
	}
}
