/*
 * Computes pure-delay compensation factors, where the delay is distance divided by speed of sound.
 * getDelayCompensation builds the unit-magnitude factor for one frequency; getDelayCompensations
 * lists these factors per frequency, while compensateDelay multiplies each response by its factor
 * and keeps its frequency.
 */
package com.evberen.common.model.spl.fr.dsp;

import com.evberen.common.utils.math.datasets.ComplexDataSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pack of static transfer functions and other DSP related calculations
 */
public class TransferFunctions {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(TransferFunctions.class);

  /**
   * The pure delay compensation transfer function, a complex number of unit
   * magnitude: cos(2*pi*f*t) + i*sin(2*pi*f*t)
   * 
   * @param frequency in Hz
   * @param time duration in seconds
   * @return the compensation factor
   */
  static Complex getDelayCompensation(double frequency, double time) {
    // For 1000 Hz and a delay of 0.001 s (0.343 m at 343 m/s) the angle 2*pi*f*t is 2*pi, giving a
    // factor of about 1+0i.
    double pi2i = 2 * Math.PI * frequency;
    Complex s = new Complex(0, pi2i);
    Complex exp = s.multiply(new Complex(time, 0));

    // s is purely imaginary and time is real, so exp has no real part and only its imaginary part,
    // the angle, is used.
    Complex compensation = new Complex(Math.cos(exp.getImaginary()),
        Math.sin(exp.getImaginary()));
    LOGGER.trace(String.format("exp=%s for freq=%s and time=%s. comp=%s", exp,
        frequency, time, compensation));
    return compensation;
  }

  public static List<ComplexDataSet> getDelayCompensations(
      List<Double> frequencies, double distance, double speedOfSound) {
    List<ComplexDataSet> compensations = new ArrayList<>();
    double time = distance / speedOfSound;
    for(double frequency : frequencies) {
      Complex compensation = getDelayCompensation(frequency, time);
      compensations.add(new ComplexDataSet(frequency, compensation));

    }
    return compensations;
  }

  public static List<ComplexDataSet> compensateDelay(
      List<ComplexDataSet> responses, double distance, double speedOfSound) {
    // The delay is computed once, since it is the same for every frequency.
    double time = distance / speedOfSound;
    List<ComplexDataSet> compensatedResponses = new ArrayList<>();
    for(ComplexDataSet response : responses) {
      Double frequency = response.getX();
      Complex delayCompensation = getDelayCompensation(frequency, time);
      Complex originalResponse = response.getY();
      // A unit-magnitude factor only shifts the phase by 2*pi*f*t, leaving the response magnitude
      // unchanged.
      Complex compensatedResponse = originalResponse
          .multiply(delayCompensation);
      compensatedResponses.add(
          new ComplexDataSet(frequency, compensatedResponse));
      LOGGER.trace(String.format(
          "Calculated compensated response %s for original response %s "
          + "using transfer function %s at frequency %s "
          + "(distance=%s m with speed of sound=%s m/s)", compensatedResponse,
          originalResponse, delayCompensation, frequency, distance,
          speedOfSound));
    }
    return compensatedResponses;
  }

}
