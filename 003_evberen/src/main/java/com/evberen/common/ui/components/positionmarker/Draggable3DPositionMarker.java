package com.evberen.common.ui.components.positionmarker;

import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.common.ui.components.positionmarker.commands.PositionMarkerCommand;
import com.evberen.common.ui.components.positionmarker.commands.PropertyChangedCallback;
import com.evberen.common.ui.components.positionmarker.factories.ComponentFactory;
import com.evberen.common.ui.components.positionmarker.handles.OriginMarker;
import com.evberen.common.ui.components.positionmarker.handles.SelectableHandle;
import com.evberen.common.ui.components.positionmarker.model.PositionMarkerModel;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Shape3D;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Draggable3DPositionMarker represents a 3D position marker in the UI which can be
 * dragged by the user. The purpose of the class is to encapsulate all handles, interaction with the
 * user, and translating UI interactions into method calls so that calling code does not need to
 * worry about the underlying workings of a position marker.
 */
public class Draggable3DPositionMarker extends PositionMarker {

	/** The logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(Draggable3DPositionMarker.class);

	/** The default size of a position marker in the UI. */
	private static final double DEFAULT_SIZE = 0.2;

	/** No axis - used for the slice view arrow and its drag line. */
	private static final Point3D SLICE_PLAIN = null;
	
	/** The origin of the position marker. */
	private ObjectProperty<Point3D> origin;
	
	private PositionMarkerModel model;
	private PositionMarkerUIService service;
	private PositionMarkerConnector connector;
	
	/** The component factory which is used to instantiate all the various UI componentes. */
	private ComponentFactory componentFactory;
	
	/** The initial drag position - used so that the marker can be moved along the dimensions. */
	private Point3D dragStartPosition;  

	/** A UI state property which tells whether a drag of the marker is in progress. */
	private final BooleanProperty dragInProgress = new SimpleBooleanProperty(false);
	
	/* The command object. */
	private PositionMarkerCommand command;
	
	/**
	 * A change listener that is notified (and listens to) whenever the camera position changes.
	 */
	private ChangeListener<? super Point3D> cameraPositionChangeListener = (val, oldVal, newVal) 
			-> setScaleFactor(service.getZoomFactor(connector.getOriginMarker()));
	
	/**
	 * A change listener that is notified (and listens to) whenever the width of the subscene
	 * changes. The initial value of the width is saved and then compared as part of
	 * calculating the scale factor which is applied to scale the position marker.
	 */
	private ChangeListener<? super Number> subSceneWidthChangeListener = (val, oldVal, newVal) 
			-> setSubSceneWidth((Double) newVal);

	/** The initial width of the subscene. */
	private Double initialSubSceneWidth;
	
	/** The subscene's width. */
	private Double subSceneWidth;
	
	/** The zoom factor. */
	private double zoomFactor = 1;

	/** The scale factor. */
	private double scaleFactor = 1;

	/**
	 * Instantiates a new draggable position marker.
	 *
	 * @param componentFactory The component factory instance.
	 * @param command The {@link PositionMarkerCommand} object.
	 */
	public Draggable3DPositionMarker(ComponentFactory componentFactory, PositionMarkerCommand command) {
		this.componentFactory = componentFactory; 
		
		// the model instance (core logic and state)
		this.model = new PositionMarkerModel(command);
		
		// the connector instance needed to access all the UI parts of a position marker
		this.connector = new PositionMarkerConnector();
		// Set straight after the connector is created and before initObjects, which hands the
		// connector to the component factory.
		this.connector.setFollowRotation(command.getFollowRotation());

		// the service instance
		this.service = PositionMarkerUIService.getInstance();

		// The origin has to exist before initObjects runs, because initialiseOriginMarker and the
		// drag status discs read it. The origin marker then replaces it with scene coordinates.
		this.origin = new SimpleObjectProperty<>(new Point3D(0,0,0));

		setDepthTest(DepthTest.ENABLE);

		// Runs before the command field is assigned and before any callbacks are registered, so
		// the connector holds every component before the first position, tilt or turn update
		// reaches it.
		initObjects();

		// store reference to command
		this.command = command;
		
		// register to listen to any future changes of the underlying data model
		registerPropertyChangedListeners(command);
		
		// rescale the position marker whenever the camera position changes
		service.cameraPositionProperty().addListener(cameraPositionChangeListener);

		// add a listener to monitor whenever the subscene changes in width
		service.subSceneWidthProperty().addListener(subSceneWidthChangeListener);
				
		// Captured last, after the listeners are registered, and never updated afterwards; every
		// later width is compared against this value in calculateScaleFactor.
		this.initialSubSceneWidth = service.getSubSceneWidth();
	}
	
