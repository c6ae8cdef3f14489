package com.evberen.d3.core.services.rigging.export;

import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.d3.core.services.rigging.SectionData;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;

import java.util.Locale;

/**
 * Exports a rigging section (cabinet and frame edges, pick points,
 * bounds, floor line and labels) to a layered 2D DXF.
 *
 * <p>Drawing X is the section's X, drawing Y is the section's Z.
 * Drawing units are millimetres, or inches for imperial units
 * (header {@code $INSUNITS} 4 / 1).
 */
public class RiggingDxf2DExporter {

	private static final double M_TO_MM = 1000.0;
	/**
	 * Inches per metre, the inverse of 0.0254.
	 */
	private static final double M_TO_IN = 39.370078740000004;

	private static final String LAYER_CABINETS = "CABINETS";
	private static final String LAYER_FRAME = "FRAME";
	private static final String LAYER_PICKPOINTS = "PICKPOINTS";
	private static final String LAYER_FLOOR = "FLOOR";
	private static final String LAYER_DIMS = "DIMS";
	private static final String LAYER_LABELS = "LABELS";

	private static final double PIN_RADIUS_M = 0.02;
	private static final double FLOOR_MARGIN_M = 0.3;
	private static final double FLOOR_LABEL_OFFSET_M = 0.05;
	private static final double FLOOR_TEXT_HEIGHT_M = 0.08;
	private static final double BOX_TEXT_HEIGHT_M = 0.06;
	private static final double TITLE_TEXT_HEIGHT_M = 0.1;
	private static final double TITLE_OFFSET_M = 0.15;

	/**
	 * Render a pre-computed rigging section for one deployment.
	 *
	 * @param section section geometry; {@code null} yields a DXF with
	 *                only the layer table.
	 * @param units   display units: millimetres or imperial inches.
	 * @return a DXF document string.
	 */
	public String export(SectionData section, String arrayName, String systemId, int boxCount,
			double turnDeg, DistanceUnits units) {
		boolean imperial = units == DistanceUnits.IMPERIAL;
		double scale = imperial ? M_TO_IN : M_TO_MM;
		// The header unit must match scale, or CAD programs will misread every coordinate.
		DxfWriter dxf = new DxfWriter(imperial ? DxfWriter.INSUNITS_INCHES : DxfWriter.INSUNITS_MILLIMETRES);
		dxf.addLayer(LAYER_CABINETS, 5) // blue
				.addLayer(LAYER_FRAME, 3) // green
				.addLayer(LAYER_PICKPOINTS, 1) // red
				.addLayer(LAYER_FLOOR, 8) // grey
				.addLayer(LAYER_DIMS, 4) // cyan
				.addLayer(LAYER_LABELS, 2); // yellow

		if (section == null) {
			// Returns early after the layer table, so an empty section still produces a valid
			// document.
			return dxf.build();
		}

		for (LineSegment2D e : section.cabEdges()) {
			addEdge(dxf, LAYER_CABINETS, e, scale);
		}
		for (LineSegment2D e : section.frameEdges()) {
			addEdge(dxf, LAYER_FRAME, e, scale);
		}
		for (SectionData.PinPoint2D pin : section.pinPoints()) {
			// The section's Z becomes the drawing's Y.
			dxf.addCircle(LAYER_PICKPOINTS, pin.position().getX() * scale, pin.position().getZ() * scale,
					PIN_RADIUS_M * scale);
		}

		// Outline of the section bounds.
		double x0 = section.bounds().minX() * scale;
		double x1 = section.bounds().maxX() * scale;
		double y0 = section.bounds().minZ() * scale;
		double y1 = section.bounds().maxZ() * scale;
		dxf.addLine(LAYER_DIMS, x0, y0, x1, y0);
		dxf.addLine(LAYER_DIMS, x1, y0, x1, y1);
		dxf.addLine(LAYER_DIMS, x1, y1, x0, y1);
		dxf.addLine(LAYER_DIMS, x0, y1, x0, y0);

		// Floor datum + labels.
		if (Double.isFinite(section.trimHeight())) {
			// The floor sits trimHeight below the hang point, e.g. hang Z 10 m with trim 7 m puts
			// it at 3 m, 3000 in mm.
			double floorZ = (section.hangPoint().getZ() - section.trimHeight()) * scale;
			double ext = FLOOR_MARGIN_M * scale;
			// The floor line extends 0.3 m past the bounds on each side.
			dxf.addLine(LAYER_FLOOR, x0 - ext, floorZ, x1 + ext, floorZ);
			dxf.addText(LAYER_LABELS, x0 - ext, floorZ + FLOOR_LABEL_OFFSET_M * scale, FLOOR_TEXT_HEIGHT_M * scale,
					"FLOOR  0");
		}
		for (SectionData.BoxLabel label : section.boxLabels()) {
			dxf.addText(LAYER_LABELS, label.position().getX() * scale, label.position().getZ() * scale,
					BOX_TEXT_HEIGHT_M * scale, String.valueOf(label.boxNumber()));
		}

		// Title block.
		dxf.addText(LAYER_LABELS, x0, y1 + TITLE_OFFSET_M * scale, TITLE_TEXT_HEIGHT_M * scale,
				String.format(Locale.ROOT, "%s  %s  %d boxes  turn %.1fdeg", arrayName, systemId, boxCount, turnDeg));

		return dxf.build();
	}

	/** Deliverable filename stem: {@code <project>_<array>_elevation}. */
	public static String fileNameStem(String projectName, String arrayName) {
		// Null or blank names fall back to fixed stems before cleaning.
		String project = sanitise(projectName == null || projectName.isBlank() ? "export" : projectName);
		String array = sanitise(arrayName == null || arrayName.isBlank() ? "array" : arrayName);
		return project + "_" + array + "_elevation";
	}

	/** Filesystem-safe form: name punctuation collapses to underscores. */
	private static String sanitise(String name) {
		// Runs of other characters become one underscore and edge underscores are trimmed; a name
		// left empty becomes "export", even for the array part.
		return name.replaceAll("[^A-Za-z0-9_-]+", "_").replaceAll("^_+|_+$", "")
				.isEmpty() ? "export" : name.replaceAll("[^A-Za-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
	}

	private static void addEdge(DxfWriter dxf, String layer, LineSegment2D edge, double scale) {
		Position2D a = edge.getStart();
		Position2D b = edge.getEnd();
		dxf.addLine(layer, a.getX() * scale, a.getZ() * scale, b.getX() * scale, b.getZ() * scale);
	}

	/** Label for the drawing units of the chosen display units. */
	public static String unitLabel(DistanceUnits units) {
		return units == DistanceUnits.IMPERIAL ? "in" : "mm";
	}

	/** Internal-metres → drawing-units conversion. */
	static double metresToDrawingUnits(double metres, DistanceUnits units) {
		// Uses the same factors as export, so values line up with the drawing.
		return metres * (units == DistanceUnits.IMPERIAL ? M_TO_IN : M_TO_MM);
	}
}
