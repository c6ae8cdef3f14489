package com.evberen.common.javafx.components.fxviewer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;
import javafx.geometry.Point3D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

/**
 * Model of an {@link FXViewer}: the content (scene groups and the transforms applied to them) and
 * the camera state.
 * <p>
 * The camera orbits around the rotation centre: the horizontal viewing rotation turns about the
 * vertical axis, the vertical viewing rotation tilts about the horizontal screen axis, and the
 * viewing translation places the camera relative to the rotation centre in the rotated frame (its z
 * is minus the distance in front of the centre). The viewing position is the same translation as a
 * point. In the parallel projection one pixel shows {@code metresPerPixel} units of the content.
 * <p>
 * View points, camera presets and fitting need the viewer; the viewer attaches itself to the model
 * it creates.
 */
public class ViewerModel {

	public enum Projection {
		PERSPECTIVE, PARALLEL
	}

	/** What a drag with the primary mouse button does. */
	public enum MouseAction {
		ORBIT, MOVE
	}

	/** Restrictions of the camera movement. */
	public enum Constraint {
		/** The viewing angles can't be changed by the mouse or keyboard. */
		LOCK_ORBIT
	}

	/**
	 * Model of the small axis cross shown in the corner of the viewer.
	 */
	public static class MiniAxisViewModel {

		private final BooleanProperty yAxisVisible = new SimpleBooleanProperty(this, "yAxisVisible", true);
		private final ObjectProperty<Transform> lockToTransform = new SimpleObjectProperty<>(this, "lockToTransform");

		public boolean isYAxisVisible() {
			return yAxisVisible.get();
		}

		public void setYAxisVisible(boolean visible) {
			yAxisVisible.set(visible);
		}

		public BooleanProperty yAxisVisibleProperty() {
			return yAxisVisible;
		}

		/**
		 * @return the fixed view rotation the axis cross shows, or null to follow the camera
		 */
		public Transform getLockToTransform() {
			return lockToTransform.get();
		}

		public void setLockToTransform(Transform transform) {
			lockToTransform.set(transform);
		}

		public ObjectProperty<Transform> lockToTransformProperty() {
			return lockToTransform;
		}
	}

	/**
	 * The camera starts 10 units in front of the rotation centre (z = -10), looking straight at
	 * it.
	 */
	private final Translate viewingTranslate = new Translate(0, 0, -10);
	private final Rotate horViewingRotate = new Rotate(0, Rotate.Y_AXIS);
	private final Rotate verViewingRotate = new Rotate(0, Rotate.X_AXIS);

	private final ObservableList<Group> sceneGroupList = FXCollections.observableArrayList();
	private final ObservableList<Transform> sceneTransformList = FXCollections.observableArrayList();

	/**
	 * The initial centre is a default centre that already has a point (the origin).
	 * setRotationCenter does not resolve it again unless it is replaced.
	 */
	private final ObjectProperty<RotationCenter> rotationCenter = new SimpleObjectProperty<>(this, "rotationCenter",
			new RotationCenter(Point3D.ZERO, true));
	private final ObjectProperty<Projection> projection = new SimpleObjectProperty<>(this, "projection",
			Projection.PERSPECTIVE);
	/**
	 * For example, an 800 px wide parallel view shows 800 × 0.05 = 40 units of content.
	 */
	private final DoubleProperty metresPerPixel = new SimpleDoubleProperty(this, "metresPerPixel", 0.05);
	/**
	 * With the default 0.05 units per pixel, a 600 px high view is 30 units high and shows 10 × 30
	 * = 300 units of depth.
	 */
	private final DoubleProperty viewDepthScale = new SimpleDoubleProperty(this, "viewDepthScale", 10.0);
	private final ObjectProperty<MouseAction> defaultMouseAction = new SimpleObjectProperty<>(this,
			"defaultMouseAction", MouseAction.ORBIT);
	private final ObservableSet<Constraint> constraints = FXCollections.observableSet();

	private final BooleanProperty axisVisible = new SimpleBooleanProperty(this, "axisVisible", true);
	private final StringProperty xAxisPositiveLabel = new SimpleStringProperty(this, "xAxisPositiveLabel");
	private final StringProperty xAxisNegativeLabel = new SimpleStringProperty(this, "xAxisNegativeLabel");
	private final StringProperty yAxisPositiveLabel = new SimpleStringProperty(this, "yAxisPositiveLabel");
	private final StringProperty yAxisNegativeLabel = new SimpleStringProperty(this, "yAxisNegativeLabel");
	private final StringProperty zAxisPositiveLabel = new SimpleStringProperty(this, "zAxisPositiveLabel");
	private final StringProperty zAxisNegativeLabel = new SimpleStringProperty(this, "zAxisNegativeLabel");
	private final MiniAxisViewModel miniAxisViewModel = new MiniAxisViewModel();

	/**
	 * The map holds one label per node, so attaching a second label to a node replaces the first.
	 */
	private final ObservableMap<Node, Region> labels2D = FXCollections.observableHashMap();
	private final BooleanProperty labelContent2DVisible = new SimpleBooleanProperty(this, "labelContent2DVisible", true);
	private final ObjectProperty<Cursor> cursor = new SimpleObjectProperty<>(this, "cursor");

