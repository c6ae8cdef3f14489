/*
 * Turns mouse and keyboard input into camera changes on the inherited viewer model. A mouse press
 * records the button and the start position. Each drag then orbits, pans or zooms by the movement
 * since the last event and saves the new position as the start, and the release resets everything.
 * Pan and zoom both project pick rays through an inverse of the viewing group's rotations. Zoom
 * moves the view so that the point under the cursor stays where it is. Shift state is tracked by
 * the key handlers and changes zoom speed, the pan plane and the rotation centre on click.
 */
package com.evberen.d3.ui.base.components.d3viewer;

import com.google.common.primitives.Doubles;
import com.evberen.common.javafx.components.fxviewer.RotationCenter;
import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.d3.ui.base.model.scene.physical.AbstractPhysicalObject;
import com.sun.javafx.geom.PickRay;
import com.sun.javafx.geom.Point2D;
import com.sun.javafx.geom.Vec3d;
import com.sun.javafx.geom.transform.Affine3D;
import com.sun.javafx.geom.transform.BaseTransform;
import com.sun.javafx.geom.transform.NoninvertibleTransformException;

import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

/**
 * EditViewer is a viewer for edit actions. It adds mouse and keyboard handlers.
 *
 */
public class EditViewer extends D3Viewer
{
	/**
	 * Arrow key pan distance, in viewing position units.
	 */
	private final static double MOVE_STEP = 1.0;
	/**
	 * Arrow key orbit step, in degrees.
	 */
	private final static double ORBIT_STEP = 2.0;

	/**
	 * Exponent scale for parallel zoom. A delta of 100 gives a factor of exp(-0.3), about 0.74.
	 */
	private final static double PARALLEL_ZOOM_SENSITIVITY = 0.003;

	private final static double MIN_METRES_PER_PIXEL = 1.0e-4;
	private final static double MAX_METRES_PER_PIXEL = 1.0e3;

	private MouseButton pressedMouseButton;
	private double startX = 0.0;
	private double startY = 0.0;
	/**
	 * Set by any drag and cleared on release, so the release event of a drag is consumed.
	 */
	private boolean isEditAction;

	/**
	 * Degrees of orbit per pixel of mouse movement, so 20 pixels turns the view by 2 degrees.
	 */
	private double rotScale = 0.1;
	/**
	 * Perspective zoom step per unit of delta. updateZoomScale recomputes it before each use.
	 */
	private double zoomScale;

	/**
	 * Tracked through key press and release events, because mouse handlers read it rather than the
	 * event's own modifier flag.
	 */
	private boolean shiftPressed;

	public EditViewer()
	{
		addEventHandler(KeyEvent.KEY_PRESSED, keyEvent -> handleKeyPressedEvent(keyEvent));
		addEventHandler(KeyEvent.KEY_RELEASED, keyEvent -> handleKeyReleasedEvent(keyEvent));

		getViewerSubScene().addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent ->
		{
			// Takes focus so that the arrow and Shift key handlers on this node receive later key
			// events.
			requestFocus();
			startX = mouseEvent.getX();
			startY = mouseEvent.getY();

			if (mouseEvent.getButton() == MouseButton.PRIMARY)
			{
				pressedMouseButton = MouseButton.PRIMARY;

				if (mouseEvent.getClickCount() == 1 && shiftPressed)
				{
					// A Shift click on a physical object makes its parent bounds the rotation
					// centre until the mouse is released.
					if (mouseEvent.getTarget() instanceof AbstractPhysicalObject)
					{
						final AbstractPhysicalObject<?> physicalObject = (AbstractPhysicalObject<?>) mouseEvent.getTarget();
						getModel().setRotationCenter(new RotationCenter(physicalObject.getBoundsInParent(), false));
					}
				}

			}
			else if (mouseEvent.getButton() == MouseButton.SECONDARY)
			{
				pressedMouseButton = MouseButton.SECONDARY;
			}
			else if (mouseEvent.getButton() == MouseButton.MIDDLE)
			{
				pressedMouseButton = MouseButton.MIDDLE;

				if (mouseEvent.getClickCount() == 2)
				{
					handleZoomToFit();
				}
			}
			else
			{
				pressedMouseButton = null;
			}
		});

