package com.evberen.common.utils.units;

/**
 * The unit system lengths and masses are shown in: metres and kilograms, or feet and pounds. The
 * model always keeps metres and kilograms. The constant name is the stored config value.
 */
public enum DistanceUnits {

    /**
     * Renaming a constant breaks reading configs stored under the old name.
     */
    METRIC,
    IMPERIAL

}
