/*
 * Holds one ray–mesh hit: the point and distance are fixed by the constructor, while the face is
 * attached later through setFace and stays null until then.
 */
package com.evberen.d3.core.raycasting;

import com.evberen.d3.model.project.venue.shell.Face;

import javafx.geometry.Point3D;

/**
 * Class representing an intersection between a ray and a mesh.
 */
public class Intersection {

    private Point3D point;
    /**
     * Set to the ray parameter t, so it is a true length only when the ray direction has unit
     * length.
     */
    private double distance;
    private Face face;

    public Intersection(Point3D point, double distance) {
        this.point = point;
        this.distance = distance;
    }

    public Point3D getPoint() {
        return point;
    }

    public double getDistance() {
        return distance;
    }

    public void setFace(Face face) {
        this.face = face;
    }

    public Face getFace() {
        return face;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Intersection\n");
        str.append("   point: " + this.point + "\n");
        str.append("distance: " + this.distance + "\n");
        // A face that was never set prints as an empty id instead of failing.
        str.append("    face: " + (face!=null?face.getId():"") + "\n");
        return str.toString();
    }
}
