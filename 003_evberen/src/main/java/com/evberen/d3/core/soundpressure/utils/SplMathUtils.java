package com.evberen.d3.core.soundpressure.utils;

import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.d3.core.soundpressure.datastores.SplData;

import org.apache.commons.math3.util.FastMath;

/**
 * Utility methods for math operations performed on Sound Pressure Level.
 */
public final class SplMathUtils {

  private SplMathUtils() {
  }

  /**
   * Conversion from pressure factor to pressure level, assuming the default balloon format.
   *
   * @param totalPressure data
   * @return converted data
   */
  public static float[] convertFactor2PressureLevel(float[] totalPressure) {
    return convertFactor2PressureLevel(totalPressure, SplData.DEFAULT_BALLOON_FORMAT);
  }

  /**
   * Conversion from pressure factor to pressure level, for a given balloon format.
   *
   * @param totalPressure data
   * @return converted data
   */
  public static float[] convertFactor2PressureLevel(float[] totalPressure,
      ISpeakerLibrary.BalloonFormat balloonFormat) {
    final float[] result = new float[totalPressure.length];
    for (int i = 0; i < totalPressure.length; i++) {
      final float valueReal = totalPressure[i];
      result[i] = convertFactor2PressureLevel(valueReal, balloonFormat);
    }
    return result;
  }

  public static float convertFactor2PressureLevel(float value) {
    return convertFactor2PressureLevel(value, SplData.DEFAULT_BALLOON_FORMAT);
  }

  /**
   * UNREFERENCED values are scaled by 50000 before conversion, so 1.0 becomes 20*log10(50000) ≈ 94
   * dB, while other formats give 0 dB. A zero input gives -Infinity, and a negative one gives NaN.
   */
  public static float convertFactor2PressureLevel(float value, ISpeakerLibrary.BalloonFormat balloonFormat) {
    if (balloonFormat.equals(ISpeakerLibrary.BalloonFormat.UNREFERENCED)) {
      value *= 50000.0f;
    }
    // The factor to decibel conversion is 20·log10. Example: 10 gives 20 dB.
    return (float) (20 * Math.log10(value));
  }

  /**
   * Conversion from pressure factor to pressure level.
   *
   * @param totalPressure data
   * @return converted data
   */
  public static double[] convertFactor2PressureLevel(double[] totalPressure) {
    // This double overload applies no balloon format scaling, unlike the float overloads.
    final double[] result = new double[totalPressure.length];
    for (int i = 0; i < totalPressure.length; i++) {
      final double valueReal = totalPressure[i];
      result[i] = convertFactor2PressureLevel(valueReal);
    }
    return result;
  }

  /**
   * Magnitude conversion from real/imag to pressure level.
   *
   * @param sumResultReal real parts of the sound pressure data
   * @param sumResultImag imaginary parts of the sound pressure data
   * @return Converted data
   */
  public static double[][] convertFactor2PressureLevel(
      double[][] sumResultReal,
      double[][] sumResultImag) {
    // The column count comes from the first imaginary row, and rows are assumed to have equal
    // width. An empty array throws here.
    final double[][] result = new double[sumResultReal.length][sumResultImag[0].length];
    for (int i = 0; i < sumResultReal.length; i++) {
      final double[] frequencies = sumResultReal[i];
      for (int j = 0; j < frequencies.length; j++) {
        final double valueReal = sumResultReal[i][j];
        final double valueImag = sumResultImag[i][j];
        result[i][j] = convertFactor2PressureLevel(valueReal, valueImag);
      }
    }
    return result;
  }

  /**
   * Conversion from pressure factor to pressure level.
   */
  public static double convertFactor2PressureLevel(double value) {
    return 20 * Math.log10(value);
  }

  /**
   * Conversion from a complex pressure factor, given by its real and imaginary parts, to pressure level.
   */
  public static double convertFactor2PressureLevel(double realValue, double imagValue) {
    // Takes the complex magnitude, then converts it to dB. Example: 3 + 4i has magnitude 5, which
    // gives ≈ 13.98 dB.
    final double absComplex =
        FastMath.sqrt(FastMath.pow(realValue, 2) + FastMath.pow(imagValue, 2));
    return 20 * Math.log10(absComplex);
  }

  /**
   * This is the inverse of the unscaled conversion. Example: 20 dB gives 10, and 0 dB gives 1. It
   * does not undo the UNREFERENCED 50000 scaling.
   */
  public static double convertPressureLevel2Factor(double value) {
    return FastMath.pow(10, value / 20.0);
  }

}
