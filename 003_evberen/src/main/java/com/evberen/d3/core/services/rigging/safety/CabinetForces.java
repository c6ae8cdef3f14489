package com.evberen.d3.core.services.rigging.safety;

/**
 * The per-cabinet forces that feed the BGVC1 limit checks.
 *
 * @param boxNumber    cabinet number
 * @param pinPosition  pin index the cabinet is seated at
 * @param gravityLoad  the factored cumulative gravity load on this cabinet (N)
 * @param leverArm     horizontal distance from this cabinet's top pivot to the centre of
 *                     gravity of the mass it carries, along the frame forward axis
 * @param moment       {@code gravityLoad * leverArm}
 * @param nbb          the moment divided by the pin's lever value
 * @param nfbo         normal force per upper bolt (N)
 * @param vfbo         transverse force per upper bolt (N)
 * @param nfbu         normal force per lower bolt (N); 0 for the bottom cabinet
 * @param vfbu         transverse force per lower bolt (N); 0 for the bottom cabinet
 */
public record CabinetForces(
        int boxNumber,
        int pinPosition,
        double gravityLoad,
        double leverArm,
        double moment,
        double nbb,
        double nfbo,
        double vfbo,
        double nfbu,
        double vfbu) {
}
