/*
 * Stateless math helpers for LINEA parameters: peak bandwidth to Q and back, and limiter threshold
 * volts to dBu and back. Each pair is written as the inverse of the other.
 */
package com.evberen.common.model.services.conversions;

public class LineaFilterConversionService {

  public double convertLineaBandwidthToLineaQ(final double bandwidth) {
    // Computes Q from a bandwidth N in octaves as 2^(N/2) / (2^N − 1). For example, N = 1 gives √2
    // / 1 ≈ 1.414.
    return Math.pow(2.0, (bandwidth / 2.0)) / (Math.pow(2.0, bandwidth) - 1.0);
  }

  public double convertLineaQToLineaBandwidth(final double q) {
    // Inverts the bandwidth formula as N = 2·log2((1/Q + √(1/Q² + 4)) / 2). For example, Q ≈ 1.414
    // gives (0.707 + 2.121) / 2 ≈ 1.414, log2 of that is 0.5, and N = 1.
    return (2.0 / Math.log10(2)) * Math.log10(0.5
        * ((1.0 / q) + Math.sqrt(1.0 / Math.pow(q, 2.0) + 4.0)));
  }

  /**
   * Converts a voltage limiter threshold in volts to dBu, with the amplifier gain subtracted.
   */
  public double convertThresholdVoltsToDBu(final double vxThresholdInVolts, final double amplifierGain) {
    return 20.0 * Math.log10(vxThresholdInVolts / 0.7754) - amplifierGain;
  }

  public double convertThresholdDBuToVolts(final double vxThresholdInDBu, final double amplifierGain) {
    // Adds the gain back before taking the power, which undoes the subtraction done in
    // convertThresholdVoltsToDBu.
    return Math.pow(10, ((vxThresholdInDBu + amplifierGain) / 20.0)) * 0.7754;
  }

}
