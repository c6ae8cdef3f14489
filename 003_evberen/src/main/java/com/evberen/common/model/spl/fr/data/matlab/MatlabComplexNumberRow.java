package com.evberen.common.model.spl.fr.data.matlab;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the data of a row in a Matlab or GNU Octave text file<br>
 * <br>
 * Row entries have to be complex numbers separated by a comma.<br>
 * Such a row may look like this: "1+0i,2+0i,3+4i,0,5+0.1i"
 */
public class MatlabComplexNumberRow {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(MatlabComplexNumberRow.class);
  private static final String DELIMITER = ",";
  private List<Complex> data;
  private ComplexNumberStringParser complexNumberStringParser;

  /**
   * @param rawData , Row entries have to be complex numbers separated by a comma
   */
  public MatlabComplexNumberRow(String rawData) {
    this.complexNumberStringParser = new ComplexNumberStringParser();
    parseData(rawData);
  }

  /**
   * Parses the imported raw data string. Converts it into a list of complex
   * numbers.
   * 
   * @param rawData such as "1+0i,2+0i,3+0i,0,0"
   */
  private void parseData(String rawData) {
    if(data == null) {
      data = new ArrayList<>();
    } else {
      data.clear();
    }
    // String.split drops trailing empty strings, so "1+0i,2+0i," gives two entries, while an empty
    // entry in the middle reaches the parser.
    String[] strings = rawData.split(DELIMITER);
    LOGGER.trace("MatlabComplexNumberRow: " + strings.length
        + " complex numbers parsed.");

    for(String string : strings) {
      // Entries are passed on without trimming, so a space around the comma reaches Double.valueOf
      // unchanged.
      Complex complex = complexNumberStringParser.parse(string);
      data.add(complex);
    }
  }

  /**
   * The parsed complex numbers
   * 
   * @return complex numbers
   */
  public Complex[] getData() {
    // A new array is returned on each call, so writing to it leaves the row unchanged.
    return data.toArray(new Complex[0]);
  }
}
