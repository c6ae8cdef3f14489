package com.evberen.common.model.spl.fr.data.matlab;

import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.common.utils.math.datasets.RealDataSet;

import java.util.List;

/**
 * Representation of a Matlab text file consisting of a single row of real
 * numbers separated by "," comma characters. Parsing and export are not
 * implemented.
 */
public class MatlabOneRowExportFile implements MatlabExportFile {

  private String fileName;
  private List<RealDataSet> realData;
  MatlabRealNumberRow realNumberRow;

  /**
   * Constructor
   * 
   * @param fileName name of the associated file
   */
  public MatlabOneRowExportFile(String fileName) {
    this.fileName = fileName;
  }

  @Override
  public String getBaseName() {
    // Always returns null here, unlike the two-row file, which derives the base name from the file
    // name.
    return null;
  }

  @Override
  public String getFileName() {
    return fileName;
  }

  @Override
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public List<RealDataSet> getRealData() {
    // Never assigned in this class, so this stays null.
    return realData;
  }

  @Override
  public List<ComplexDataSet> parse() throws MatlabExportFileParseException {
    // Always returns null rather than an empty list, so callers must check for null.
    return null;
  }

  @Override
  public void export(List<ComplexDataSet> complexData)
      throws MatlabFileExportException {
  }

}
