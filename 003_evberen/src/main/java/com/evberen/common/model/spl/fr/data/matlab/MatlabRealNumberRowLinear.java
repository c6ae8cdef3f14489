package com.evberen.common.model.spl.fr.data.matlab;

/**
 * One row of Matlab numbers representing linear series
 */
public class MatlabRealNumberRowLinear extends MatlabRealNumberRow {

  public MatlabRealNumberRowLinear(String rawData) {
    super(rawData);
  }

  @Override
  protected Double getValue(String string) {
    // Throws NumberFormatException for entries that are not numbers, including empty ones.
    return Double.valueOf(string);
  }

}
