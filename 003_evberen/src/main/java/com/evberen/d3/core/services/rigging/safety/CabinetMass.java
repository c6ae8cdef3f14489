package com.evberen.d3.core.services.rigging.safety;

import com.evberen.d3.model.base.Point;

/**
 * The cumulative-mass model of one cabinet within an array.
 *
 * @param boxNumber  cabinet number
 * @param mass       this cabinet's mass (kg)
 * @param centreOfMass the cabinet's centre of gravity
 * @param massBelow  the cumulative mass hanging from this cabinet's top pivot (kg)
 * @param cogBelow   the centre of gravity of that cumulative mass
 */
public record CabinetMass(
        int boxNumber,
        double mass,
        Point centreOfMass,
        double massBelow,
        Point cogBelow) {
}
