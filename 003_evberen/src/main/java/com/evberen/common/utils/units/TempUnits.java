package com.evberen.common.utils.units;

/**
 * The unit temperatures are shown in; the model keeps degrees Celsius. The constant name is the
 * stored config value.
 */
public enum TempUnits {

    /**
     * Renaming a constant breaks reading configs stored under the old name.
     */
    CELSIUS,
    FAHRENHEIT

}
