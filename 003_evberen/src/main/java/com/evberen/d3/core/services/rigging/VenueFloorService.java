package com.evberen.d3.core.services.rigging;

import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Hole;
import com.evberen.d3.model.project.venue.shell.Vertex;

import java.util.List;

/**
 * Derives the venue floor height under a point from the venue-shell
 * geometry.
 *
 * <p>The floor-face rule is "highest under the point, at or below a
 * given Z": a face lying under the given Z counts; one above it — a low
 * ceiling, an overhang — does not. When no face lies under the point,
 * the floor is taken as 0. Faces are collected from the shell tree via
 * {@link VenueShellFaces}, then evaluated as planar polygons; a point
 * inside one of a face's holes is not over that face.
 */
public class VenueFloorService {

	/** Tolerance for faces lying at the Z bound. */
	private static final double Z_EPSILON = 1e-6;
	/** |n<sub>z</sub>| below this means a vertical face. */
	private static final double NORMAL_Z_EPSILON = 1e-9;

	/**
	 * The highest face Z at or below {@code fromZ} under the XY of the
	 * point, or 0 when no face lies under it.
	 */
	public double floorZAt(VenueShell venueShell, double x, double y, double fromZ) {
		// Starts below any real height so the first qualifying face always wins, even one with
		// negative Z.
		double best = Double.NEGATIVE_INFINITY;
		// Tracked separately from best so a qualifying face at exactly Z 0 is told apart from no
		// face, both returning 0.
		boolean found = false;
		for (Face face : VenueShellFaces.collect(venueShell)) {
			List<Vertex> verts = face.getChildren();
			// Fewer than three vertices define no plane, and planeZAt reads indices 0 to 2.
			if (verts.size() < 3) {
				continue;
			}
			// The hole test runs only after the outline test passes, so holes cost nothing for
			// points outside the face.
			if (!containsXY(verts, x, y) || isInsideAnyHole(face, x, y)) {
				continue;
			}
			double z = planeZAt(verts, x, y);
			// The epsilon lets a face lying exactly at fromZ count as floor despite rounding, e.g.
			// z 2.0000000004 against fromZ 2.0.
			if (z > fromZ + Z_EPSILON) {
				continue; // a ceiling/overhang above the point does not count
			}
			if (z > best) {
				best = z;
				found = true;
			}
		}
		// With no face under the point the floor is 0, so heights come out relative to Z 0.
		return found ? best : 0.0;
	}

	/**
	 * The highest face Z under the XY of the point, over the whole
	 * shell, or 0 when no face lies under it.
	 */
	public double floorZAt(VenueShell venueShell, double x, double y) {
		// Positive infinity disables the ceiling cut, so the topmost face under the point wins,
		// roof included.
		return floorZAt(venueShell, x, y, Double.POSITIVE_INFINITY);
	}

	/** The height of {@code hangZ} above the floor under (x, y). */
	public double heightAboveFloor(VenueShell venueShell, double x, double y, double hangZ) {
		// The floor search is bounded by hangZ, so a ceiling above the hang point is never taken
		// as floor; with no face below, this returns hangZ itself.
		return hangZ - floorZAt(venueShell, x, y, hangZ);
	}

	private boolean isInsideAnyHole(Face face, double x, double y) {
		if (!face.hasHoles()) {
			return false;
		}
		for (Hole hole : face.getHoles()) {
			List<Vertex> verts = hole.getChildren();
			// Degenerate holes of fewer than three vertices are ignored rather than excluding the
			// point.
			if (verts.size() >= 3 && containsXY(verts, x, y)) {
				return true;
			}
		}
		return false;
	}

	/** 2D ray-casting test: is (x, y) inside the polygon's XY projection? */
	private static boolean containsXY(List<Vertex> verts, double x, double y) {
		boolean inside = false;
		int n = verts.size();
		// j trails i by one, wrapping to the last vertex, so every edge including the closing one
		// is tested once.
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = verts.get(i).getX();
			double yi = verts.get(i).getY();
			double xj = verts.get(j).getX();
			double yj = verts.get(j).getY();
			// The strict and non-strict split on y counts an edge only when it straddles the ray,
			// so horizontal edges never reach the division and a shared vertex is not counted
			// twice.
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}

	/** Z of the plane through the polygon at (x, y); vertical planes fall back to the first vertex's Z. */
	private static double planeZAt(List<Vertex> verts, double x, double y) {
		// Only the first three vertices fix the plane, so a non-planar polygon is treated as the
		// plane through those three.
		Vertex v0 = verts.get(0);
		Vertex v1 = verts.get(1);
		Vertex v2 = verts.get(2);
		double ux = v1.getX() - v0.getX(), uy = v1.getY() - v0.getY(), uz = v1.getZ() - v0.getZ();
		double vx = v2.getX() - v0.getX(), vy = v2.getY() - v0.getY(), vz = v2.getZ() - v0.getZ();
		double nx = uy * vz - uz * vy;
		double ny = uz * vx - ux * vz;
		double nz = ux * vy - uy * vx;
		// A near-zero normal Z means a vertical or degenerate face, where dividing by nz would
		// blow up.
		if (Math.abs(nz) < NORMAL_Z_EPSILON) {
			return v0.getZ();
		}
		// Plane: nx*(X-v0.X) + ny*(Y-v0.Y) + nz*(Z-v0.Z) = 0.
		double d = -(nx * v0.getX() + ny * v0.getY() + nz * v0.getZ());
		// Example: vertices (0,0,0), (1,0,1), (0,1,0) give n = (-1, 0, 1), d = 0, so Z at (0.5, 0)
		// is 0.5.
		return -(nx * x + ny * y + d) / nz;
	}

}
