package com.evberen.common.javafx.units;

import javax.measure.Unit;

import tech.units.indriya.AbstractUnit;

/**
 * Decibel levels against a reference. They are logarithmic, so they are dimensionless units of their own here;
 * {@link #toDbu(Unit, double)} and {@link #fromDbu(Unit, double)} convert levels.
 */
public final class DbUnits {

	/** Decibel relative to a level given elsewhere. */
	public static final Unit<?> DBR = AbstractUnit.ONE.alternate("dBr");

	/** Decibel relative to 0.775 V RMS. */
	public static final Unit<?> DBU = AbstractUnit.ONE.alternate("dBu");

	/** Decibel relative to 1 V RMS. */
	public static final Unit<?> DBV = AbstractUnit.ONE.alternate("dBV");

	/** Volume unit: 0 VU is +4 dBu. */
	public static final Unit<?> VU = AbstractUnit.ONE.alternate("VU");

	/** dBV - dBu: 20 log10(0.775 V / 1 V). */
	private static final double DBV_OFFSET = 20.0 * Math.log10(0.775);

	/** VU - dBu. */
	private static final double VU_OFFSET = -4.0;

	private DbUnits() {
	}

	/**
	 * Converts a level in dBu into the given unit (DBU, DBV or VU; other units take the value as it is).
	 */
	public static double fromDbu(Unit<?> unit, double dbu) {
		// DBV_OFFSET is about -2.21. For example, fromDbu(DBV, 0) ≈ -2.21 and fromDbu(VU, 4) = 0.
		return dbu + offset(unit);
	}

	/**
	 * Converts a level in the given unit into dBu.
	 */
	public static double toDbu(Unit<?> unit, double level) {
		// Inverse of fromDbu: toDbu(DBV, 0) ≈ 2.21 and toDbu(VU, 0) = 4.
		return level - offset(unit);
	}

	private static double offset(Unit<?> unit) {
		// equals is called on the constant, so a null unit falls through to 0.
		if (DBV.equals(unit)) {
			return DBV_OFFSET;
		}
		if (VU.equals(unit)) {
			return VU_OFFSET;
		}
		// DBU, DBR and any other unit are taken as dBu.
		return 0.0;
	}
}