	/**
	 * Removes the listeners added in the constructor. The service is obtained through getInstance
	 * and outlives the marker, so without this call its properties would keep the marker reachable
	 * and keep rescaling it.
	 */
	public void dispose() {
		LOGGER.trace("Disposing {} - unregistering listeners...", this);
		service.cameraPositionProperty().removeListener(cameraPositionChangeListener);
		service.subSceneWidthProperty().removeListener(subSceneWidthChangeListener);
		
		// Disconnects the position, tilt, turn, view mode and disable callbacks so that later
		// command updates no longer reach this marker's connector.
		command.unregisterPropertyChangedListeners();
	}

	/**
	 * Sets the name property of the position marker.
	 *
	 * @param name the name
	 */
	public void setName(String name) {
		connector.setName(name);
	}

	/**
	 * Gets the origin.
	 *
	 * @return the origin
	 */
	public Point3D getOrigin() {
		return this.origin.get();
	}
	
	/**
	 * Gets the scale factor.
	 *
	 * @return the scale factor
	 */
	private double getScaleFactor() {
		
		// parallel camera ==> only the zoom factor applies
		if(service.getCameraProjection() == ViewerModel.Projection.PARALLEL) {
			// The subscene width ratio is ignored for a parallel projection, so resizing the view
			// does not rescale the marker in that mode.
			return this.zoomFactor;
		}
		
		// Under a perspective camera the zoom factor from the camera distance and the subscene
		// width ratio both apply. For example, zoom 2.0 with width ratio 0.5 renders at scale 1.0.
		return this.zoomFactor * this.scaleFactor;
	}

	/**
	 * Update the scale of the position marker.
	 */
	private void updateScale() {
		LOGGER.trace("Setting scale to {} on {}...", getScaleFactor(), connector.getName());
		this.setScaleX(getScaleFactor());
		this.setScaleY(getScaleFactor());
		this.setScaleZ(getScaleFactor());
	}

	/**
	 * Calculate scale factor.
	 */
	private void calculateScaleFactor() {

		// Ratio of the width captured at construction to the current width, so the marker keeps a
		// constant on-screen size as the subscene widens or narrows. For example, 800 / 1000 = 0.8
		// shrinks the marker when the view grows from 800 to 1000. initialSubSceneWidth is only
		// set at the end of the constructor, so a width change fired before then would unbox a
		// null here; a current width of zero gives an infinite factor.
		this.scaleFactor = initialSubSceneWidth / subSceneWidth;

		LOGGER.trace("Calculated scaleFactor={} on {} - initialSubSceneWidth={}, subSceneWidth={}", scaleFactor, connector.getName(), initialSubSceneWidth, subSceneWidth);	
	}

	/**
	 * Sets the sub scene's width property.
	 *
	 * @param subSceneWidth the new sub scene's width property
	 */
	private void setSubSceneWidth(Double subSceneWidth) {

		this.subSceneWidth = subSceneWidth;

		calculateScaleFactor();

		updateScale();
		
	}

	/**
	 * Sets the zoom factor and updates the scale of the position marker.
	 *
	 * @param zoomFactor the new zoom factor
	 */
	private void setZoomFactor(double zoomFactor) {
		LOGGER.trace("Setting zoomFactor to {} on {}...", zoomFactor, connector.getName());

		this.zoomFactor = zoomFactor;
		
		updateScale();
	}

	/**
	 * Sets the scale factor the whole position marker is being rendered with. Internally calculates all required changes
	 * and applies them.
	 *
	 * @param zoomFactor the new scale factor
	 */
	public void setScaleFactor(double zoomFactor) {
		setZoomFactor(zoomFactor);
	}

	/**
	 * Gets the initial position where the drag started.
	 *
	 */
	public Point3D getDragStartPosition() {
		return dragStartPosition;
	}

	/**
	 * Sets the initial position where the drag started.
	 */
	public void setDragStartPosition(Point3D dragStartPosition) {
		this.dragStartPosition = dragStartPosition;
	}

	/**
	 * Checks if a drag is in progress.
	 *
	 * @return true, if a drag is in progress
	 */
	public boolean isDragInProgress() {
		return dragInProgress.get();
	}

	/**
	 * Sets the drag in progress.
	 *
	 * @param dragInProgress the new drag in progress
	 */
	public void setDragInProgress(boolean dragInProgress) {
		this.dragInProgress.set(dragInProgress);
	}
	
	/**
	 * Drag in progress property.
	 *
	 * @return the boolean property
	 */
	public BooleanProperty dragInProgressProperty() {
		return dragInProgress;
	}
	
