package com.evberen.d3.core.services.rigging.export;

import com.evberen.d3.model.base.Point;

/**
 * Maps internal coordinates to the export frame.
 *
 * <p>Positions map (x, y, z) → (y, −x, z); turn angles are offset by
 * +90°. Both the DXF writer and the CSV exporter use it so geometry
 * and poses agree.
 */
public final class ExportCoordinates {

	/** Export turn angle = (internal turn + 90°) mod 360. */
	private static final double TURN_OFFSET_DEG = 90.0;

	private ExportCoordinates() {
	}

	/**
	 * Map a position to the export frame: (x, y, z) → (y, −x, z).
	 *
	 * @param pos an internal position.
	 * @return the position in the export frame.
	 */
	public static Point toExport(Point pos) {
		// A quarter turn about Z: internal (1, 2, 3) exports as (2, -1, 3).
		return new Point(normaliseZero(pos.getY()), normaliseZero(-pos.getX()), normaliseZero(pos.getZ()));
	}

	/**
	 * The same mapping as {@link #toExport(Point)} for raw coordinates.
	 *
	 * @return {y, −x, z}.
	 */
	public static double[] toExport(double x, double y, double z) {
		return new double[] { normaliseZero(y), normaliseZero(-x), normaliseZero(z) };
	}

	/**
	 * {@code -0.0} → {@code 0.0}: {@link String#format} renders a
	 * negative zero as {@code "-0.000000"}, so float formatting on the
	 * export path routes through this.
	 */
	public static double normaliseZero(double v) {
		// -0.0 == 0.0 is true in Java, so both zeros map to positive zero and all other values
		// pass through.
		return v == 0.0 ? 0.0 : v;
	}

	/** Export turn angle for the given internal turn, in degrees. */
	public static double exportTurn(double azimuthDeg) {
		// Java's % keeps the sign of the dividend, so inputs below -90 give negative results, e.g.
		// -180 maps to -90, not 270.
		return (azimuthDeg + TURN_OFFSET_DEG) % 360.0;
	}
}
