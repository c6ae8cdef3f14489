/*
 * Maps a 2D point picked in the 3D viewer onto the cutting plane of a speaker setup and returns it
 * in the viewer's coordinate-system space. IntersectionCalcHelper builds the plane, the viewer's
 * coordinate-system transform moves it into scene space, and it is intersected with the camera's
 * pick ray. The hit then goes back through the inverse transform. As a singleton it also holds one
 * viewer reference through setViewer and getViewer, but the conversion works on the viewer passed
 * to it.
 */
package com.evberen.d3.ui.base.components.d3viewer.services;

import com.evberen.common.javafx.components.fxviewer.services.FXViewerService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.components.d3viewer.D3Viewer;
import com.evberen.d3.ui.base.services.slice.IntersectionCalcHelper;
import com.sun.javafx.geom.PickRay;

import eu.mihosoft.jcsg.Vertex;
import eu.mihosoft.vvecmath.Plane;
import eu.mihosoft.vvecmath.Vector3d;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.transform.NonInvertibleTransformException;
import javafx.scene.transform.Transform;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class D3ViewerService extends FXViewerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(D3ViewerService.class);

    /**
     * Held only for callers of getViewer; the conversion method does not read it.
     */
    private D3Viewer viewer;

    public void setViewer(D3Viewer viewer) {
        this.viewer = viewer;
    }

    public D3Viewer getViewer() {
        return viewer;
    }

    /**
     * Returns null when the helper finds no intersection or the coordinate-system transform cannot
     * be inverted, so callers must handle a missing point.
     */
    public Point3D convertViewPointToSpeakerPlanePoint(D3Viewer d3Viewer, Point2D point, SpeakerSetup speakerSetup) {

        //Create untransformed speaker cutting plane
        IntersectionCalcHelper icHelper = new IntersectionCalcHelper();
        Plane speakerCutPlaneUntr = icHelper.createCuttingPlane(speakerSetup);
        Vector3d anchor = speakerCutPlaneUntr.getAnchor();
        Vector3d normal = speakerCutPlaneUntr.getNormal();

        //Transform plane anchor and normal
        Transform d3Transform = d3Viewer.getCoordinateSystemTransform();
        // The anchor takes the full transform, translation included, so the plane and the pick ray
        // are compared in the same scene space.
        Point3D untrAnchor = d3Transform.transform(anchor.getX(), anchor.getY(), anchor.getZ());
        // The normal goes through the transform as a direction, so any translation in the
        // viewer transform does not shift the normal vector.
        Point3D untrNormal = d3Transform.deltaTransform(normal.getX(), normal.getY(), normal.getZ());
        //Create transformed speaker cutting plane
        Plane speakerCutPlaneTrans = Plane.fromPointAndNormal(
                Vector3d.xyz(untrAnchor.getX(), untrAnchor.getY(), untrAnchor.getZ()),
                Vector3d.xyz(untrNormal.getX(), untrNormal.getY(), untrNormal.getZ()));

        //Compute PickRay from point in viewer
        PickRay pickRay = d3Viewer.getAdvCamera().computePickRayRefl(point.getX(), point.getY(), new PickRay());
        Point3D rayOrig = new Point3D(
                pickRay.getOriginNoClone().x,
                pickRay.getOriginNoClone().y,
                pickRay.getOriginNoClone().z);
        Point3D rayDir = new Point3D(
                pickRay.getDirectionNoClone().x,
                pickRay.getDirectionNoClone().y,
                pickRay.getDirectionNoClone().z);

        //Compute untransformed intersection between pick ray and speaker cutting plane
        Vertex v1 = new Vertex(Vector3d.xyz(rayOrig.getX(), rayOrig.getY(), rayOrig.getZ()), Vector3d.ZERO);
        // The second vertex sits one direction length along the ray: origin (0,0,0) and direction
        // (0,0,1) give the edge (0,0,0)-(0,0,1). The vertex normals are unused zeros.
        Vertex v2 = new Vertex(Vector3d.xyz(
                        rayOrig.getX() + rayDir.getX(),
                        rayOrig.getY() + rayDir.getY(),
                        rayOrig.getZ() + rayDir.getZ()),
                Vector3d.ZERO);
        List<Vector3d> intersUntr = icHelper.computeEdgeIntersection(speakerCutPlaneTrans, v1, v2);

        try {
            //If exists, transform point
            if (intersUntr == null || intersUntr.isEmpty()) {
                return null;
            } else {
                // Only the first intersection is used. Inverting maps the scene-space hit back
                // into the coordinate system the speaker plane was built in.
                return d3Transform.inverseTransform(
                        intersUntr.get(0).getX(),
                        intersUntr.get(0).getY(),
                        intersUntr.get(0).getZ());
            }
        } catch (NonInvertibleTransformException e) {
            LOGGER.error("Cannot invert transformation", e);
            return null;
        }
    }
}