	/**
	 * These two flags are plain fields, not properties, so changing them notifies no one. They are
	 * read only when a preset or projection change is applied.
	 */
	private boolean animatedTransition;
	private boolean suppressViewpointFit;

	/** The viewer showing this model; set by the viewer. */
	private FXViewer viewer;

	public ViewerModel() {
		// The labels are filled here so the axis label properties never start out null.
		configureDefaultAxisLabels();
	}

	/**
	 * While no viewer is set, view points and presets are applied by the model itself, without
	 * fitting or animation.
	 */
	void setViewer(FXViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @return the live list of groups shown by the viewer
	 */
	public ObservableList<Group> getSceneGroupList() {
		return sceneGroupList;
	}

	/**
	 * @return the live list of transforms applied to all scene groups
	 */
	public ObservableList<Transform> getSceneTransformList() {
		return sceneTransformList;
	}

	public Translate getViewingTranslate() {
		return viewingTranslate;
	}

	public Rotate getHorViewingRotate() {
		return horViewingRotate;
	}

	public Rotate getVerViewingRotate() {
		return verViewingRotate;
	}

	/**
	 * @return the viewing translation as a point
	 */
	public Point3D getViewingPosition() {
		// This is a new point holding the values at the time of the call; it does not follow later
		// camera moves.
		return new Point3D(viewingTranslate.getX(), viewingTranslate.getY(), viewingTranslate.getZ());
	}

	/**
	 * The coordinates change one at a time, so listeners on the translate can see a mix of old and
	 * new values between these calls.
	 */
	public void setViewingPosition(double x, double y, double z) {
		viewingTranslate.setX(x);
		viewingTranslate.setY(y);
		viewingTranslate.setZ(z);
	}

	public RotationCenter getRotationCenter() {
		return rotationCenter.get();
	}

	/**
	 * Sets the rotation centre; a default centre (or null) is resolved to the centre of the content.
	 */
	public void setRotationCenter(RotationCenter center) {
		// Only a null centre or a default centre without a point is resolved. A non-default centre
		// with a null point is stored as given, and a default centre that already has a point
		// keeps it.
		if (center == null || (center.isDefaultRotCenter() && center.getPoint() == null)) {
			// The content centre is read once, at this call, so later content changes don't move
			// the centre. Without a viewer the origin stands in for the content centre.
			center = new RotationCenter(viewer == null ? Point3D.ZERO : viewer.getContentCenter(), true);
		}
		// RotationCenter does not override equals, so each new instance notifies listeners, even
		// when the point is the same.
		rotationCenter.set(center);
	}

	public ObjectProperty<RotationCenter> rotationCenterProperty() {
		return rotationCenter;
	}

	public Projection getProjection() {
		return projection.get();
	}

	/**
	 * Changes the projection; the viewer then fits the content again unless
	 * {@link #setSuppressViewpointFit(boolean)} is on.
	 */
	public void setProjection(Projection value) {
		projection.set(value);
	}

	public ObjectProperty<Projection> projectionProperty() {
		return projection;
	}

	public double getMetresPerPixel() {
		return metresPerPixel.get();
	}

	public void setMetresPerPixel(double value) {
		metresPerPixel.set(value);
	}

	public DoubleProperty metresPerPixelProperty() {
		return metresPerPixel;
	}

	/**
	 * @return how many times the visible depth of the parallel projection exceeds its height
	 */
	public double getViewDepthScale() {
		return viewDepthScale.get();
	}

	public void setViewDepthScale(double value) {
		viewDepthScale.set(value);
	}

	public DoubleProperty viewDepthScaleProperty() {
		return viewDepthScale;
	}

	public MouseAction getDefaultMouseAction() {
		return defaultMouseAction.get();
	}

	public void setDefaultMouseAction(MouseAction action) {
		defaultMouseAction.set(action);
	}

	public ObjectProperty<MouseAction> defaultMouseActionProperty() {
		return defaultMouseAction;
	}

	/**
	 * @return the live set of camera constraints
	 */
	public ObservableSet<Constraint> getConstraints() {
		return constraints;
	}

	public boolean isAxisVisible() {
		return axisVisible.get();
	}

	public void setAxisVisible(boolean visible) {
		axisVisible.set(visible);
	}

	public BooleanProperty axisVisibleProperty() {
		return axisVisible;
	}

	public StringProperty xAxisPositiveLabelProperty() {
		return xAxisPositiveLabel;
	}

	public void setXAxisPositiveLabel(String label) {
		xAxisPositiveLabel.set(label);
	}

	public StringProperty xAxisNegativeLabelProperty() {
		return xAxisNegativeLabel;
	}

	public void setXAxisNegativeLabel(String label) {
		xAxisNegativeLabel.set(label);
	}

	public StringProperty yAxisPositiveLabelProperty() {
		return yAxisPositiveLabel;
	}

	public StringProperty yAxisNegativeLabelProperty() {
		return yAxisNegativeLabel;
	}

	public StringProperty zAxisPositiveLabelProperty() {
		return zAxisPositiveLabel;
	}

	public void setZAxisPositiveLabel(String label) {
		zAxisPositiveLabel.set(label);
	}

	public StringProperty zAxisNegativeLabelProperty() {
		return zAxisNegativeLabel;
	}

	public void setZAxisNegativeLabel(String label) {
		zAxisNegativeLabel.set(label);
	}

	/**
	 * Labels the axis ends with the axis names: X, -X, Y, -Y, Z, -Z.
	 */
	public void configureDefaultAxisLabels() {
		xAxisPositiveLabel.set("X");
		xAxisNegativeLabel.set("-X");
		yAxisPositiveLabel.set("Y");
		yAxisNegativeLabel.set("-Y");
		zAxisPositiveLabel.set("Z");
		zAxisNegativeLabel.set("-Z");
	}

	public MiniAxisViewModel getMiniAxisViewModel() {
		return miniAxisViewModel;
	}

	/**
	 * Shows a 2D label over a node of the content; the viewer keeps it above the node.
	 */
	public void attach2DLabel(Node node, Region label) {
		labels2D.put(node, label);
	}

	public void detach2DLabel(Node node) {
		labels2D.remove(node);
	}

	public void detachAll2DLabels() {
		labels2D.clear();
	}

	/**
	 * @return the label attached to the node, or null
	 */
	public Region get2DLabel(Node node) {
		return labels2D.get(node);
	}

	/**
	 * @return the live map of the attached labels by node
	 */
	public ObservableMap<Node, Region> getLabels2D() {
		return labels2D;
	}

	public boolean isLabelContent2DVisible() {
		return labelContent2DVisible.get();
	}

	public void setLabelContent2DVisible(boolean visible) {
		labelContent2DVisible.set(visible);
	}

	public BooleanProperty labelContent2DVisibleProperty() {
		return labelContent2DVisible;
	}

	public Cursor getCursor() {
		return cursor.get();
	}

	/**
	 * Sets the mouse cursor over the 3D view.
	 */
	public void setCursor(Cursor value) {
		cursor.set(value);
	}

	public ObjectProperty<Cursor> cursorProperty() {
		return cursor;
	}

	/**
	 * @return true if camera presets are applied with an animation
	 */
	public boolean isAnimatedTransition() {
		return animatedTransition;
	}

	public void setAnimatedTransition(boolean animatedTransition) {
		this.animatedTransition = animatedTransition;
	}

	public boolean isSuppressViewpointFit() {
		return suppressViewpointFit;
	}

	/**
	 * While on, a projection change keeps the camera instead of fitting the content again.
	 */
	public void setSuppressViewpointFit(boolean suppressViewpointFit) {
		this.suppressViewpointFit = suppressViewpointFit;
	}

	/**
	 * Turns the camera to the view point and fits the content, at once.
	 */
	public void setViewPoint(ViewPoint viewPoint) {
		applyViewPoint(viewPoint, false);
	}

	/**
	 * Turns the camera to the view point and fits the content, with an animation.
	 */
	public void setViewPointAnimated(ViewPoint viewPoint) {
		applyViewPoint(viewPoint, true);
	}

	private void applyViewPoint(ViewPoint viewPoint, boolean animated) {
		if (viewer != null) {
			viewer.applyViewPoint(viewPoint, animated);
		} else if (viewPoint.getHorAngle() != null) {
			horViewingRotate.setAngle(viewPoint.getHorAngle());
			// The vertical angle is unboxed without a null check. This holds only because every
			// view point with a horizontal angle also has a vertical one.
			verViewingRotate.setAngle(viewPoint.getVerAngle());
		}
	}

	/**
	 * Moves the camera to the preset (animated if {@link #isAnimatedTransition()}), then calls the
	 * preset's finished handler.
	 */
	public void setCameraPreset(CameraPreset preset) {
		// The viewer handles the whole preset, including the animation and the finished handler.
		// The steps below run only without a viewer and ignore animatedTransition.
		if (viewer != null) {
			viewer.applyCameraPreset(preset, animatedTransition);
			return;
		}
		// A preset without a projection keeps the current one.
		if (preset.getProjection() != null) {
			projection.set(preset.getProjection());
		}
		horViewingRotate.setAngle(preset.getHorAngle());
		verViewingRotate.setAngle(preset.getVerAngle());
		setViewingPosition(preset.getXPos(), preset.getYPos(), preset.getZPos());
		// This sets the property directly, skipping the resolution in setRotationCenter. The
		// preset centre is marked non-default, so it stays fixed at its given point.
		rotationCenter.set(new RotationCenter(new Point3D(preset.getxRotCenter(), preset.getyRotCenter(), preset.getzRotCenter()), false));
		if (preset.getFinishedHandler() != null) {
			// The handler runs synchronously, after all camera values are set, with a new event
			// that has no source.
			preset.getFinishedHandler().handle(new javafx.event.ActionEvent());
		}
	}
}
