package com.evberen.d3.ui.base.components.splmesh;

/**
 * Each level pairs a base patch length with an LOD change rate; the pair identifies the level when
 * read back from config.
 */
public enum SplMeshResolution {
    COARSE("Low", 10, 15),
    NORMAL("Normal", 6, 15),
    FINE("High", 2, 8);

    private String name;
    private double basePatchLengh;
    private double lodChangeRate;

    SplMeshResolution(String name, double basePatchLength, double lodChangeRate) {
        this.name = name;
        this.basePatchLengh = basePatchLength;
        this.lodChangeRate = lodChangeRate;
    }

    public String getName() {
        return name;
    }

    public double getBasePatchLengh() {
        return basePatchLengh;
    }

    public double getLodChangeRate() {
        return lodChangeRate;
    }

    /**
     * Exact double comparison; returns null when the configured pair matches no level, such as
     * hand-edited values.
     */
    public static SplMeshResolution find(double basePatchLength, double lodChangeRate) {
        for (SplMeshResolution res : values()) {
            if (res.getBasePatchLengh() == basePatchLength &&
                res.getLodChangeRate() == lodChangeRate) {
                return res;
            }
        }

        return null;
    }
}