	/**
	 * Style shapes.
	 *
	 * @param shape the shape
	 * @param colour the colour
	 */
	public void styleShape(Shape3D shape, Color colour) {
		LOGGER.trace("Styling {} with colour {}...", shape, colour);

		final PhongMaterial material = MaterialFactory.createPhongMaterial();

		material.setDiffuseColor(colour);
		(shape).setMaterial(material);

		shape.setDepthTest(DepthTest.INHERIT);
	}

	/**
	 * Highlight.
	 *
	 */
	public void highlight(SelectableHandle handle) {
		LOGGER.trace("About to highlight SelectableHandle {}...", handle);

		connector.highlight(handle);
	}

	/**
	 * Unhighlight.
	 *
	 */
	public void unhighlight(SelectableHandle handle) {
		LOGGER.trace("About to unhighlight SelectableHandle {}...", handle);

		connector.unhighlight(handle);
	}
	
	/**
	 * Select.
	 *
	 * @param handle the handle
	 */
	public void select(SelectableHandle handle) {
		LOGGER.trace("About to select SelectableHandle {}...", handle);

		connector.select(handle);
	}
	
	/**
	 * Deselect.
	 *
	 * @param handle the handle
	 */
	public void deselect(SelectableHandle handle) {
		LOGGER.trace("About to deselect SelectableHandle {}...", handle);

		connector.deselect(handle);
	}

	/**
	 * Register any listeners so that property updates passed via the command can be received.
	 *
	 * @param command the command object which passes the property callbacks
	 */
	private void registerPropertyChangedListeners(PositionMarkerCommand command) { 
		// apply translation
		PropertyChangedCallback<Point3D> positionPropertyChangedCallback = new PropertyChangedCallback<Point3D>() {
			@Override
			public Boolean apply(Point3D position)
			{
				LOGGER.trace("Receiving update of entity changed - new position is {}", position);
		
				// update the position marker
				connector.updatePosition(position);
		
				// return
				return true;
			}
		};
		command.setPositionPropertyChangedCallback(positionPropertyChangedCallback);
		
		PropertyChangedCallback<Double> tiltPropertyChangedCallback = new PropertyChangedCallback<Double>() {
			@Override
			public Boolean apply(Double tilt)
			{
				LOGGER.trace("Receiving update of entity changed - new tilt is {} degrees", tilt);
		
				// update the position marker
				connector.updateTilt(tilt);
		
				// return
				return true;
			}
		};
		command.setTiltPropertyChangedCallback(tiltPropertyChangedCallback);

		PropertyChangedCallback<Double> turnPropertyChangedCallback = new PropertyChangedCallback<Double>() {
			@Override
			public Boolean apply(Double turn)
			{
				LOGGER.trace("Receiving update of entity changed - new turn is {} degrees", turn);
		
				// update the position marker
				connector.updateTurn(turn);
		
				// return
				return true;
			}
		};
		command.setTurnPropertyChangedCallback(turnPropertyChangedCallback);

		PropertyChangedCallback<Boolean> viewModeChangedCallback = new PropertyChangedCallback<Boolean>() {
			@Override
			public Boolean apply(Boolean sliceView)
			{
				LOGGER.trace("Receiving update of slice view changed - in slice view mode={}", sliceView);
		
				// set slice view mode
				connector.setSliceViewMode(sliceView);
		
				// return
				return true;
			}
		};
		command.setViewModeChangedCallback(viewModeChangedCallback);
		
		
		PropertyChangedCallback<Boolean> disabledPropertyChangedCallback = new PropertyChangedCallback<Boolean>() {
			@Override
			public Boolean apply(Boolean disable)
			{
				LOGGER.trace("Receiving update of disable property changed - disable={}", disable);
		
				disable(disable);
		
				// return
				return true;
			}
		};
		command.setDisablePropertyChangedCallback(disabledPropertyChangedCallback);

		// Called only after all five callbacks are set, so the first notification the command
		// sends can already reach the connector.
		command.registerPropertyChangedListeners();
		
	}

	/**
	 * Enables or disables the marker.
	 *
	 * @param disable the disable
	 */
	private void disable(Boolean disable) {
		// The Group's own disable flag is set first, so the node stops taking input before the
		// connector changes the look of its handles.
		setDisable(disable);   
		
		// Unboxes the value, so a null from the command callback throws here.
		if(disable == true) {
			connector.disable();
		}
		else {
			connector.enable();
		}
	}