		getViewerSubScene().addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseEvent ->
		{
			if (pressedMouseButton == MouseButton.PRIMARY)
			{
				switch (getModel().getDefaultMouseAction())
				{
					case MOVE:
						handleMouseMove(mouseEvent);
						break;
					default:
						handleMouseOrbit(mouseEvent);
				}
			}
			else if (pressedMouseButton == MouseButton.SECONDARY)
			{
				handleMouseMove(mouseEvent);
			}
			else if (pressedMouseButton == MouseButton.MIDDLE)
			{
				// Middle drag zooms about the view centre. Dragging up gives a positive delta.
				handleMouseZoom(getWidth() / 2.0, getHeight() / 2.0, startY - mouseEvent.getY());
			}

			// Each drag step measures its delta from the previous event, not from the press point.
			startX = mouseEvent.getX();
			startY = mouseEvent.getY();
			isEditAction = true;
		});

		getViewerSubScene().addEventHandler(MouseEvent.MOUSE_RELEASED, mouseEvent ->
		{
			// Any rotation centre chosen on press lasts only for that one press and drag.
			getModel().setRotationCenter(new RotationCenter());

			if (isEditAction)
			{
				mouseEvent.consume();
			}
			pressedMouseButton = null;
			getViewerSubScene().setCursor(null);
			isEditAction = false;
		});

		// Scroll zooms about the cursor, with horizontal and vertical deltas added together.
		getViewerSubScene().setOnScroll(scrollEvent -> handleMouseZoom(scrollEvent.getX(), scrollEvent.getY(), scrollEvent.getDeltaX() + scrollEvent.getDeltaY()));
	}

	/**
	 * Intersects a pick ray with the plane z = centre Z of the node's parent bounds, in the frame
	 * given by inversetx. The direction is found by mapping origin + direction and subtracting the
	 * mapped origin. Returns null when the ray runs almost parallel to that plane. Example: origin
	 * z 10, direction z -2 and centre z 0 give t = 5, so the hit is at origin + 5·direction.
	 */
	public Point3D projectToNodePlane(PickRay pickRay, BaseTransform inversetx, Node node)
	{
		Vec3d tmpvec = new Vec3d();
		inversetx.transform(pickRay.getOriginNoClone(), tmpvec);
		double origX = tmpvec.x, origY = tmpvec.y, origZ = tmpvec.z;
		tmpvec.add(pickRay.getOriginNoClone(), pickRay.getDirectionNoClone());
		inversetx.transform(tmpvec, tmpvec);
		double dirX = tmpvec.x - origX;
		double dirY = tmpvec.y - origY;
		double dirZ = tmpvec.z - origZ;
		if (almostZero(dirZ))
		{
			return null;
		}
		Bounds b = node.getBoundsInParent();
		double t = (b.getCenterZ() - origZ) / dirZ;
		return new Point3D(origX + dirX * t, origY + dirY * t, origZ + dirZ * t);
	}

	private static final double EPSILON_ABSOLUTE = 1.0e-5;

	/**
	 * True only for values strictly inside ±1e-5.
	 */
	static boolean almostZero(double a)
	{
		return ((a < EPSILON_ABSOLUTE) && (a > -EPSILON_ABSOLUTE));
	}

	/**
	 * Maps a camera-local point into scene space: first the camera's local-to-parent transform,
	 * then its parent's local-to-scene transform if it has a parent.
	 */
	public Vec3d localToScene(Vec3d pt, Vec3d result)
	{
		Point3D res = getCamera().localToParentTransformProperty().get().transform(pt.x, pt.y, pt.z);

		if (getCamera().getParent() != null)
		{
			res = getCamera().getParent().localToSceneTransformProperty().get().transform(res);
		}

		result.set(res.getX(), res.getY(), res.getZ());
		return result;
	}

	/**
	 * Maps the local origin too and subtracts it, so translation cancels and only the direction is
	 * transformed.
	 */
	public Vec3d localToSceneDirection(Vec3d dir, Vec3d result)
	{
		localToScene(dir, result);
		result.sub(localToScene(new Vec3d(0.0, 0.0, 0.0), new Vec3d()));
		return result;
	}

	/**
	 * Blends a step based on the scene diameter with one based on the view object's diameter, by
	 * distance. Example: scene 1000, object 10, distance 50 gives sceneScale 1, objScale 0.008,
	 * diamRatio 200 and scaleRatio 0.75. The scale is then 0.006 + 0.25 = 0.256, or 0.064 with
	 * Shift. At a distance of 200 or more the ratio is clamped to 0 and only the scene step
	 * applies.
	 */
	private void updateZoomScale()
	{
		final double distance = getDistanceFromViewObject();
		final double sceneScale = getSceneDiameter() * 0.001;
		final double objScale = getViewObjectDiameter() * 0.0008;
		final double diamRatio = getSceneDiameter() / getViewObjectDiameter() * 2.0;
		final double scaleRatio = Doubles.constrainToRange(1.0 - distance / diamRatio, 0.0, 1.0);
		final double scale = objScale * scaleRatio + sceneScale * (1.0 - scaleRatio);
		zoomScale = shiftPressed ? scale / 4 : scale;
	}

	private void handleMouseOrbit(final MouseEvent mouseEvent)
	{
		if (!isOrbitLocked())
		{
			double horAngle = getModel().getHorViewingRotate().getAngle();
			// Horizontal motion turns the horizontal rotate, and upward motion raises the vertical
			// angle. Both results are kept in (-180, 180].
			double horAngleDelta = (mouseEvent.getX() - startX) * rotScale;
			getModel().getHorViewingRotate().setAngle(normalizeAngle(horAngle + horAngleDelta));

			double verAngle = getModel().getVerViewingRotate().getAngle();
			double verAngleDelta = (startY - mouseEvent.getY()) * rotScale;
			getModel().getVerViewingRotate().setAngle(normalizeAngle(verAngle + verAngleDelta));
		}
	}

	private void handleMouseMove(final MouseEvent event)
	{
		updateZoomScale();

		final Affine3D vgInvTransform = getViewingGroupInvTransform();
		PickRay pickRay1 = getAdvCamera().computePickRayRefl(startX, startY, new PickRay());
		PickRay pickRay2 = getAdvCamera().computePickRayRefl(event.getX(), event.getY(), new PickRay());

		// With Shift over a physical object, the pan uses that object's depth plane, moved at 0.4
		// of the cursor's projected displacement.
		if (shiftPressed && event.getTarget() instanceof AbstractPhysicalObject)
		{
			// Pan in the plane through the centre of the object under the cursor
			Node node = (Node) event.getTarget();
			Point3D projPointBef = projectToNodePlane(pickRay1, vgInvTransform, node);
			Point3D projPointAft = projectToNodePlane(pickRay2, vgInvTransform, node);

			Point3D oldPosition = getModel().getViewingPosition();
			if (projPointBef != null && projPointAft != null)
			{
				double newXPosition = oldPosition.getX() - (projPointAft.getX() - projPointBef.getX()) * 0.4;
				double newYPosition = oldPosition.getY() - (projPointAft.getY() - projPointBef.getY()) * 0.4;
				getModel().setViewingPosition(newXPosition, newYPosition, oldPosition.getZ());
			}
		}
		else
		{
			// Otherwise both cursor rays meet the zero plane, and the viewing position moves
			// against the full displacement, so the plane follows the cursor.
			Point2D projPointBef = pickRay1.projectToZeroPlane(vgInvTransform, false, null, null);
			Point2D projPointAft = pickRay2.projectToZeroPlane(vgInvTransform, false, null, null);

			Point3D oldPosition = getModel().getViewingPosition();
			if (projPointBef != null && projPointAft != null)
			{
				double newXPosition = oldPosition.getX() - (projPointAft.x - projPointBef.x);
				double newYPosition = oldPosition.getY() - (projPointAft.y - projPointBef.y);
				getModel().setViewingPosition(newXPosition, newYPosition, oldPosition.getZ());
			}
		}
	}

	private void handleMouseZoom(double x, double y, final double zoomDelta)
	{
		if (getModel().getProjection() == ViewerModel.Projection.PARALLEL)
		{
			handleParallelZoom(x, y, zoomDelta);
		}
		else
		{
			handlePerspectiveZoom(x, y, zoomDelta);
		}
	}

	/**
	 * Moves the viewing translate along Z by delta times zoomScale. It then shifts X and Y by how
	 * far the zero-plane point under (x, y) moved, so that point stays under the cursor. The
	 * before point must be taken before setZ. If either projection misses, only Z changes.
	 */
	private void handlePerspectiveZoom(double x, double y, double zoomDelta)
	{
		updateZoomScale();
		final Affine3D vgInvTransform = getViewingGroupInvTransform();

		double oldZPosition = getModel().getViewingTranslate().getZ();
		double newZPosition = oldZPosition + zoomDelta * zoomScale;

		PickRay pickRay = getAdvCamera().computePickRayRefl(x, y, new PickRay());
		Point2D projPointBef = pickRay.projectToZeroPlane(vgInvTransform, false, null, null);

		getModel().getViewingTranslate().setZ(newZPosition);

		pickRay = getAdvCamera().computePickRayRefl(x, y, new PickRay());
		Point2D projPointAft = pickRay.projectToZeroPlane(vgInvTransform, false, null, null);

		if (projPointAft != null && projPointBef != null)
		{
			getModel().getViewingTranslate().setX(getModel().getViewingTranslate().getX() - (projPointAft.x - projPointBef.x));
			getModel().getViewingTranslate().setY(getModel().getViewingTranslate().getY() - (projPointAft.y - projPointBef.y));
		}
		updateSceneClipping();
	}

	/**
	 * Scales metres per pixel by exp(-delta·0.003), clamped to [1e-4, 1e3]. Positive deltas zoom
	 * in. Returns at once when clamping leaves the value unchanged. Otherwise it pins the point
	 * under the cursor the same way as the perspective zoom.
	 */
	private void handleParallelZoom(final double x, final double y, final double zoomDelta)
	{
		double sOld = getModel().getMetresPerPixel();
		double factor = Math.exp(-zoomDelta * PARALLEL_ZOOM_SENSITIVITY);
		double sNew = Doubles.constrainToRange(sOld * factor, MIN_METRES_PER_PIXEL, MAX_METRES_PER_PIXEL);
		if (sNew == sOld)
		{
			return;
		}
		Affine3D vgInvTransform = getViewingGroupInvTransform();
		PickRay pickRay = getAdvCamera().computePickRayRefl(x, y, new PickRay());
		Point2D projPointBef = pickRay.projectToZeroPlane(vgInvTransform, false, null, null);

		getModel().setMetresPerPixel(sNew);

		// The inverse transform and pick ray are rebuilt after the new scale is set, so the after
		// point is measured in the changed view.
		vgInvTransform = getViewingGroupInvTransform();
		pickRay = getAdvCamera().computePickRayRefl(x, y, new PickRay());
		Point2D projPointAft = pickRay.projectToZeroPlane(vgInvTransform, false, null, null);

		if (projPointAft != null && projPointBef != null)
		{
			Translate t = getModel().getViewingTranslate();
			t.setX(t.getX() - (projPointAft.x - projPointBef.x));
			t.setY(t.getY() - (projPointAft.y - projPointBef.y));
		}
		updateSceneClipping();
	}

	/**
	 * Joins the viewing group's transforms in list order, skipping every Translate and Scale, and
	 * inverts the result. Returns null if the result has no inverse. Because translations are left
	 * out, changing the viewing translate does not change this transform.
	 */
	private Affine3D getViewingGroupInvTransform()
	{
		Transform tr = new Affine();

		// Only rotations and other non-translate, non-scale transforms are taken into account
		for (Transform tl : getViewingGroup().getTransforms())
		{
			if (tl instanceof Translate)
			{}
			else if (tl instanceof Scale)
			{}
			else
			{
				tr = tr.createConcatenation(tl);
			}
		}

		Affine3D result = new Affine3D(tr.getMxx(), tr.getMxy(), tr.getMxz(), tr.getTx(), tr.getMyx(), tr.getMyy(), tr.getMyz(), tr.getTy(), tr.getMzx(), tr.getMzy(), tr.getMzz(), tr.getTz());
		try
		{
			result.invert();
		}
		catch (NoninvertibleTransformException ex)
		{
			return null;
		}
		return result;
	}

	private void handleZoomToFit()
	{
		getModel().setViewPoint(ViewPoint.CENTER);
	}

	private void handleKeyPressedEvent(KeyEvent keyEvent)
	{
		// Arrow keys pan by MOVE_STEP in move mode and otherwise orbit by ORBIT_STEP. Left and
		// right use opposite signs in the two modes.
		switch (keyEvent.getCode())
		{
			case LEFT:
				switch (getModel().getDefaultMouseAction())
				{
					case MOVE:
						moveHor(MOVE_STEP);
						break;
					default:
						orbitHor(-ORBIT_STEP);
						break;
				}
				keyEvent.consume();
				break;
			case RIGHT:
				switch (getModel().getDefaultMouseAction())
				{
					case MOVE:
						moveHor(-MOVE_STEP);
						break;
					default:
						orbitHor(ORBIT_STEP);
						break;
				}
				keyEvent.consume();
				break;
			case UP:
				switch (getModel().getDefaultMouseAction())
				{
					case MOVE:
						moveVer(MOVE_STEP);
						break;
					default:
						orbitVer(ORBIT_STEP);
						break;
				}
				keyEvent.consume();
				break;
			case DOWN:
				switch (getModel().getDefaultMouseAction())
				{
					case MOVE:
						moveVer(-MOVE_STEP);
						break;
					default:
						orbitVer(-ORBIT_STEP);
						break;
				}
				keyEvent.consume();
				break;
			case SHIFT:
				shiftPressed = true;
				keyEvent.consume();
				break;
		}
	}

	private void handleKeyReleasedEvent(KeyEvent keyEvent)
	{
		switch (keyEvent.getCode())
		{
			case SHIFT:
				shiftPressed = false;
				keyEvent.consume();
				break;
		}
	}

	private void moveHor(final double offset)
	{
		Point3D curPos = getModel().getViewingPosition();
		getModel().setViewingPosition(curPos.getX() + offset, curPos.getY(), curPos.getZ());
	}

	private void moveVer(final double offset)
	{
		Point3D curPos = getModel().getViewingPosition();
		getModel().setViewingPosition(curPos.getX(), curPos.getY() + offset, curPos.getZ());
	}

	private void orbitHor(final double offset)
	{
		if (!isOrbitLocked())
		{
			double angle = getModel().getHorViewingRotate().getAngle();
			getModel().getHorViewingRotate().setAngle(normalizeAngle(angle + offset));
		}
	}

	private void orbitVer(final double offset)
	{
		if (!isOrbitLocked())
		{
			double angle = getModel().getVerViewingRotate().getAngle();
			getModel().getVerViewingRotate().setAngle(normalizeAngle(angle + offset));
		}
	}

	/**
	 * Maps any angle into (-180, 180]. For example, 350 becomes -10, -190 becomes 170, 540 stays
	 * 180 and -180 becomes 180.
	 */
	private static double normalizeAngle(double angle)
	{
		double result = angle % 360;

		if (result > 180)
		{
			result -= 360;
		}

		if (result <= -180)
		{
			result += 360;
		}

		return result;
	}

	private boolean isOrbitLocked()
	{
		return getModel().getConstraints().contains(ViewerModel.Constraint.LOCK_ORBIT);
	}
}
