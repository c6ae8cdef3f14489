/*
 * Draws the array's cabinet geometry in the slice plane: each face becomes a filled polygon with
 * no outline, then each edge becomes a line over the faces. Only the edge lines receive the
 * scale-adjusted 1 px stroke.
 */
package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.d3.model.project.venue.slice.d4.ArrayGeometry2D;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;

import java.util.List;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;

public class ArrayGeometryRenderer extends AbstractSliceRenderer {

	private static final double EDGE_STROKE_WIDTH_PX = 1.0;

	@Override
	public void render(D4SliceModel model, ReadOnlyDoubleProperty scaleFactor) {
		clear();
		ArrayGeometry2D geometry = model.getArrayGeometry2D();
		// A null geometry leaves the layer empty and attaches no scale listener.
		if (geometry == null)
			return;

		// Cabinet faces as filled polygons
		for (List<Position2D> face : geometry.getFaces()) {
			// Flattens the face's points into x,z pairs; for example, three points give
			// [x0,z0,x1,z1,x2,z2], the layout the Polygon constructor takes.
			double[] coords = new double[face.size() * 2];
			for (int i = 0; i < face.size(); i++) {
				coords[i * 2] = face.get(i).getX();
				coords[i * 2 + 1] = face.get(i).getZ();
			}
			Polygon polygon = new Polygon(coords);
			polygon.setFill(SliceColours.ARRAY_FACE);
			polygon.setStroke(null);
			group.getChildren().add(polygon);
		}

		// Cabinet edges
		for (LineSegment2D edge : geometry.getEdges()) {
			Line line = new Line(
					edge.getStart().getX(), edge.getStart().getZ(),
					edge.getEnd().getX(), edge.getEnd().getZ());
			line.setStroke(SliceColours.ARRAY_EDGE);
			group.getChildren().add(line);
		}

		installScaleListener(scaleFactor);
	}

	@Override
	protected void applyScale(double sf) {
		double w = scaledWidth(EDGE_STROKE_WIDTH_PX, sf);
		group.getChildren().forEach(n -> {
			// Polygons are skipped here because they carry no stroke.
			if (n instanceof Line)
				((Line) n).setStrokeWidth(w);
		});
	}

}
