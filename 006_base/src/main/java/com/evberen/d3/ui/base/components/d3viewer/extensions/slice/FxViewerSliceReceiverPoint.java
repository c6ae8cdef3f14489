/*
 * Draws one receiver point of a slice as a pane whose position follows a 2D point that the viewer
 * keeps attached to the model's 3D position. A selected point shows a microphone icon centred on
 * that position and brought to front. An unselected point shows a small dot coloured by its
 * coverage zone and sent to back. format reads the model only when it is called, and each call
 * rebuilds the children and rebinds the layout.
 */
package com.evberen.d3.ui.base.components.d3viewer.extensions.slice;

import com.evberen.common.javafx.components.fxviewer.AttachedPoint2D;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.slice.ReceiverPoint;
import com.evberen.d3.ui.base.components.d3viewer.D3Viewer;

import java.util.Collections;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Shape;

public class FxViewerSliceReceiverPoint extends Pane {
	
	protected static final double RADIUS = 4;

	protected static final int STROKE_WIDTH = 0;

	private ReceiverPoint model;

	private Shape disc; // dot shown if point is NOT selected

	private AttachedPoint2D handlePos2D;

	public FxViewerSliceReceiverPoint(ReceiverPoint model, D3Viewer viewer) {
		this.model = model;

		// The attached point must exist before format() runs, because format binds the layout to
		// it; updating just this point gives it coordinates before that binding.
		handlePos2D = viewer.attach2DPoint(model.getPosition());

		viewer.updateAttached2DPoints(Collections.singletonList(handlePos2D));

		format();
	}

	public void format() {

		// On later calls the same circle is reused and the previous child (dot or icon) is
		// removed, so the pane never holds both.
		if (disc == null) {
			disc = new Circle();
		} else {
			getChildren().clear();
		}

		disc.setStrokeWidth(STROKE_WIDTH);

		if (model.isSelected()) {
			Image microphoneImage;
			// The icon is requested at RADIUS * 4 = 16 px square, keeping its ratio and scaling
			// smoothly.
			microphoneImage = new Image(this.getClass().getResource("Microphone_no_pointer_64x64.png").toExternalForm(),
				 RADIUS * 4, RADIUS * 4, true, true);
			ImageView imageView = new ImageView();
			imageView.setImage(microphoneImage);

			getChildren().add(imageView);

			// With a 16 px icon the pane is 16 wide and high, so it is shifted 8 px left and up,
			// which centres the icon on the point.
			layoutXProperty().bind(handlePos2D.xProperty().subtract(widthProperty().divide(2)));
			layoutYProperty().bind(handlePos2D.yProperty().subtract(heightProperty().divide(2)));

			toFront();
		} else {

			disc.setFill(getColour(model.getZone()));
			disc.setStroke(getColour(model.getZone()));

			((Circle) disc).setRadius(RADIUS);

			getChildren().add(disc);

			// A Circle is centred on its local origin, so pinning the pane's origin to the point
			// centres the 4 px dot on it.
			layoutXProperty().bind(handlePos2D.xProperty());
			layoutYProperty().bind(handlePos2D.yProperty());

			toBack();
		}
	}

	/**
	 * Any zone not listed below keeps the dark grey default.
	 */
	private Paint getColour(Coverage.Zone zone) {
		Paint colour = Color.DARKGRAY;
		switch (model.getZone()) {
		case AUDIENCE:
			colour = Color.GREEN;
			break;
		case AVOID:
			colour = Color.RED;
			break;
		case HARD_AVOID:
			colour = Color.BLUE;
			break;
		case DONT_CARE:
			colour = Color.GREY;
			break;
		}
		return colour;
	}

	public ReceiverPoint getModel() {
		return model;
	}

	@Override
	public String toString() {
		return "FxViewerSliceReceiverPoint [model=" + model + ", handlePos2D=" + handlePos2D + "]";
	}
	
	

}
