/*
 * Draws a small coloured marker in the viewer's 2D overlay so that its foot stays on the screen
 * position of a 3D receiver point. The constructor attaches the point to the viewer, binds this
 * node's layout position to it and adds itself as an overlay; dispose undoes each of these steps,
 * so it must be called to release the attached point.
 */
package com.evberen.d3.ui.base.components.dialogs.spl;

import com.evberen.common.javafx.components.fxviewer.AttachedPoint2D;
import com.evberen.common.javafx.components.fxviewer.FXViewer;

import java.util.Collections;

import javafx.geometry.Point3D;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

/**
 * Position indicator for a microphone.
 */
class MicrophoneMarker extends Region {
	
	private static final String STYLE_CLASS = "spl-microphone-marker";

	private static final double PATH_WIDTH = 10.6;
	private static final double PATH_HEIGHT = 15.0;
	
	private static final double FOOT_X = 5.2;
	private static final double FOOT_Y = 14.94;
	
	private static final double SCALE = 1.5;
	
	
	
	private final FXViewer viewer;
	private final AttachedPoint2D position;
	
	
	
	
	MicrophoneMarker(FXViewer viewer, Point3D receiverPoint, Color colour) {
		this.viewer = viewer;
		
		getStyleClass().add(STYLE_CLASS);
		// Each colour channel (0..1) is scaled to 0..255 and written as two hex digits, so red 1.0
		// gives ff; opacity is not carried over.
		setStyle("-fx-background-color: #%02x%02x%02x;".formatted(
			(int) Math.round(colour.getRed() * 255),
			(int) Math.round(colour.getGreen() * 255),
			(int) Math.round(colour.getBlue() * 255)));
		
		setMinSize(PATH_WIDTH, PATH_HEIGHT);
		setPrefSize(PATH_WIDTH, PATH_HEIGHT);
		setMaxSize(PATH_WIDTH, PATH_HEIGHT);
		setMouseTransparent(true);
		
		// The last listed transform applies first: the foot point is moved to the origin, then the
		// shape is scaled 1.5x, so the foot lands on the bound layout position.
		getTransforms().addAll(
				new Scale(SCALE, SCALE),
				new Translate(-FOOT_X, -FOOT_Y));
		
		position = viewer.attach2DPoint(receiverPoint);
		viewer.updateAttached2DPoints(Collections.singletonList(position));
		layoutXProperty().bind(position.xProperty());
		layoutYProperty().bind(position.yProperty());
		
		viewer.addOverlay2DNodes(this);
	}
	
	
	
	void dispose() {
		layoutXProperty().unbind();
		layoutYProperty().unbind();
		viewer.removeOverlay2DNodes(this);
		viewer.detach2DPoint(position);
	}
	
	
}
