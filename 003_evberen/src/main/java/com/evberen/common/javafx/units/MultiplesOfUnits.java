package com.evberen.common.javafx.units;

import javax.measure.Unit;

import tech.units.indriya.AbstractUnit;

/**
 * Dimensionless factors, e.g. the Q of a filter shown as "2.5 x".
 */
public final class MultiplesOfUnits {

	/** A multiple of something. */
	public static final Unit<?> TIMES = AbstractUnit.ONE.alternate("x");

	/**
	 * Holds only the unit constant and is never instantiated.
	 */
	private MultiplesOfUnits() {
	}
}
