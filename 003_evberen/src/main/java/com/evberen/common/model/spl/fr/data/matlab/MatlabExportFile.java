package com.evberen.common.model.spl.fr.data.matlab;

import com.evberen.common.utils.math.datasets.ComplexDataSet;

import java.util.List;

/***
 * Works with file representations of Matlab (or GNU Octave) export files
 */
public interface MatlabExportFile {

  /**
   * @return base name of the file
   */
  public abstract String getBaseName();

  /**
   * Full path or name of the file that parse reads and export writes.
   */
  public abstract String getFileName();

  /**
   * Implementations may derive further state, such as the base name, from this value.
   */
  public abstract void setFileName(String fileName);

  /**
   * Parses the associated file to a list of complex data sets
   * 
   * @return list of complex data sets
   */
  public abstract List<ComplexDataSet> parse()
      throws MatlabExportFileParseException;

  /**
   * Generates a file for use with Matlab or GNU Octave.
   * 
   * @param complexData the complex data sets to export
   * @throws MatlabFileExportException if an IO error occurs
   */
  public abstract void export(List<ComplexDataSet> complexData)
      throws MatlabFileExportException;

}
