/*
 * Creates JavaFX 3D nodes: empty groups with a view order, small spheres that mark points, thin
 * cylinders joining two points, and rectangles made of two triangles. Lines and rectangles take
 * their color from the user-configured face color unless a color is passed. The line and rectangle
 * builders derive their geometry from Point3D inputs. Rectangles go through createMeshView, which
 * sets back-face culling, depth testing and an optional material.
 */
package com.evberen.d3.ui.base.services.utils;

import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.common.javafx.utils.Fx3DUtils;
import com.evberen.d3.core.config.D3UserConfig;

import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import javax.inject.Inject;

public final class Fx3DFactoryService {
    @Inject
    private D3UserConfig userConfig;

    /**
     * Among siblings, a lower view order is drawn in front.
     */
    public Group createEmptyFxGroup(final double viewOrder) {
        final Group group = new Group();
        group.setViewOrder(viewOrder);
        return group;
    }

    public Sphere createPoint() {
        return createPoint(Color.YELLOW);
    }

    public Sphere createPoint(final Color color) {
        // Radius 0.02 in scene units, the same as the line radius.
        final Sphere sphere = new Sphere(0.02);
        sphere.setMaterial(MaterialFactory.createPhongMaterial(color));
        return sphere;
    }

    /**
     * Translation puts the sphere's center at the given point.
     */
    public Sphere createPoint(final Point3D point) {
        final Sphere sphere = createPoint(Color.YELLOW);
        sphere.setTranslateX(point.getX());
        sphere.setTranslateY(point.getY());
        sphere.setTranslateZ(point.getZ());
        return sphere;
    }

    public Cylinder createLine(final Point3D origin, final Point3D target) {
        return createLine(origin, target, userConfig.subsceneFacesColor());
    }

    /**
     * A Cylinder is built along the Y axis and centered at its origin. Its height is set to the
     * segment length, it is rotated from Y onto the segment direction, and it is moved to the
     * midpoint; in the transform list the rotation acts first. Example: origin (0,0,0) and target
     * (1,0,0) give height 1, midpoint (0.5,0,0), axis (0,0,1) and angle 90°, so the cylinder is
     * rotated by −90° about Z.
     */
    private Cylinder createLine(final Point3D origin, final Point3D target, final Color color) {
        final javafx.geometry.Point3D diff = target.subtract(origin);
        final double height = diff.magnitude();

        final javafx.geometry.Point3D mid = target.midpoint(origin);
        final Translate moveToMidpoint = new Translate(mid.getX(), mid.getY(), mid.getZ());

        final javafx.geometry.Point3D yAxis = new javafx.geometry.Point3D(0, 1, 0);
        final javafx.geometry.Point3D axisOfRotation = diff.crossProduct(yAxis);
        final double angle = Math.acos(diff.normalize().dotProduct(yAxis));
        final Rotate rotateAroundCenter = new Rotate(-Math.toDegrees(angle), axisOfRotation);

        final Cylinder result = new Cylinder(0.02, height);
        final PhongMaterial material = MaterialFactory.createPhongMaterial();
        material.setDiffuseColor(color);
        result.setMaterial(material);
        result.getTransforms().addAll(moveToMidpoint, rotateAroundCenter);
        return result;
    }

    public MeshView createRectangle(final Point3D rightBottom, final Point3D leftBottom,
                                    final Point3D leftTop, final Point3D rightTop) {
        return createRectangle(rightBottom, leftBottom, leftTop, rightTop, userConfig.subsceneFacesColor());
    }

    /**
     * The faces index the corners in array order: rightBottom 0, leftBottom 1, leftTop 2, rightTop
     * 3. Faces 2-1-0 and 3-2-0 split the quad along the leftTop–rightBottom diagonal, and every
     * vertex uses the single texture coordinate (0,0). With back faces culled, only the side this
     * winding marks as front is drawn.
     */
    private MeshView createRectangle(final Point3D rightBottom, final Point3D leftBottom,
                                     final Point3D leftTop, final Point3D rightTop, final Color color) {
        final TriangleMesh mesh = new TriangleMesh();
        final float[] points = Fx3DUtils.toArray(new Point3D[]{rightBottom, leftBottom, leftTop, rightTop});
        mesh.getPoints().addAll(points);
        mesh.getTexCoords().addAll(0, 0);
        mesh.getFaces().addAll(
                2, 0, 1, 0, 0, 0,
                3, 0, 2, 0, 0, 0
        );

        return createMeshView(mesh, color, true);
    }

    /**
     * Depth testing lets the mesh hide, and be hidden by, other 3D nodes. A null color leaves the
     * material unset.
     */
    public MeshView createMeshView(final Mesh mesh, final Color color, final boolean mouseTransparent) {
        final MeshView result = new MeshView();
        result.setCullFace(CullFace.BACK);
        result.setDepthTest(DepthTest.ENABLE);
        result.setMouseTransparent(mouseTransparent);
        result.setFocusTraversable(false);
        result.setMesh(mesh);
        if (color != null) {
            result.setMaterial(MaterialFactory.createPhongMaterial(color));
        }
        return result;
    }
}
