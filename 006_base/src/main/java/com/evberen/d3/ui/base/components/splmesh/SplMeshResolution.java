/*
 * Lists the three SPL mesh quality presets, each pairing a base patch length with an LOD change
 * rate and a display label. Its name field holds the label, "Low" for COARSE, while the inherited
 * name() still returns the constant's identifier.
 */
package com.evberen.d3.ui.base.components.splmesh;

public enum SplMeshResolution {
    COARSE("Low", 10, 15),
    NORMAL("Normal", 6, 15),
    FINE("High", 2, 8);

    private String name;
    private double basePatchLength;
    private double lodChangeRate;

    SplMeshResolution(String name, double basePatchLength, double lodChangeRate) {
        this.name = name;
        this.basePatchLength = basePatchLength;
        this.lodChangeRate = lodChangeRate;
    }

    public String getName() {
        return name;
    }

    public double getBasePatchLength() {
        return basePatchLength;
    }

    public double getLodChangeRate() {
        return lodChangeRate;
    }

    /**
     * Needs an exact double match on both values, e.g. (6, 15) gives NORMAL. Any other pair gives
     * null, so callers must handle no match.
     */
    public static SplMeshResolution find(double basePatchLength, double lodChangeRate) {
        for (SplMeshResolution res : values()) {
            if (res.getBasePatchLength() == basePatchLength &&
                res.getLodChangeRate() == lodChangeRate) {
                return res;
            }
        }

        return null;
    }
}
