package com.evberen.common.ui.components.positionmarker.handles;

import com.evberen.common.javafx.material.MaterialFactory;

import javafx.geometry.Point3D;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Sphere;

/**
 * This is a frame of reference handle, rendered as a sphere at the origin.
 *
 */
public class OriginMarker extends Group {

    /**
     *
     * @param radius The radius of the rendered sphere.
     * @param origin The position of the sphere.
     */
    public OriginMarker(double radius, Point3D origin) {
        // Positioned by translating the sphere inside the group, so the group's own transform
        // stays at identity.
        Sphere shape = new Sphere(radius);
        shape.setTranslateX(origin.getX());
        shape.setTranslateY(origin.getY());
        shape.setTranslateZ(origin.getZ());
        // Styled straight from the material with the default colour; visual state does not change
        // this sphere.
        PhongMaterial material = MaterialFactory.createPhongMaterial();
        material.setDiffuseColor(HandleColours.DEFAULT_COLOR);
        shape.setMaterial(material);
        // INHERIT takes the depth-test setting from the parent group, so the marker is sorted the
        // same way as its handles.
        shape.setDepthTest(DepthTest.INHERIT);
        getChildren().add(shape);
    }
}
