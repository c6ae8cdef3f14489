package com.evberen.d3.ui.base.components.slice.d4.render;

import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

/**
 * Shared definitions for slice-view marker glyph shapes.
 *
 * Centralises the point lists and base colour assignments used by
 * {@link MarkersRenderer}.
 */
public final class SliceMarkerGlyphs {

	private SliceMarkerGlyphs() {}

	/** Right-pointing triangle in start-coverage colour. */
	public static Polygon coverageStart(double size, double strokeWidth) {
		return styled(
				new Polygon(
						-size, -size,
						 size,  0,
						-size,  size),
				SliceColours.COVERAGE_EXTENT_START, strokeWidth);
	}

	/** Downward-pointing triangle in reference-point colour. */
	public static Polygon referencePoint(double size, double strokeWidth) {
		return styled(
				new Polygon(
						-size, -size,
						 size, -size,
						 0,     size),
				SliceColours.REFERENCE_MARKER, strokeWidth);
	}

	/** Plain square in stop-coverage colour. */
	public static Polygon coverageStop(double size, double strokeWidth) {
		return styled(
				new Polygon(
						-size,  -size,
						 size,  -size,
						 size,   size,
						-size,   size),
				SliceColours.COVERAGE_EXTENT_STOP, strokeWidth);
	}

	/** Applies the standard slice-marker fill and stroke styling. */
	private static Polygon styled(Polygon glyph, Color fill, double strokeWidth) {
		glyph.setFill(fill);
		glyph.setStroke(Color.BLACK);
		glyph.setStrokeWidth(strokeWidth);
		return glyph;
	}
}
