package com.evberen.common.javafx.components.fxviewer;

import com.evberen.common.javafx.components.fxviewer.handler.AbstractViewerHandler;
import com.evberen.common.javafx.components.fxviewer.handler.EventType;
import com.evberen.common.javafx.components.fxviewer.handler.ViewerEvent;
import com.sun.javafx.geom.PickRay;
import com.sun.javafx.geom.Vec3d;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Camera;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.ParallelCamera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Line;
import javafx.scene.shape.Sphere;
import javafx.scene.text.Text;
import javafx.scene.transform.Affine;
import javafx.scene.transform.NonInvertibleTransformException;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A 3D viewer: a {@link SubScene} showing the scene groups of its {@link ViewerModel}, with a
 * perspective or parallel camera that orbits around a rotation centre, standard view points, fitting
 * to the content, camera presets, typed viewer events for registered handlers, and a 2D overlay
 * whose points can be attached to 3D points.
 * <p>
 * Scene graph: the content group applies the coordinate system transform (content coordinates to
 * the viewer's Y-down frame) and holds the scene groups (under the scene transforms of the model)
 * and the axes. The viewing group is the camera rig: it is translated to the rotation centre, turned
 * by the horizontal and vertical viewing rotations, and translated by the viewing translation; the
 * cameras sit at its origin looking along its +Z axis.
 * <p>
 * The viewer itself does not react to the mouse; subclasses add the camera controls.
 */
public class FXViewer extends AnchorPane {

	private static final Logger LOGGER = LoggerFactory.getLogger(FXViewer.class);

	/** Node property key: a top-level scene group with this property set to TRUE is not fitted. */
	public static final String EXCLUDE_FROM_FIT = "fxviewer.excludeFromFit";

	/**
	 * Vertical field of view, in degrees. The projection and the pick ray use it too. For example,
	 * a height of 600 gives a focal length of 300 / tan 15° ≈ 1119.6 pixels.
	 */
	private static final double FIELD_OF_VIEW = 30.0;
	/**
	 * Fitting adds 10% to the radius of the bounds.
	 */
	private static final double FIT_MARGIN = 1.1;
	/**
	 * The mini axis pane is 80 pixels square; each axis line reaches 28 pixels from its centre.
	 */
	private static final double MINI_AXIS_SIZE = 80.0;
	private static final double MINI_AXIS_LENGTH = 28.0;

	private final ViewerModel model;
	private final Transform coordinateSystemTransform;

	private final Group rootGroup = new Group();
	private final Group contentGroup = new Group();
	private final Group sceneGroup = new Group();
	private final Group axisGroup = new Group();
	/**
	 * The axes are unit length, scaled here. applyViewPoint sets the scale to the content radius,
	 * at least 5.
	 */
	private final Scale axisScale = new Scale(10, 10, 10);
	private final Group viewingGroup = new Group();
	/**
	 * Moves the rig to the rotation centre. An affine rather than a translate, so the viewing frame
	 * of the camera controls (all rig transforms but translates and scales) has its origin at the
	 * rotation centre.
	 */
	private final Affine pivotTranslate = new Affine();
	/**
	 * A fixed-eye camera sits at the rig origin and looks along +Z, which is what
	 * projectRootToViewer assumes.
	 */
	private final PerspectiveCamera perspectiveCamera = new PerspectiveCamera(true);
	private final ParallelCamera parallelCamera = new ParallelCamera();
	private final Scale parallelScale = new Scale();
	private final Translate parallelCentering = new Translate();
	private final SubScene subScene;

	private final Pane overlayPane = new Pane();
	private final Pane labelsPane = new Pane();
	/**
	 * Each label's listener is kept so it can be removed from its node when the label goes.
	 */
	private final Map<Node, ChangeListener<Transform>> labelNodeListeners = new HashMap<>();
	private final Pane miniAxisPane = new Pane();
	private final Line[] miniAxisLines = new Line[3];
	private final Text[] miniAxisTexts = new Text[3];

	/**
	 * Copy-on-write, so a handler may register or unregister handlers while an event is being
	 * fired.
	 */
	private final List<AbstractViewerHandler> handlers = new CopyOnWriteArrayList<>();
	private final List<AttachedPoint2D> attachedPoints = new ArrayList<>();
	private final AdvCamera advCamera = new AdvCamera();
	private final List<AttachedPoint2D> axisLabelPoints = new ArrayList<>();

	/**
	 * Both fields are null whenever no camera move is running.
	 */
	private Timeline transition;
	private Runnable transitionFinish;
	/**
	 * Holds a view point requested before the viewer had a size; it is fitted once both sides are
	 * positive.
	 */
	private ViewPoint pendingViewPoint;
	/**
	 * This flag is false only while setRotationCenterUncompensated runs.
	 */
	private boolean compensateRotationCenter = true;

	public FXViewer() {
		this(SceneAntialiasing.BALANCED, new Affine());
	}

	/**
	 * @param antialiasing antialiasing of the sub scene
	 * @param coordinateSystemTransform maps content coordinates into the viewer frame (Y down)
	 */
	public FXViewer(SceneAntialiasing antialiasing, Transform coordinateSystemTransform) {
		this.coordinateSystemTransform = coordinateSystemTransform;
		// This runs from the constructor, so an override runs before the subclass's field
		// initialisers and must not use them.
		model = createViewerModel();
		model.setViewer(this);

		// The group mirrors the model lists; change the model lists, not the group.
		Bindings.bindContent(sceneGroup.getChildren(), model.getSceneGroupList());
		Bindings.bindContent(sceneGroup.getTransforms(), model.getSceneTransformList());
		contentGroup.getTransforms().add(coordinateSystemTransform);
		contentGroup.getChildren().addAll(sceneGroup, axisGroup);

		// Order matters: camera position = pivot + Rhor·Rver·translation, so the translation acts
		// in the rotated frame.
		viewingGroup.getTransforms().addAll(pivotTranslate, model.getHorViewingRotate(), model.getVerViewingRotate(),
				model.getViewingTranslate());
		// Transforms apply last to first, so viewer pixel (w/2, h/2) maps to the rig origin and
		// one pixel spans metresPerPixel.
		parallelCamera.getTransforms().addAll(parallelScale, parallelCentering);
		perspectiveCamera.setFieldOfView(FIELD_OF_VIEW);
		// A point-sized node at the camera position, so the bounds of the viewing group locate the camera.
		Sphere eye = new Sphere(1.0e-4);
		eye.setMouseTransparent(true);
		viewingGroup.getChildren().addAll(perspectiveCamera, parallelCamera, eye);

		rootGroup.getChildren().addAll(contentGroup, viewingGroup, initLights());

		// The 1×1 size is replaced through the bindings below; the sub scene has a depth buffer.
		subScene = new SubScene(rootGroup, 1, 1, true, antialiasing);
		// Unmanaged, so the AnchorPane does not lay it out; its size comes only from the bindings.
		subScene.setManaged(false);
		subScene.setFill(Color.WHITE);
		subScene.widthProperty().bind(widthProperty());
		subScene.heightProperty().bind(heightProperty());

		overlayPane.setManaged(false);
		// Not picked on bounds, so clicks on empty overlay areas reach the sub scene.
		overlayPane.setPickOnBounds(false);
		labelsPane.setManaged(false);
		labelsPane.setPickOnBounds(false);
		labelsPane.visibleProperty().bind(model.labelContent2DVisibleProperty());
		miniAxisPane.setManaged(false);
		miniAxisPane.setMouseTransparent(true);
		// Stacking from bottom to top: the 3D view, the labels, the overlay, then the mini axis.
		getChildren().addAll(subScene, labelsPane, overlayPane, miniAxisPane);

		// initAxes attaches label points before the camera is set; updateCamera below projects
		// them again.
		initAxes();
		initMiniAxis();
		installMouseHandlers();
		installListeners();
		// Sets the sub scene camera and the clipping for the first time.
		updateCamera();
	}

	/**
	 * Creates the model of this viewer; called once from the constructor.
	 */
	protected ViewerModel createViewerModel() {
		return new ViewerModel();
	}

	/**
	 * Creates the lights of the scene: an ambient light, a light above and a light in front that
	 * turns with the horizontal viewing rotation. Called once from the constructor, after the model
	 * exists.
	 */
	protected Group initLights() {
		AmbientLight ambientLight = new AmbientLight(Color.gray(0.35));
		PointLight topLight = new PointLight(Color.gray(0.5));
		// Negative Y is up in the viewer frame.
		topLight.setTranslateY(-700);
		Group frontLightGroup = new Group();
		// Shares the model's horizontal rotation, so this light turns with the camera horizontally
		// but not vertically.
		frontLightGroup.getTransforms().setAll(model.getHorViewingRotate());
		PointLight frontLight = new PointLight(Color.gray(0.5));
		frontLight.setTranslateY(-300);
		frontLight.setTranslateZ(-900);
		frontLightGroup.getChildren().add(frontLight);
		return new Group(ambientLight, topLight, frontLightGroup);
	}

	public ViewerModel getModel() {
		return model;
	}

	public SubScene getViewerSubScene() {
		return subScene;
	}

	/**
	 * @return the camera rig group (rotation centre, viewing rotations and translation)
	 */
	public Group getViewingGroup() {
		return viewingGroup;
	}

	/**
	 * @return the camera of the current projection
	 */
	public Camera getCamera() {
		return model.getProjection() == ViewerModel.Projection.PARALLEL ? parallelCamera : perspectiveCamera;
	}

	public AdvCamera getAdvCamera() {
		return advCamera;
	}

	/**
	 * @return the transform from content coordinates to the viewer frame
	 */
	public Transform getCoordinateSystemTransform() {
		return coordinateSystemTransform;
	}

	public void registerHandler(AbstractViewerHandler handler) {
		// A handler that is already registered is not added twice.
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public void unregisterHandler(AbstractViewerHandler handler) {
		handlers.remove(handler);
	}

	// ---------------------------------------------------------------------------------------------
	// 2D overlay

	public void addOverlay2DNodes(Node... nodes) {
		overlayPane.getChildren().addAll(nodes);
	}

	public void removeOverlay2DNodes(Node... nodes) {
		overlayPane.getChildren().removeAll(nodes);
	}

	/**
	 * Attaches a 2D overlay point to a 3D point (content coordinates).
	 */
	public AttachedPoint2D attach2DPoint(Point3D point) {
		AttachedPoint2D attached = new AttachedPoint2D(point);
		attachedPoints.add(attached);
		updateAttachedPoint(attached);
		return attached;
	}

	public void detach2DPoint(AttachedPoint2D point) {
		// The detached point keeps its last position.
		attachedPoints.remove(point);
	}

	/**
	 * Recomputes the 2D positions of all attached points.
	 */
	public void updateAttached2DPoints() {
		updateAttached2DPoints(attachedPoints);
	}

	/**
	 * Recomputes the 2D positions of the given attached points (after their 3D points changed).
	 */
	public void updateAttached2DPoints(Collection<AttachedPoint2D> points) {
		// Iterates over a copy, so listeners on x or y may attach or detach points meanwhile.
		for (AttachedPoint2D point : new ArrayList<>(points)) {
			updateAttachedPoint(point);
		}
	}

	private void updateAttachedPoint(AttachedPoint2D point) {
		// A point without a 3D point gets NaN coordinates.
		Point2D projected = point.getPoint3D() == null ? null : projectToViewer(point.getPoint3D());
		if (projected == null) {
			point.setPosition(Double.NaN, Double.NaN);
		} else {
			point.setPosition(projected.getX(), projected.getY());
		}
	}

	/**
	 * Projects a point of the content onto the viewer.
	 *
	 * @return viewer coordinates (pixels), or null if the point is behind the perspective camera
	 */
	public Point2D projectToViewer(Point3D contentPoint) {
		return projectRootToViewer(contentToRoot(contentPoint));
	}

	/**
	 * Projects a point of the viewer frame (sub scene root coordinates) onto the viewer.
	 */
	private Point2D projectRootToViewer(Point3D rootPoint) {
		// Converts from root to rig to camera coordinates.
		Point3D camPoint = getCamera().parentToLocal(viewingGroup.parentToLocal(rootPoint));
		if (model.getProjection() == ViewerModel.Projection.PARALLEL) {
			// Camera-local x and y of the parallel camera are already viewer pixels; depth is
			// ignored, so this never returns null.
			return new Point2D(camPoint.getX(), camPoint.getY());
		}
		// Points on or behind the eye plane have no projection; this also keeps the division below
		// from using zero.
		if (camPoint.getZ() <= 1.0e-9) {
			return null;
		}
		// For example, with a height of 600, f ≈ 1119.6, so a camera point (100, 0, 1000) lands
		// 112 pixels right of the centre.
		double f = getHeight() / 2.0 / Math.tan(Math.toRadians(FIELD_OF_VIEW / 2.0));
		return new Point2D(getWidth() / 2.0 + f * camPoint.getX() / camPoint.getZ(),
				getHeight() / 2.0 + f * camPoint.getY() / camPoint.getZ());
	}

	private void updateOverlay() {
		updateAttached2DPoints();
		updateMiniAxis();
		updateLabels();
	}

	/**
	 * Removal is handled before addition, so putting a new label on an existing node swaps both
	 * label and listener in one change.
	 */
	private void onLabelsChanged(MapChangeListener.Change<? extends Node, ? extends Region> change) {
		Node node = change.getKey();
		if (change.wasRemoved()) {
			labelsPane.getChildren().remove(change.getValueRemoved());
			ChangeListener<Transform> listener = labelNodeListeners.remove(node);
			if (listener != null) {
				node.localToSceneTransformProperty().removeListener(listener);
			}
		}
		if (change.wasAdded()) {
			Region label = change.getValueAdded();
			labelsPane.getChildren().add(label);
			// Follows the node's own moves; camera moves reach the labels through updateOverlay.
			ChangeListener<Transform> listener = (obs, oldValue, newValue) -> updateLabel(node, label);
			labelNodeListeners.put(node, listener);
			node.localToSceneTransformProperty().addListener(listener);
			updateLabel(node, label);
		}
	}

	private void updateLabels() {
		model.getLabels2D().forEach(this::updateLabel);
	}

	/**
	 * Places the label centred above the top of the node's bounds (hidden when behind the camera).
	 */
	private void updateLabel(Node node, Region label) {
		// For a node inside the sub scene these are sub scene root coordinates, the frame
		// projectRootToViewer expects.
		Bounds b = node.localToScene(node.getBoundsInLocal());
		// Min Y is the top because Y points down.
		Point2D p = b.isEmpty() ? null : projectRootToViewer(new Point3D(b.getCenterX(), b.getMinY(), b.getCenterZ()));
		if (p == null) {
			// The label is moved off screen rather than hidden, so its own visible flag is left to
			// its owner.
			label.relocate(-10000, -10000);
			return;
		}
		// Autosized first, so its size is known for centring; it sits 4 pixels above the point.
		label.autosize();
		label.relocate(p.getX() - label.getWidth() / 2.0, p.getY() - label.getHeight() - 4.0);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		overlayPane.resizeRelocate(0, 0, getWidth(), getHeight());
		labelsPane.resizeRelocate(0, 0, getWidth(), getHeight());
		// Label positions depend on the viewer size.
		updateLabels();
		// The mini axis sits in the bottom-left corner with a 10-pixel margin.
		miniAxisPane.resizeRelocate(10, getHeight() - MINI_AXIS_SIZE - 10, MINI_AXIS_SIZE, MINI_AXIS_SIZE);
	}

	// ---------------------------------------------------------------------------------------------
	// Content measures

	/**
	 * @return the bounds of the visible scene groups not excluded from fitting (content
	 *         coordinates), or null if there is no content
	 */
	public Bounds getContentBounds() {
		Bounds result = null;
		for (Node node : sceneGroup.getChildren()) {
			// Only top-level scene groups are tested; the exclusion applies only when the property
			// is Boolean.TRUE.
			if (!node.isVisible() || Boolean.TRUE.equals(node.getProperties().get(EXCLUDE_FROM_FIT))) {
				continue;
			}
			// The bounds are in sceneGroup's local frame, before the scene transforms, which are
			// the content coordinates.
			Bounds b = node.getBoundsInParent();
			if (b.isEmpty()) {
				continue;
			}
			result = result == null ? b : union(result, b);
		}
		return result;
	}

	/**
	 * @return the centre of the content (content coordinates), or the origin if there is none
	 */
	public Point3D getContentCenter() {
		Bounds b = getContentBounds();
		return b == null ? Point3D.ZERO : new Point3D(b.getCenterX(), b.getCenterY(), b.getCenterZ());
	}

	/**
	 * @return the diagonal of the content bounds (at least 1 mm)
	 */
	public double getSceneDiameter() {
		// At least 1.0e-3, so values divided by the diameter stay finite.
		return diameter(getContentBounds());
	}

	/**
	 * @return the diagonal of the object the camera orbits around, or of the content
	 */
	public double getViewObjectDiameter() {
		RotationCenter center = model.getRotationCenter();
		// A default rotation centre, or one without bounds, uses the whole content.
		if (center != null && !center.isDefaultRotCenter() && center.getBounds() != null) {
			return diameter(center.getBounds());
		}
		return getSceneDiameter();
	}

	/**
	 * @return distance from the camera to the rotation centre
	 */
	public double getDistanceFromViewObject() {
		// The rig origin in root coordinates is the camera position.
		Point3D camera = viewingGroup.localToParent(Point3D.ZERO);
		// The pivot translation holds the rotation centre in root coordinates.
		return camera.distance(pivotTranslate.getTx(), pivotTranslate.getTy(), pivotTranslate.getTz());
	}

	private static double diameter(Bounds b) {
		if (b == null || b.isEmpty()) {
			return 1.0e-3;
		}
		// For example, a 3 × 4 × 12 box has a diagonal of 13.
		return Math.max(1.0e-3, Math.sqrt(b.getWidth() * b.getWidth() + b.getHeight() * b.getHeight() + b.getDepth() * b.getDepth()));
	}

	private static Bounds union(Bounds a, Bounds b) {
		double minX = Math.min(a.getMinX(), b.getMinX());
		double minY = Math.min(a.getMinY(), b.getMinY());
		double minZ = Math.min(a.getMinZ(), b.getMinZ());
		return new BoundingBox(minX, minY, minZ, Math.max(a.getMaxX(), b.getMaxX()) - minX,
				Math.max(a.getMaxY(), b.getMaxY()) - minY, Math.max(a.getMaxZ(), b.getMaxZ()) - minZ);
	}

	private Point3D contentToRoot(Point3D point) {
		// Scene transforms first, then the coordinate system transform, matching the group
		// nesting.
		return contentGroup.localToParent(sceneGroup.localToParent(point));
	}

	private Bounds contentToRoot(Bounds bounds) {
		return contentGroup.localToParent(sceneGroup.localToParent(bounds));
	}

	private Transform viewingRotation(double horAngle, double verAngle) {
		// Same order as the rig: horizontal about Y, then vertical about X; this works on copies,
		// not the model's rotates.
		return new Rotate(horAngle, Rotate.Y_AXIS).createConcatenation(new Rotate(verAngle, Rotate.X_AXIS));
	}

	// ---------------------------------------------------------------------------------------------
	// Camera

	/**
	 * Sets near and far clipping of the perspective camera from the camera distance and the size of
	 * the content, so the content is not cut and the depth buffer keeps its precision.
	 */
	public void updateSceneClipping() {
		Point3D camera = viewingGroup.localToParent(Point3D.ZERO);
		Bounds content = getContentBounds();
		double far;
		double nearest;
		if (content == null) {
			// Without content, the far plane lies 100 beyond the distance to the origin.
			far = camera.magnitude() + 100.0;
			nearest = 0.0;
		} else {
			Bounds b = contentToRoot(content);
			Point3D center = new Point3D(b.getCenterX(), b.getCenterY(), b.getCenterZ());
			double radius = diameter(b) / 2.0;
			double distance = camera.distance(center);
			// The far plane reaches past the far side of the content sphere, plus 10.
			far = distance + 2.0 * radius + 10.0;
			nearest = distance - radius;
		}
		perspectiveCamera.setFarClip(far);
		// Near is half the gap to the content sphere, at most 1 and at least far·1e-5, so far/near
		// never exceeds 1e5. For example, far 2000 gives a near of at least 0.02; a camera inside
		// the content gets exactly far·1e-5.
		perspectiveCamera.setNearClip(Math.max(far * 1.0e-5, Math.min(1.0, nearest * 0.5)));
	}

	private void updateCamera() {
		// A size of at least 1 keeps the centring and divisions defined before layout.
		double w = Math.max(getWidth(), 1.0);
		double h = Math.max(getHeight(), 1.0);
		if (model.getProjection() == ViewerModel.Projection.PARALLEL) {
			double mpp = model.getMetresPerPixel();
			parallelScale.setX(mpp);
			parallelScale.setY(mpp);
			// Z is scaled at least as much as X and Y; a view depth scale above 1 stretches it
			// further.
			parallelScale.setZ(mpp * Math.max(1.0, model.getViewDepthScale()));
			parallelCentering.setX(-w / 2.0);
			parallelCentering.setY(-h / 2.0);
			subScene.setCamera(parallelCamera);
		} else {
			subScene.setCamera(perspectiveCamera);
		}
		// Clipping and overlay follow every camera change.
		updateSceneClipping();
		updateOverlay();
	}

	private double tanHalfFov() {
		return Math.tan(Math.toRadians(FIELD_OF_VIEW / 2.0));
	}

	private void onProjectionChanged(ViewerModel.Projection oldValue, ViewerModel.Projection newValue) {
		double h = Math.max(getHeight(), 1.0);
		Translate t = model.getViewingTranslate();
		if (newValue == ViewerModel.Projection.PARALLEL) {
			// Keep the size of what is at the rotation centre.
			double depth = -t.getZ() > 0 ? -t.getZ() : getSceneDiameter();
			// Keeps the apparent size at the rotation centre. For example, depth 1000, height 600
			// and tan 15° ≈ 0.2679 give ≈ 0.893 metres per pixel.
			model.setMetresPerPixel(2.0 * depth * tanHalfFov() / h);
		} else if (oldValue == ViewerModel.Projection.PARALLEL) {
			// This is the inverse of the formula above, so switching to parallel and back restores
			// Z = -1000 in that example.
			t.setZ(-model.getMetresPerPixel() * h / 2.0 / tanHalfFov());
		}
		updateCamera();
		// While suppressed, the projection change keeps the camera where it is instead of
		// refitting.
		if (!model.isSuppressViewpointFit()) {
			applyViewPoint(ViewPoint.CENTER, false);
		}
	}

	private void onRotationCenterChanged(RotationCenter newValue) {
		// A null centre or point leaves the pivot unchanged.
		if (newValue == null || newValue.getPoint() == null) {
			return;
		}
		Point3D newPivot = contentToRoot(newValue.getPoint());
		if (compensateRotationCenter) {
			// Keep the camera where it is: move the viewing translation by the pivot shift,
			// expressed in the rotated frame.
			Point3D shift = new Point3D(pivotTranslate.getTx(), pivotTranslate.getTy(), pivotTranslate.getTz()).subtract(newPivot);
			try {
				Point3D local = viewingRotation(model.getHorViewingRotate().getAngle(), model.getVerViewingRotate().getAngle())
						.inverseDeltaTransform(shift);
				Translate t = model.getViewingTranslate();
				t.setX(t.getX() + local.getX());
				t.setY(t.getY() + local.getY());
				t.setZ(t.getZ() + local.getZ());
			} catch (NonInvertibleTransformException e) {
				LOGGER.warn("Viewing rotation not invertible", e);
			}
		}
		pivotTranslate.setTx(newPivot.getX());
		pivotTranslate.setTy(newPivot.getY());
		pivotTranslate.setTz(newPivot.getZ());
		// The camera-to-content geometry changed, so clipping is updated.
		updateSceneClipping();
	}

	private void setRotationCenterUncompensated(RotationCenter center) {
		// finally restores compensation even if a rotation centre listener throws.
		compensateRotationCenter = false;
		try {
			model.setRotationCenter(center);
		} finally {
			compensateRotationCenter = true;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// View points, fitting and presets

	/**
	 * Turns the camera to the view point and fits the content. Without a size yet, the fit is done
	 * when the viewer gets one.
	 */
	void applyViewPoint(ViewPoint viewPoint, boolean animated) {
		// A view point angle of null keeps the current angle.
		double horAngle = viewPoint.getHorAngle() != null ? viewPoint.getHorAngle() : model.getHorViewingRotate().getAngle();
		double verAngle = viewPoint.getVerAngle() != null ? viewPoint.getVerAngle() : model.getVerViewingRotate().getAngle();
		// Without a size, only the angles apply now; the size listener runs the fit later.
		if (getWidth() <= 0 || getHeight() <= 0) {
			model.getHorViewingRotate().setAngle(horAngle);
			model.getVerViewingRotate().setAngle(verAngle);
			pendingViewPoint = viewPoint;
			return;
		}
		pendingViewPoint = null;
		Bounds bounds = getContentBounds();
		if (bounds == null) {
			// Without content, a 10-unit cube around the origin is fitted.
			bounds = new BoundingBox(-5, -5, -5, 10, 10, 10);
		}
		Bounds rootBounds = contentToRoot(bounds);
		double radius = diameter(rootBounds) / 2.0;
		// Axis length follows the content radius; the listener on the X scale moves the axis
		// labels.
		axisScale.setX(Math.max(5.0, radius));
		axisScale.setY(axisScale.getX());
		axisScale.setZ(axisScale.getX());
		RotationCenter center = new RotationCenter(new Point3D(bounds.getCenterX(), bounds.getCenterY(), bounds.getCenterZ()), true);
		fitTo(rootBounds, center, horAngle, verAngle, animated, CameraPreset.DEFAULT_ANIMATION_DURATION, null);
	}

	/**
	 * Moves the camera to the preset; see {@link ViewerModel#setCameraPreset(CameraPreset)}.
	 */
	void applyCameraPreset(CameraPreset preset, boolean animated) {
		// Switches projection with fitting suppressed, so onProjectionChanged does not refit
		// before the preset's own move. The caller's flag is restored even on failure.
		if (preset.getProjection() != null && preset.getProjection() != model.getProjection()) {
			boolean suppress = model.isSuppressViewpointFit();
			model.setSuppressViewpointFit(true);
			try {
				model.setProjection(preset.getProjection());
			} finally {
				model.setSuppressViewpointFit(suppress);
			}
		}
		Bounds objBounds = preset.getObjBounds();
		// Without a viewer size, the stored position is used even when bounds are set.
		if (objBounds != null && getWidth() > 0 && getHeight() > 0) {
			RotationCenter center = new RotationCenter(objBounds, true);
			fitTo(contentToRoot(objBounds), center, preset.getHorAngle(), preset.getVerAngle(), animated,
					preset.getAnimationDuration(), preset.getFinishedHandler());
			return;
		}
		// Metres per pixel is left as it is for a stored position.
		Point3D rotCenter = new Point3D(preset.getxRotCenter(), preset.getyRotCenter(), preset.getzRotCenter());
		moveCamera(new RotationCenter(rotCenter, false), contentToRoot(rotCenter), preset.getHorAngle(), preset.getVerAngle(),
				new Point3D(preset.getXPos(), preset.getYPos(), preset.getZPos()), model.getMetresPerPixel(), animated,
				preset.getAnimationDuration(), preset.getFinishedHandler());
	}

	/**
	 * Turns the camera to the angles and places it so the bounds (viewer frame) fill the view.
	 */
	private void fitTo(Bounds rootBounds, RotationCenter center, double horAngle, double verAngle, boolean animated,
			double duration, EventHandler<ActionEvent> finishedHandler) {
		double w = Math.max(getWidth(), 1.0);
		double h = Math.max(getHeight(), 1.0);
		double radius = diameter(rootBounds) / 2.0 * FIT_MARGIN;
		double halfFovV = Math.toRadians(FIELD_OF_VIEW / 2.0);
		// The horizontal half angle follows from the aspect ratio. For example, 1200 × 600 gives
		// tan = 2·0.2679, about 28.2°.
		double halfFovH = Math.atan(Math.tan(halfFovV) * w / h);
		// Sine, not tangent: a sphere of radius r just touches a cone of half angle a from
		// distance r/sin a. For example, r = 100 at 15° gives ≈ 386.4.
		double distance = radius / Math.sin(Math.min(halfFovV, halfFovH));
		// In parallel projection the diameter spans the shorter side. For example, r = 100 on a
		// 600-pixel side gives ≈ 0.333.
		double metresPerPixel = 2.0 * radius / Math.min(w, h);
		Point3D pivot = new Point3D(rootBounds.getCenterX(), rootBounds.getCenterY(), rootBounds.getCenterZ());
		// The camera steps straight back from the pivot along the rig's -Z.
		moveCamera(center, pivot, horAngle, verAngle, new Point3D(0, 0, -distance), metresPerPixel, animated, duration,
				finishedHandler);
	}

	/**
	 * Moves the camera rig to the pivot, angles and translation, at once or animated; then sets the
	 * rotation centre and calls the finished handler.
	 */
	private void moveCamera(RotationCenter center, Point3D pivot, double horAngle, double verAngle, Point3D translate,
			double metresPerPixel, boolean animated, double duration, EventHandler<ActionEvent> finishedHandler) {
		// A running move is first completed, so its end state and finished handler are not lost.
		finishTransition();
		Rotate hor = model.getHorViewingRotate();
		Rotate ver = model.getVerViewingRotate();
		Translate t = model.getViewingTranslate();
		Runnable finish = () -> {
			// Cleared first, so a finished handler that starts a new move does not finish this one
			// again.
			transition = null;
			transitionFinish = null;
			hor.setAngle(horAngle);
			ver.setAngle(verAngle);
			t.setX(translate.getX());
			t.setY(translate.getY());
			t.setZ(translate.getZ());
			pivotTranslate.setTx(pivot.getX());
			pivotTranslate.setTy(pivot.getY());
			pivotTranslate.setTz(pivot.getZ());
			model.setMetresPerPixel(metresPerPixel);
			// The pivot is already at the centre, so the rotation centre is set without
			// compensation.
			setRotationCenterUncompensated(center);
			updateSceneClipping();
			if (finishedHandler != null) {
				finishedHandler.handle(new ActionEvent());
			}
		};
		// No animation, or a duration of zero or less, applies at once.
		if (!animated || duration <= 0) {
			finish.run();
			return;
		}
		// Turn the short way round.
		double horTarget = hor.getAngle() + normalizeAngle(horAngle - hor.getAngle());
		Duration time = Duration.seconds(duration);
		transition = new Timeline(new KeyFrame(time, //
				new KeyValue(hor.angleProperty(), horTarget), //
				new KeyValue(ver.angleProperty(), verAngle), //
				new KeyValue(t.xProperty(), translate.getX()), //
				new KeyValue(t.yProperty(), translate.getY()), //
				new KeyValue(t.zProperty(), translate.getZ()), //
				new KeyValue(pivotTranslate.txProperty(), pivot.getX()), //
				new KeyValue(pivotTranslate.tyProperty(), pivot.getY()), //
				new KeyValue(pivotTranslate.tzProperty(), pivot.getZ()), //
				new KeyValue(model.metresPerPixelProperty(), metresPerPixel)));
		transitionFinish = finish;
		// stop() does not fire onFinished, which is why finishTransition runs the finish itself.
		transition.setOnFinished(ae -> finish.run());
		transition.play();
	}

	/**
	 * Ends a running transition at its end state, so its finished handler still runs.
	 */
	private void finishTransition() {
		if (transition != null) {
			// The finish is taken before stop, which leaves the values partway.
			Runnable finish = transitionFinish;
			transition.stop();
			if (finish != null) {
				finish.run();
			}
		}
	}

	private static double normalizeAngle(double angle) {
		// Java's % keeps the sign; the result lies in (-180, 180]. For example, 190 gives -170 and
		// -540 gives 180.
		double result = angle % 360;
		if (result > 180) {
			result -= 360;
		}
		if (result <= -180) {
			result += 360;
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// Axes

	private void initAxes() {
		axisGroup.getTransforms().add(axisScale);
		axisGroup.setMouseTransparent(true);
		axisGroup.visibleProperty().bind(model.axisVisibleProperty());
		addAxis(new Point3D(1, 0, 0), Color.RED, model.xAxisPositiveLabelProperty(), model.xAxisNegativeLabelProperty());
		addAxis(new Point3D(0, 1, 0), Color.GREEN, model.yAxisPositiveLabelProperty(), model.yAxisNegativeLabelProperty());
		addAxis(new Point3D(0, 0, 1), Color.BLUE, model.zAxisPositiveLabelProperty(), model.zAxisNegativeLabelProperty());
		// Label points follow the X scale only; Y and Z are always set equal to it.
		axisScale.xProperty().addListener((obs, oldValue, newValue) -> updateAxisLabelPoints());
	}

	/**
	 * Adds a unit axis line (scaled with the axis group) and the labels of both its ends.
	 */
	private void addAxis(Point3D direction, Color color, StringProperty positiveLabel, StringProperty negativeLabel) {
		// A cylinder lies along Y: turn Y onto the axis direction.
		Cylinder cylinder = new Cylinder(0.004, 2.0);
		cylinder.setMaterial(new PhongMaterial(color));
		// For the Y axis the cross product is zero and no turn is needed.
		Point3D axis = Rotate.Y_AXIS.crossProduct(direction);
		if (axis.magnitude() > 0) {
			cylinder.getTransforms().add(new Rotate(Rotate.Y_AXIS.angle(direction), axis));
		}
		axisGroup.getChildren().add(cylinder);
		StringProperty[] labels = { positiveLabel, negativeLabel };
		for (int sign = 0; sign < 2; sign++) {
			// Label points start at ±1; updateAxisLabelPoints moves them to the axis length.
			AttachedPoint2D point = attach2DPoint(direction.multiply(sign == 0 ? 1 : -1));
			axisLabelPoints.add(point);
			Text text = new Text();
			text.textProperty().bind(labels[sign]);
			text.setFill(color);
			text.xProperty().bind(point.xProperty());
			text.yProperty().bind(point.yProperty());
			text.visibleProperty().bind(model.axisVisibleProperty());
			text.setMouseTransparent(true);
			overlayPane.getChildren().add(text);
		}
	}

	private void updateAxisLabelPoints() {
		double length = axisScale.getX();
		for (AttachedPoint2D point : axisLabelPoints) {
			Point3D p = point.getPoint3D();
			// Normalising keeps the direction and the sign of each end.
			point.setPoint3D(p.normalize().multiply(length));
		}
		updateAttached2DPoints(axisLabelPoints);
	}

	private void initMiniAxis() {
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < 3; i++) {
			miniAxisLines[i] = new Line();
			miniAxisLines[i].setStroke(colors[i]);
			miniAxisLines[i].setStrokeWidth(2);
			miniAxisTexts[i] = new Text();
			miniAxisTexts[i].setFill(colors[i]);
			miniAxisPane.getChildren().addAll(miniAxisLines[i], miniAxisTexts[i]);
		}
		miniAxisTexts[0].textProperty().bind(model.xAxisPositiveLabelProperty());
		miniAxisTexts[1].textProperty().bind(model.yAxisPositiveLabelProperty());
		miniAxisTexts[2].textProperty().bind(model.zAxisPositiveLabelProperty());
		// Only the Y axis can be hidden.
		miniAxisLines[1].visibleProperty().bind(model.getMiniAxisViewModel().yAxisVisibleProperty());
		miniAxisTexts[1].visibleProperty().bind(model.getMiniAxisViewModel().yAxisVisibleProperty());
	}

	/**
	 * Draws the content axes as the camera sees them (or as the locked transform shows them).
	 */
	private void updateMiniAxis() {
		Transform view;
		try {
			Transform lock = model.getMiniAxisViewModel().getLockToTransform();
			// A locked transform replaces the camera rotation; its inverse gives the axis
			// directions.
			view = lock != null ? lock.createInverse()
					: viewingRotation(model.getHorViewingRotate().getAngle(), model.getVerViewingRotate().getAngle()).createInverse();
		} catch (NonInvertibleTransformException e) {
			// If the transform cannot be inverted, the mini axis keeps its last drawing.
			return;
		}
		Point3D[] axes = { new Point3D(1, 0, 0), new Point3D(0, 1, 0), new Point3D(0, 0, 1) };
		double c = MINI_AXIS_SIZE / 2.0;
		for (int i = 0; i < 3; i++) {
			// Normalised in 3D, so an axis pointing at the camera draws short; Y down matches the
			// pane.
			Point3D dir = view.deltaTransform(coordinateSystemTransform.deltaTransform(axes[i])).normalize();
			miniAxisLines[i].setStartX(c);
			miniAxisLines[i].setStartY(c);
			miniAxisLines[i].setEndX(c + MINI_AXIS_LENGTH * dir.getX());
			miniAxisLines[i].setEndY(c + MINI_AXIS_LENGTH * dir.getY());
			miniAxisTexts[i].setX(c + (MINI_AXIS_LENGTH + 6) * dir.getX() - 4);
			miniAxisTexts[i].setY(c + (MINI_AXIS_LENGTH + 6) * dir.getY() + 4);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Events

	private void installMouseHandlers() {
		subScene.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
			// A click after a drag is not a click, so camera drags fire nothing.
			if (!e.isStillSincePress()) {
				return;
			}
			if (e.getButton() == MouseButton.PRIMARY) {
				// A double click fires PRIMARY_BUTTON_CLICKED on its first click, then
				// PRIMARY_BUTTON_DOUBLE_CLICKED.
				fire(e.getClickCount() == 2 ? EventType.PRIMARY_BUTTON_DOUBLE_CLICKED : EventType.PRIMARY_BUTTON_CLICKED, e, pickedTarget(e));
			} else if (e.getButton() == MouseButton.SECONDARY) {
				fire(EventType.SECONDARY_BUTTON_CLICKED, e, pickedTarget(e));
			}
		});
		subScene.addEventHandler(MouseEvent.MOUSE_MOVED, e -> fire(EventType.MOUSE_MOVED, e, pickedTarget(e)));
		subScene.addEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, e -> fire(EventType.MOUSE_ENTERED, e, e.getTarget()));
		subScene.addEventHandler(MouseEvent.MOUSE_EXITED_TARGET, e -> fire(EventType.MOUSE_EXITED, e, e.getTarget()));
	}

	private static Object pickedTarget(MouseEvent e) {
		PickResult pickResult = e.getPickResult();
		Node node = pickResult == null ? null : pickResult.getIntersectedNode();
		return node != null ? node : e.getTarget();
	}

	private void fire(EventType type, MouseEvent mouseEvent, Object target) {
		ViewerEvent event = new ViewerEvent(type, target, mouseEvent, this);
		// A failing handler is logged and the remaining handlers still get the event.
		for (AbstractViewerHandler handler : handlers) {
			if (handler.isHandling(type)) {
				try {
					handler.handle(event);
				} catch (RuntimeException ex) {
					// As the last argument, the exception is logged with its stack trace.
					LOGGER.error("Viewer handler {} failed on {}", handler.getClass().getName(), event, ex);
				}
			}
		}
	}

	private void installListeners() {
		model.projectionProperty().addListener((obs, oldValue, newValue) -> onProjectionChanged(oldValue, newValue));
		model.metresPerPixelProperty().addListener((obs, oldValue, newValue) -> updateCamera());
		model.viewDepthScaleProperty().addListener((obs, oldValue, newValue) -> updateCamera());
		model.rotationCenterProperty().addListener((obs, oldValue, newValue) -> onRotationCenterChanged(newValue));
		ChangeListener<Number> sizeListener = (obs, oldValue, newValue) -> {
			updateCamera();
			// A fit deferred by applyViewPoint runs once both sides are positive.
			if (pendingViewPoint != null && getWidth() > 0 && getHeight() > 0) {
				applyViewPoint(pendingViewPoint, false);
			}
		};
		widthProperty().addListener(sizeListener);
		heightProperty().addListener(sizeListener);
		// The rig and the parallel camera transforms both change what the overlay shows.
		viewingGroup.localToSceneTransformProperty().addListener((obs, oldValue, newValue) -> updateOverlay());
		parallelCamera.localToSceneTransformProperty().addListener((obs, oldValue, newValue) -> updateOverlay());
		model.getMiniAxisViewModel().lockToTransformProperty().addListener((obs, oldValue, newValue) -> updateMiniAxis());
		model.getSceneTransformList().addListener((javafx.beans.InvalidationListener) o -> updateOverlay());
		model.getLabels2D().addListener(this::onLabelsChanged);
		model.cursorProperty().addListener((obs, oldValue, newValue) -> subScene.setCursor(newValue));
	}

	/**
	 * Access to the pick ray of the current camera.
	 */
	public class AdvCamera {

		/**
		 * Computes the pick ray through the viewer point (x, y) in the frame of the viewer root (the
		 * frame of the viewing group's parent). Uses the camera's own computation through reflection,
		 * and the camera geometry of this viewer where that is not accessible.
		 */
		public PickRay computePickRayRefl(double x, double y, PickRay pickRay) {
			Camera camera = getCamera();
			PickRay result = pickRay != null ? pickRay : new PickRay();
			try {
				// The camera's own non-public computation is used when the runtime allows access;
				// otherwise the code below computes the ray.
				Method method = Camera.class.getDeclaredMethod("computePickRay", double.class, double.class, PickRay.class);
				method.setAccessible(true);
				PickRay computed = (PickRay) method.invoke(camera, x, y, result);
				// A NaN direction counts as a failed computation.
				if (computed != null && !Double.isNaN(computed.getDirectionNoClone().x)) {
					return computed;
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				LOGGER.trace("Camera pick ray not accessible, computing it", e);
			}
			Point3D origin;
			Point3D direction;
			if (camera == parallelCamera) {
				// The ray starts behind the viewer pixel, max(w, h) camera units back, and runs
				// along the camera's +Z.
				origin = viewingGroup.localToParent(parallelCamera.localToParent(new Point3D(x, y, -Math.max(getWidth(), getHeight()))));
				direction = viewingGroup.getLocalToParentTransform()
						.deltaTransform(parallelCamera.getLocalToParentTransform().deltaTransform(0, 0, 1)).normalize();
			} else {
				// Uses the same focal length as projectRootToViewer, so the ray passes through
				// projected points.
				double f = Math.max(getHeight(), 1.0) / 2.0 / tanHalfFov();
				origin = viewingGroup.localToParent(Point3D.ZERO);
				direction = viewingGroup.getLocalToParentTransform()
						.deltaTransform((x - getWidth() / 2.0) / f, (y - getHeight() / 2.0) / f, 1).normalize();
			}
			result.set(new Vec3d(origin.getX(), origin.getY(), origin.getZ()),
					new Vec3d(direction.getX(), direction.getY(), direction.getZ()), camera.getNearClip(), camera.getFarClip());
			return result;
		}
	}
}
