/*
 * Checks that the parser turns text such as "a+bi", plain reals and plain imaginaries into Commons
 * Math Complex values, compared through Complex.equals.
 */
package com.evberen.common.model.spl.fr.data.matlab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.commons.math3.complex.Complex;
import org.junit.jupiter.api.Test;

class ComplexNumberStringParserTest {

  private final ComplexNumberStringParser parser = new ComplexNumberStringParser();

  @Test
  void splitsAtTheImaginarySignButNotAtALeadingOrExponentSign() {
    assertEquals(new Complex(-1.5, -2), parser.parse("-1.5-2i"));
    // The minus in "1e-3" belongs to the exponent, so the split must fall at the later plus,
    // giving real 0.001 and imaginary 2.
    assertEquals(new Complex(1e-3, 2), parser.parse("1e-3+2i"));
  }

  @Test
  void readsZeroAndPlainRealNumbers() {
    assertEquals(new Complex(0, 0), parser.parse("0"));
    assertEquals(new Complex(4.25, 0), parser.parse("4.25"));
  }

  @Test
  void readsPurelyImaginaryNumbers() {
    assertEquals(new Complex(0, 2), parser.parse("2i"));
    assertEquals(new Complex(0, -2.5), parser.parse("-2.5i"));
  }
}