	/**
	 * Initialise origin marker.
	 *
	 * @param radius the radius
	 * @return the origin marker
	 */
	private OriginMarker initialiseOriginMarker(double radius) {
		OriginMarker originMarker = componentFactory.getOriginMarker(radius, getOrigin());

		// origin marker is connector local coordinate - need to convert to Scene coordinates
		// so that any calculations in absolute coordinates are easier
		Point3D localOriginInScene = originMarker.localToScene(getOrigin());

		LOGGER.trace("Updating origin from {} to Scene coordinates {}", this.origin.get(), localOriginInScene);
		this.origin.set(localOriginInScene);

		return originMarker;
	}
	
	/**
	 * Create and position all required objects.
	 */
	private void initObjects() {
		connector.setModel(model);
		connector.setPositionMarker(this);

		// origin marker
		connector.setOriginMarker(this.initialiseOriginMarker(0.05));

		connector.setPlaneGroup(componentFactory.getPlaneGroup(connector, DEFAULT_SIZE));
		
		// Each arrow sits 12 × DEFAULT_SIZE = 2.4 units out along its own axis. It is offset by
		// half its size, 0.1, on the other two axes and rotated so that it points along that axis.
		connector.setArrowUp(componentFactory.getDraggableArrow(connector, DEFAULT_SIZE, Rotate.Z_AXIS,
				new Translate(-DEFAULT_SIZE/2.0, -DEFAULT_SIZE/2.0, 12.0 * DEFAULT_SIZE), new Rotate(45.0, Rotate.Z_AXIS)));
		
		connector.setArrowForward(componentFactory.getDraggableArrow(connector, DEFAULT_SIZE, Rotate.X_AXIS,
				new Translate(12.0 * DEFAULT_SIZE, -DEFAULT_SIZE/2.0, -DEFAULT_SIZE/2.0), new Rotate(90.0, Rotate.X_AXIS), new Rotate(90.0, Rotate.Y_AXIS), new Rotate(-45.0, Rotate.Z_AXIS)));

		connector.setArrowLeft(componentFactory.getDraggableArrow(connector, DEFAULT_SIZE, Rotate.Y_AXIS, 
				new Translate(-DEFAULT_SIZE/2.0, 12.0 * DEFAULT_SIZE, -DEFAULT_SIZE/2.0), new Rotate(-90.0, Rotate.X_AXIS), new Rotate(45.0, Rotate.Z_AXIS)));

		// movement "drag" lines
		connector.setArrowDragUpLine(componentFactory.getArrowDragLine(connector, DEFAULT_SIZE, Rotate.Z_AXIS));
		connector.setArrowDragForwardLine(componentFactory.getArrowDragLine(connector, DEFAULT_SIZE, Rotate.X_AXIS));
		connector.setArrowDragLeftLine(componentFactory.getArrowDragLine(connector, DEFAULT_SIZE, Rotate.Y_AXIS));
		
		// The rotate controls are placed 0.8 units out, matching the 0.8 radius of their drag
		// status discs below.
		connector.setRotateYControl(componentFactory.getDraggableRotateControl(connector, DEFAULT_SIZE, Rotate.Y_AXIS,
				new Translate(0.8 , 0, 0)));
		connector.setRotateZControl(componentFactory.getDraggableRotateControl(connector, DEFAULT_SIZE, Rotate.Z_AXIS, 
				new Translate(0 , 0.8, 0 )));
		
		connector.setRotateYDragStatusDisc(componentFactory.getDragStatusDisc(connector, 0.8, Rotate.Y_AXIS, getOrigin()));
		connector.setRotateZDragStatusDisc(componentFactory.getDragStatusDisc(connector, 0.8, Rotate.Z_AXIS, getOrigin()));
		
		// slice view
		connector.setSliceXArrow(componentFactory.getDraggableArrow(connector, DEFAULT_SIZE, SLICE_PLAIN,
				new Translate(12.0 * DEFAULT_SIZE, 0, -DEFAULT_SIZE/2.0), new Rotate(90.0, Rotate.X_AXIS), new Rotate(90.0, Rotate.Y_AXIS)));		
		
		// slice view "drag" line
		connector.setSliceXArrowDragLine(componentFactory.getArrowDragLine(connector, DEFAULT_SIZE, SLICE_PLAIN));
		
		// add all the objects to the scene
		getChildren().addAll(connector.getComponents());
	}

	/**
	 * Translate the whole position marker to a new point in 3D space.
	 *
	 * @param position the new position to translate to
	 */
	public void translate(Point3D position) {
		this.model.translate(position);
	}
	
	/**
	 * Rotate the whole position marker along a specified axis.
	 *
	 * @param angle the angle in degrees to rotate by
	 * @param axis the axis to rotate around
	 */
	public void rotate(double angle, Point3D axis) {
		this.model.rotate(angle, axis);
	}

	public String toString() {
		return "Draggable3DPositionMarker [name=" + this.connector.getName() + "]";
	}
}
