package com.evberen.common.model.spl.fr.data.matlab;

import org.apache.commons.math3.complex.Complex;

/**
 * Helps parsing Matlab complex number strings such as 1.23+5.67i
 */
public class ComplexNumberStringParser {

  /**
   * Parses the complex number string.
   * 
   * @param complexNumberString such as 1.23+5.67i
   * @return matching Complex number
   */
  public Complex parse(String complexNumberString) {
    Complex complex;
    // The literal "0" is handled first because Matlab writes an exact zero without any "i" suffix.
    if("0".equals(complexNumberString)) {
      complex = new Complex(0, 0);
    } else {
      if(complexNumberString.endsWith("i")) {
        String subString = complexNumberString.substring(0,
            complexNumberString.length() - 1);
        int imagSignPosition = -1;
        String realPartString = "";
        String imagPartString = "";
        for(int i = 0; i < subString.length(); i++) {
          char c = subString.charAt(i);
          // The search starts at index 1, so a leading sign always stays with the real part, e.g.
          // "-1.5-2i" splits into "-1.5" and "-2".
          if(i > 0 && (c == '+' || c == '-')) {
            // if this sign is not part of an 'e' exponent then this is the sign
            // of the imaginary part
            char prevChar = subString.charAt(i - 1);
            // A sign right after an exponent marker belongs to the number, e.g. "1e-3+2i" splits
            // at the '+' and not at the '-'.
            if(prevChar != 'E' && prevChar != 'e') {
              imagSignPosition = i;
              break;
            }
          }
        }
        realPartString = imagSignPosition < 0 ? "0" : subString.substring(0, imagSignPosition);
        // The imaginary substring keeps its sign, so Double.valueOf yields a negative value for
        // "-2".
        imagPartString = subString.substring(Math.max(imagSignPosition, 0));
        complex = new Complex(Double.valueOf(realPartString),
            Double.valueOf(imagPartString));
      } else {
        // Strings without a trailing "i" are read as purely real.
        complex = new Complex(Double.valueOf(complexNumberString), 0);
      }
    }
    return complex;
  }

}
