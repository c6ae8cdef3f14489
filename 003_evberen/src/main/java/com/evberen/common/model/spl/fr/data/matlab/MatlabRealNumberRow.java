package com.evberen.common.model.spl.fr.data.matlab;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the data of a row in a Matlab or GNU Octave text file<br>
 * <br>
 * Row entries have to be real numbers separated by a comma.<br>
 * Such a row may look like this: "1.23,2.34,3.45,4.56,5.67"
 */
public abstract class MatlabRealNumberRow {

  private static final String DELIMITER = ",";
  private String rawData;
  private List<Double> data;

  /**
   * @param rawData , Row entries have to be real numbers separated by a comma
   */
  public MatlabRealNumberRow(String rawData) {
    this.rawData = rawData;
    // The subclass getValue is called from this constructor, before the subclass's own fields are
    // set, so an override must not depend on instance state.
    parseData();
  }

  /**
   * Returns a single double value based on the string value. Allows to use
   * different generating methods. For example linear or logarithmic.
   * 
   * @param string such as "1.23"
   * @return the corresponding double precision floating point value
   */
  protected abstract Double getValue(String string);

  /**
   * Parses the imported raw data string. Converts it into a list of real
   * numbers.
   */
  private void parseData() {
    if(data == null) {
      data = new ArrayList<>();
    } else {
      data.clear();
    }
    // Trailing empty entries are dropped by split, and an empty rawData gives one empty entry.
    String[] strings = rawData.split(DELIMITER);
    for(String string : strings) {
      // Each value is produced by the subclass, so the same row text can yield different numbers.
      Double value = getValue(string);
      data.add(value);
    }
  }

  /**
   * The parsed real numbers
   * 
   * @return real numbers
   */
  public Double[] getData() {
    return data.toArray(new Double[0]);
  }
}
