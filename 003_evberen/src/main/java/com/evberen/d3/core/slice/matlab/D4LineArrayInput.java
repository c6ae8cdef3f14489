package com.evberen.d3.core.slice.matlab;

import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;

import java.util.List;

/**
 * Cabinet entries across all box types are listed in connection order; the marshaller may reverse
 * them per box type.
 */
public record D4LineArrayInput(
        String prodName,
        double posX,
        double posY,
        double posZ,
        double tilt,
        double turn,
        String deploymentName,
        boolean stack,
        List<BoxTypeInfo> boxTypes,
        String frameName,
        List<String> transitionFrameNames,
        D4EqOptimiserModel eqOptimiser
) {

    /**
     *
     * @param name Box type library ID.
     * @param count Number of cabinets of this type.
     * @param cabinets Per-cabinet entries in connection/chain order.
     */
    public record BoxTypeInfo(String name, int count, List<CabinetInfo> cabinets) {}

    /**
     * @param splayPinIndex Angle pin index into the loaded array's angle list (1-based, 0 when unresolved).
     * @param inputConfigIndex Input config index into the loaded array's config list (1-based, 0 when unresolved).
     */
    public record CabinetInfo(int splayPinIndex, int inputConfigIndex) {}
}
