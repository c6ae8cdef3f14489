package com.evberen.common.ui.components.positionmarker.services;

import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.common.ui.components.positionmarker.Draggable3DPositionMarker;
import com.evberen.common.ui.components.positionmarker.PositionMarker;
import com.evberen.common.ui.components.positionmarker.guides.DragGuide;
import com.evberen.common.ui.components.positionmarker.handles.HandleColours;
import com.evberen.common.ui.components.positionmarker.model.AngleSign;
import com.evberen.common.ui.components.positionmarker.model.Quadrant;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;
import javafx.scene.transform.Rotate;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PositionMarkerUIService {

    /**
     * <p>Logger for this class.</p>
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PositionMarkerUIService.class);

    private static PositionMarkerUIService instance = null;
    private Group viewingGroup;
    private Parent subSceneRootGroup;
    private ViewerModel.Projection cameraProjection;
    private final ObjectProperty<Point3D> cameraPosition;
    private final DoubleProperty subSceneWidth;
    private double metresPerPixel = 1d;

    /**
     * <p>See {@code Singleton} design pattern.</p>
     *
     * @return the single {@code PositionMarkerUIService} instance
     */
    @Inject
    public static synchronized PositionMarkerUIService getInstance() {
        // Lazy creation, guarded by the synchronized method, so concurrent first calls still get a
        // single instance.
        if (instance == null) {
            instance = new PositionMarkerUIService();
        }
        return instance;
    }

    /**
     * <p>Creates a new PositionMarkerUIService.</p>
     */
    private PositionMarkerUIService() {
        this.cameraPosition = new SimpleObjectProperty<Point3D>();
        this.subSceneWidth = new SimpleDoubleProperty();
    }

    /**
     * <p>Returns the Group which extends Node and encompasses the PositionMarker.</p>
     *
     * @return a javafx.scene.Group
     */
    public Group getViewingGroup() {
        return this.viewingGroup;
    }

    /**
     * <p>Sets the root structural group: the Group which extends Node in the scene.</p>
     *
     * @param viewingGroup a javafx.scene.Group, the overarching structural group
     */
    public void setViewingGroup(Group viewingGroup) {
        this.viewingGroup = viewingGroup;
        // The parent is captured once, here. The group must already be attached when this is
        // called, and any later reparenting is not picked up by the methods that climb to
        // subSceneRootGroup.
        this.subSceneRootGroup = viewingGroup.getParent();
    }

    /**
     * <p>Sets the Projection of the camera, e.g. {@code Projection.PARALLEL}.</p>
     *
     * @param cameraProjection - the {@code ViewerModel.Projection} of the camera for the scene
     */
    public void setCameraProjection(ViewerModel.Projection cameraProjection) {
        this.cameraProjection = cameraProjection;
    }

    /**
     * <p>Returns the Projection of the camera, e.g. {@code Projection.PARALLEL}.</p>
     */
    public ViewerModel.Projection getCameraProjection() {
        return this.cameraProjection;
    }

    /**
     * <p>Sets the scale used for the distance when the camera projection is parallel.</p>
     *
     * @param metresPerPixel - metres represented by one pixel
     */
    public void setMetresPerPixel(double metresPerPixel) {
        this.metresPerPixel = metresPerPixel;
    }

    /**
     * <p>Returns the cameraPosition property.</p>
     *
     * @return a {@code ObjectProperty<Point3D>}
     */
    public ObjectProperty<Point3D> cameraPositionProperty() {
        return this.cameraPosition;
    }

    /**
     * <p>Sets the camera position.</p>
     *
     * @param cameraPosition - the new camera position
     */
    public void setCameraPosition(Point3D cameraPosition) {
        this.cameraPosition.set(cameraPosition);
    }

    /**
     * <p>Returns the subSceneWidth property.</p>
     *
     * @return a {@code DoubleProperty}
     */
    public DoubleProperty subSceneWidthProperty() {
        return this.subSceneWidth;
    }

    /**
     * <p>Sets the width of the sub scene.</p>
     *
     * @param subSceneWidth - the new width
     */
    public void setSubSceneWidth(Double subSceneWidth) {
        this.subSceneWidth.set(subSceneWidth);
    }

    /**
     * <p>Returns the width of the sub scene.</p>
     *
     * @return a {@code Double}
     */
    public Double getSubSceneWidth() {
        return this.subSceneWidth.get();
    }

    /**
     * <p>Retrieves the origin of a node in 3D, in javafx.scene.SubScene coordinates.</p>
     *
     * @param originMarker - the PositionMarker that is acting as the point of interest
     */
    public Point3D getOriginInSceneCoordinates(Node originMarker) {
        // Uses layout bounds mapped to scene space, so the centre reflects every ancestor
        // transform, not only the node's own position in its parent.
        Bounds bounds = originMarker.localToScene(originMarker.getLayoutBounds());
        double x = bounds.getCenterX();
        double y = bounds.getCenterY();
        double z = bounds.getCenterZ();
        return new Point3D(x, y, z);
    }

    /**
     * <p>Locates the centre of a Node in its own parent coordinates.</p>
     *
     * @param node - the Node for which the coordinates of the centre should be retrieved
     *
     * @return a Point3D instance containing the coordinates of the centre of the Node within
     *         its parent
     */
    public Point3D getCentreInParentCoordinates(Node node) {
        Bounds bounds = node.getBoundsInParent();
        return new Point3D(bounds.getCenterX(), bounds.getCenterY(), bounds.getCenterZ());
    }

    /**
     * <p>Applies the localToParent() transform of each ancestor of the node, up to the
     * {@code javafx.scene.SubScene}'s root group, to the node's centre, and returns the point
     * as it was before the last of these transforms ({@code null} if the node's parent is the
     * root group itself).</p>
     *
     * @param node - the node for which the centre point should be found
     *
     * @return a {@code Point3D} describing the centre point of the Node
     */
    public Point3D getCentreInSceneCoordinates(Node node) {
        // The node must sit somewhere below subSceneRootGroup, because the loop below only stops
        // when it reaches that exact instance while climbing parents.
        Point3D point3D = getCentreInParentCoordinates(node);
        Point3D previousPoint3D = null;
        Parent parent = node.getParent();
        // The point is kept one step behind, so the transform of the last ancestor before the root
        // is not part of the result. If the node's parent is the root itself, the loop never runs
        // and null is returned.
        while (parent != this.subSceneRootGroup) {
            previousPoint3D = point3D;
            point3D = parent.localToParent(previousPoint3D);
            parent = parent.getParent();
        }
        return previousPoint3D;
    }

    /**
     * <p>Finds the centre of a node in the coordinates of the given guide.</p>
     *
     * @param node - the node for which the centre point should be found
     * @param guide - the ancestor guide in whose coordinates the point is returned
     *
     * @return a {@code Point3D}
     */
    public Point3D getCentreInGuideCoordinates(Node node, DragGuide guide) {
        Point3D point3D = getCentreInParentCoordinates(node);
        Parent parent = node.getParent();
        // The guide must be an ancestor of the node, because the loop only stops when it reaches
        // that exact instance. If the node's direct parent is the guide, the centre in parent
        // coordinates is returned unchanged.
        while (parent != guide) {
            point3D = parent.localToParent(point3D);
            parent = parent.getParent();
        }
        return point3D;
    }

    /**
     * // TODO update to make use of preset handle "colours" from a parent style sheet where desired
     * <p>Creates a MeshView for use in the construction of custom PositionMarker instances.</p>
     *
     * @param mesh - the javafx.scene.shape.Mesh to define the shape of the object
     * @param color - a javafx.scene.Color to apply to the object
     * @param mouseTransparent - defines whether this object should be transparent to mouse events
     *
     * @return a javafx.scene.shape.MeshView
     */
    public MeshView createMeshView(Mesh mesh, Color color, boolean mouseTransparent) {
        MeshView meshView = new MeshView();
        meshView.setCullFace(CullFace.BACK);
        meshView.setDepthTest(DepthTest.INHERIT);
        meshView.setMouseTransparent(mouseTransparent);
        meshView.setFocusTraversable(false);
        meshView.setMesh(mesh);
        // With a null colour, no material is set, so the MeshView keeps its default material.
        if (color != null) {
            PhongMaterial material = MaterialFactory.createPhongMaterial();
            material.setDiffuseColor(color);
            meshView.setMaterial(material);
        }
        return meshView;
    }

    /**
     * <p>Creates a mesh with a Vertex Format of javafx.scene.shape.VertexFormat.POINT_TEXCOORD.</p>
     *
     * @param vertices - the points describing the shape of the mesh
     * @param textureCoords - the texture coordinates of the {@code vertices}
     * @param indices - the indices describing the mesh faces
     *
     * @return a {@code javafx.scene.shape.Mesh}
     */
    public Mesh getMesh(float[] vertices, float[] textureCoords, int[] indices) {
        TriangleMesh mesh;
        // With POINT_TEXCOORD, vertices hold 3 floats per point, textureCoords hold 2 floats per
        // coordinate, and indices hold a point index and a texture index for each corner, which is
        // 6 ints per triangle.
        mesh = new TriangleMesh(VertexFormat.POINT_TEXCOORD);
        mesh.getPoints().addAll(vertices);
        mesh.getTexCoords().addAll(textureCoords);
        mesh.getFaces().addAll(indices);
        return mesh;
    }

    /**
     * <p>Determines the sign of the angle from the quadrants in which a drag started and ended.</p>
     *
     * @param start - the quadrant in which the drag started
     * @param end - the quadrant in which the drag ended
     *
     * @return the {@code AngleSign} of the drag
     */
    private AngleSign getAngleSignFromQuadrants(final Quadrant start, final Quadrant end) {
        AngleSign angleSign;
        // A difference of plus or minus 3 is the wrap-around between the first and last quadrant
        // ordinals, so it counts as one step the other way. For example, ordinal 0 to 3 is treated
        // as negative, while 0 to 1 is positive.
        if ((end.ordinal() - start.ordinal() == 3)) {
            angleSign = AngleSign.NEGATIVE;
        }
        else if ((end.ordinal() - start.ordinal() == -3)) {
            angleSign = AngleSign.POSITIVE;
        }
        else if (end.ordinal() - start.ordinal() > 0) {
            angleSign = AngleSign.POSITIVE;
        }
        else {
            angleSign = AngleSign.NEGATIVE;
        }
        LOGGER.trace("Mouse dragged from Quadrant {} to {}, sign of angle = {} ({}-{}={})", start,
            end, angleSign, end.ordinal(), start.ordinal(), end.ordinal() - start.ordinal());
        return angleSign;
    }

    /**
     * <p>Determines the coordinate quadrant that the {@code pickPoint} lies in, depending on
     * the value of the specified {@code axis}. For {@code Rotate.Y_AXIS}, the quadrant is
     * determined using only the {@code pickPoint}'s X and Z axes values relative to the origin.
     * For {@code Rotate.Z_AXIS}, it is determined using X and Y axes instead. For any other
     * axis {@code null} is returned.</p>
     *
     * @param pickPoint - the Point3D to be examined
     * @param axis - the Point3D defining the axis in relation to which the calculation should be
     *               made
     *
     * @return a {@code Quadrant} defining the relevant coordinate quadrant
     */
    private Quadrant getQuadrant(Point3D pickPoint, Point3D axis) {
        Quadrant quadrant = null;
        // Axes are compared by identity, so only the Rotate.Y_AXIS and Rotate.Z_AXIS constants
        // match. An equal but separately created Point3D leaves the quadrant null.
        if (axis == Rotate.Y_AXIS) {
            // On boundaries, X == 0 counts as the non-negative side, and Z == 0 falls into A when
            // X >= 0 but into T when X < 0, so each point maps to exactly one quadrant.
            if (pickPoint.getX() >= 0d) {
                if (pickPoint.getZ() >= 0d) {
                    quadrant = Quadrant.A;
                } else {
                    quadrant = Quadrant.C;
                }
            }
            else {
                if (pickPoint.getZ() > 0d) {
                    quadrant = Quadrant.S;
                } else {
                    quadrant = Quadrant.T;
                }
            }
            LOGGER.trace("axis=Rotate.Y_AXIS, pickPoint.getX()={}, pickPoint.getZ()={}, quadrant={}",
                pickPoint.getX(), pickPoint.getZ(), quadrant);
        } else if (axis == Rotate.Z_AXIS) {
            // For the Z axis, the pairing is Y against X, with X <= 0 going to A when Y >= 0 and X
            // < 0 going to S when Y < 0. This mapping is not a mirror of the Y-axis one, and
            // changing it changes the sign of aim drags.
            if (pickPoint.getY() >= 0d) {
                if (pickPoint.getX() <= 0d) {
                    quadrant = Quadrant.A;
                } else {
                    quadrant = Quadrant.C;
                }
            }
            else {
                if (pickPoint.getX() < 0d) {
                    quadrant = Quadrant.S;
                } else {
                    quadrant = Quadrant.T;
                }
            }
            LOGGER.trace("axis=Rotate.Z_AXIS, pickPoint.getY()={}, pickPoint.getX()={}, quadrant={}",
                pickPoint.getY(), pickPoint.getX(), quadrant);
        }
        return quadrant;
    }

    /**
     * <p>Gets the angle in degrees between the drag points (relative to the coordinate origin).
     * Accounts for whether any change in the drag points is in a direction which reduces or
     * increases the Quadrant's angle, and therefore whether this angle should be treated as
     * positive or negative.</p>
     *
     * @param startPoint - the {@code Point3D} describing the original pick point of the drag
     * @param endPoint - the {@code Point3D} describing the end pick point of the drag
     * @param axis - the axis around which the scene is being rotated for this drag
     *
     * @return a {@code double} telling us the signed angle traversed by the pick points
     */
    public double getAngle(Point3D startPoint, Point3D endPoint, Point3D axis) {
        double newAngle = 0;
        Quadrant dragStartQuadrant;
        Quadrant dragEndQuadrant;
        // Default to positive, will change as necessary below.
        AngleSign angleSign = AngleSign.POSITIVE;
        Point3D localDragStartPickPoint = startPoint;
        Point3D localDragEndPickPoint = endPoint;
        dragStartQuadrant = getQuadrant(localDragStartPickPoint, axis);
        dragEndQuadrant = getQuadrant(localDragEndPickPoint, axis);

        String actionName = "";

        if (axis == Rotate.Y_AXIS) {
            actionName = "tilt";
            // When the drag stays within one quadrant, the sign comes from the direction of
            // movement along a single coordinate. In A and C that direction maps one way, and in S
            // and T it is reversed.
            if (dragStartQuadrant.equals(dragEndQuadrant)) {
                if (dragEndQuadrant.equals(Quadrant.C) || dragEndQuadrant.equals(Quadrant.A)) {
                    if (localDragEndPickPoint.getZ() < localDragStartPickPoint.getZ()) {
                        angleSign = AngleSign.NEGATIVE;
                    } else {
                        angleSign = AngleSign.POSITIVE;
                    }
                } else {
                    if (localDragEndPickPoint.getZ() < localDragStartPickPoint.getZ()) {
                        angleSign = AngleSign.POSITIVE;
                    } else {
                        angleSign = AngleSign.NEGATIVE;
                    }
                }
                LOGGER.trace("In Quadrant {}, Z moved from {} to {}, sign of angle = {}",
                    dragEndQuadrant, localDragStartPickPoint.getZ(),
                    localDragEndPickPoint.getZ(), angleSign);
            } else {
                angleSign = getAngleSignFromQuadrants(dragStartQuadrant, dragEndQuadrant);
            }
        } else if (axis == Rotate.Z_AXIS) {
            actionName = "horizontal aim";
            if (dragStartQuadrant.equals(dragEndQuadrant)) {
                if (dragEndQuadrant.equals(Quadrant.C) || dragEndQuadrant.equals(Quadrant.A)) {
                    if (localDragEndPickPoint.getX() < localDragStartPickPoint.getX()) {
                        angleSign = AngleSign.NEGATIVE;
                    } else {
                        angleSign = AngleSign.POSITIVE;
                    }
                } else {
                    if (localDragEndPickPoint.getX() < localDragStartPickPoint.getX()) {
                        angleSign = AngleSign.POSITIVE;
                    } else {
                        angleSign = AngleSign.NEGATIVE;
                    }
                }
                LOGGER.trace("In Quadrant {}, X moved from {} to {}, sign of angle = {}",
                    dragEndQuadrant, localDragStartPickPoint.getX(),
                    localDragEndPickPoint.getX(), angleSign);
            } else {
                // Around Z, the sign taken from the quadrant order is flipped, so Z-axis aim turns
                // in the opposite sense to Y-axis tilt for the same quadrant movement.
                angleSign = getAngleSignFromQuadrants(dragStartQuadrant, dragEndQuadrant).negate();
                LOGGER.trace("Rotating around Z-axis, sign of angle negated, now = {}", angleSign);
            }
        }
        // Point3D.angle gives an unsigned angle in degrees from 0 to 180 between the two vectors
        // from the origin. Only the sign worked out above makes it a signed rotation.
        newAngle = startPoint.angle(endPoint) * angleSign.getValue();
        LOGGER.trace("Calculated new {} angle from drag geometry to be {} degrees", actionName,
            newAngle);
        return newAngle;
    }

    /**
     * <p>Locates the {@code javafx.scene.Node} within the {@code Group} {@code guide} that is
     * nearest to the 2D {@code point2D}.</p>
     *
     * @param point2D - the point on the Canvas of the viewingGroup, from which the search is made
     * @param guide - the Group of Nodes to be searched for the nearest {@code javafx.scene.Node}
     *
     * @return the {@code javafx.scene.Node} which is nearest to the {@code point2D}
     */
    public Node getNearestNode(Point2D point2D, Group guide) {
        Node nearestNode = null;
        double distance;
        // If the group has no children, the result stays null. When two nodes are at equal
        // distance, the first child in order is kept, because the comparison is strict.
        double nearestDistance = Double.MAX_VALUE;
        // For each Node in the Group examine the distance of its centre from point2D
        for (Node node : guide.getChildren()) {
            Point3D point3D = getCentreInParentCoordinates(node);
            // Each centre goes to the screen and back into the viewingGroup's parent, and then to
            // the scene, so that it is in the same space as point2D.
            Point2D localPoint2D = node.getParent().localToScreen(point3D);
            Point2D scenePoint2D = viewingGroup.getParent().screenToLocal(localPoint2D);
            Point2D nodeCentrePoint2D = viewingGroup.getParent().localToScene(scenePoint2D);
            distance = point2D.distance(nodeCentrePoint2D);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestNode = node;
            }
        }
        return nearestNode;
    }

    /**
     * <p>Converts the screen position of a MouseEvent to a Point2D in the local coordinates
     * of the viewingGroup's parent.</p>
     *
     * @param event the mouse event whose position should be converted
     *
     * @return the 2D point local to the viewingGroup's parent
     */
    public Point2D getPickPointAsPoint2D(MouseEvent event) {

        // Get the screen point
        Point2D screenPoint2D = new Point2D(event.getScreenX(), event.getScreenY());

        // Convert to coordinates local to the parent of the viewingGroup
        Point2D scenePoint2D = viewingGroup.getParent().screenToLocal(screenPoint2D);

        // The result is local to the viewingGroup's parent and not to the scene, unlike the points
        // compared in getNearestNode.
        return scenePoint2D;
    }

    /**
     * <p>Returns the {@code Draggable3DPositionMarker} instance in use by the
     * {@code PositionMarkerConnector}. If the connector's PositionMarker is not a
     * {@code Draggable3DPositionMarker}, the method returns {@code null}.</p>
     *
     * @param connector - the connector whose PositionMarker is examined
     *
     * @return a {@code Draggable3DPositionMarker} instance currently in use
     */
    public Draggable3DPositionMarker getDraggable3DPositionMarker(PositionMarkerConnector connector) {
        PositionMarker positionMarker = connector.getPositionMarker();
        Draggable3DPositionMarker draggable3DPositionMarker = null;
        if (positionMarker instanceof Draggable3DPositionMarker) {
            draggable3DPositionMarker = (Draggable3DPositionMarker) positionMarker;
        }
        return draggable3DPositionMarker;
    }

    /**
     * <p>Gets the distance from the centre of the viewingGroup's bounds in its parent to the
     * point specified by {@code point}.</p>
     *
     * @param point - the {@code Point3D} describing the location to which the distance
     *              should be calculated
     *
     * @return a {@code double} specifying the distance
     */
    private double getDistanceFromPoint(Point3D point) {
        // The distance is measured from the centre of the viewingGroup's bounds in its parent, so
        // the point passed in must be in that same space.
        Bounds viewBounds = viewingGroup.getBoundsInParent();
        Point3D pt = new Point3D(viewBounds.getCenterX(), viewBounds.getCenterY(),
            viewBounds.getCenterZ());
        return pt.distance(point);
    }

    /**
     * <p>Gets the distance from the camera, used to calculate the zoomFactor required to keep
     * the size of a Node on the screen consistent while zooming in and out of the scene.</p>
     *
     * @param node the Node, for which the geometric centre is found
     *
     * @return a {@code double} specifying the distance from the camera
     */
    private double getDistance(Group node) {
        // TODO work out how the "fit" and "magic" values here are derived...
        if (cameraProjection == ViewerModel.Projection.PARALLEL) {
            // With a parallel projection, distance does not depend on the node. With the default
            // metresPerPixel of 1, this gives 1776, which is above 1500, so the zoom factor is 96.
            return 1776d * metresPerPixel;
        }

        Parent parent = node;
        Bounds bounds = node.getBoundsInLocal();
        Point3D point3D = new Point3D(bounds.getCenterX(), bounds.getCenterY(), bounds.getCenterZ());
        // The centre is taken through the node's own transform and then through each ancestor's
        // transform, up to and including the transform of subSceneRootGroup.
        Point3D localPoint3D = node.localToParent(point3D);
        while (parent != subSceneRootGroup) {
            parent = parent.getParent();
            // A marker whose object has already left the scene (its project is closing) is not
            // on screen: it counts as far away.
            if (parent == null) {
                return Double.MAX_VALUE;
            }
            localPoint3D = parent.localToParent(localPoint3D);
        }
        return getDistanceFromPoint(localPoint3D);
    }

    /**
     * <p>Gets a zoom factor for the PositionMarker: a fixed maximum beyond a set distance from
     * the camera, a fixed minimum very close to it, and linearly scaled in between.</p>
     *
     * @param group the Node, for which a zoomFactor is required
     *
     * @return the zoom factor as a {@code double}
     */
    public double getZoomFactor(Group group) {
        double zoomFactor;
        double distance;

        distance = getDistance(group);
        // These limits meet the linear part almost seamlessly. At 1500 the formula gives 96, and
        // at 1 it gives 96 + 0.0638426 * (1 - 1500), which is about 0.30. Changing the slope or
        // either bound breaks that continuity.
        if (distance < 1d) {
            zoomFactor = 0.3d;
        }
        else if (distance > 1500d) {
            zoomFactor = 96d;
        }
        else {
            zoomFactor = (96d + (0.0638426d * (distance - 1500d)));
        }

        LOGGER.trace("Calculated zoom factor of {} for {}, based on distance {} from camera",
                zoomFactor, group, distance);

        return zoomFactor;
    }

    /**
     * <p>Recursively descends the {@code Node} instances within the {@code node} until it finds
     * a single {@code Node} instance that extends {@code Shape3D} and is not mouse-transparent, and
     * returns that {@code Shape3D} instance. If no more descendants are found without finding
     * such a {@code Shape3D} instance, {@code null} is returned.</p>
     *
     * @param node - the root Node from which to start the search
     *
     * @return a javafx.scene.shape.Shape3D on which the Node can be anchored
     */
    public Shape3D getMouseEnabledShape3D(Node node) {
        Shape3D mouseEnabledShape = null;

        // The search is depth-first in child order and returns the first match. A
        // mouse-transparent Shape3D is skipped but never searched into, and a node that is neither
        // a Shape3D nor a Parent yields null.
        if (node instanceof Shape3D) {
            if (!node.isMouseTransparent()) {
                LOGGER.trace("Node {} itself found to be a Shape3D instance with isMouseTransparent() set to false", node);
                mouseEnabledShape = (Shape3D) node;
            }
        } else if (node instanceof Parent) {
            LOGGER.trace("Node {} is a Parent - checking children", node);
            Parent parent = (Parent) node;
            for (Node child : parent.getChildrenUnmodifiable()) {
                if (child instanceof Shape3D && !child.isMouseTransparent()) {
                    LOGGER.trace("Child {} of Parent {} found to be a Shape3D instance with isMouseTransparent() set to false", child, parent);
                    mouseEnabledShape = (Shape3D) child;
                    break;
                }
                else if (child instanceof Parent) {
                    LOGGER.trace("Child {} of Parent {} found to be a Parent instance - perform operation on {}", child, parent, child);
                    mouseEnabledShape = getMouseEnabledShape3D(child);
                    if (mouseEnabledShape != null) {
                        break;
                    }
                }
            }
        }
        LOGGER.trace("Returning {} as getMouseEnabledShape({})", mouseEnabledShape, node);
        return mouseEnabledShape;
    }

    /**
     * <p>Returns the Color associated with the given axis of rotation.</p>
     *
     * @param axis - the axis of rotation
     *
     * @return the assigned Color as a javafx.scene.paint.Color instance
     */
    public Color getAxisColour(Point3D axis) {
        Color colour;
        // Axes are compared by identity, so any axis other than the three Rotate constants, even
        // one that is equal to them, gets the plain arrow colour.
        if (axis == Rotate.X_AXIS) {
            colour = HandleColours.RED;
        }
        else if (axis == Rotate.Y_AXIS) {
            colour = HandleColours.GREEN;
        }
        else if (axis == Rotate.Z_AXIS) {
            colour = HandleColours.BLUE;
        } else {
            colour = HandleColours.SLICE_PLAIN_ARROW_COLOR;
        }
        return colour;
    }
}
