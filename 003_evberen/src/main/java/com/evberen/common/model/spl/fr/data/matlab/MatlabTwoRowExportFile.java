/*
 * Reads and writes a two-line comma-separated text file whose first line holds one value per data
 * set and whose second holds the matching x values. The constructor goes through setFileName, so
 * the base name is derived whenever the file name is set. export writes each y as a magnitude in
 * decibels, while parse reads the first line as complex numbers and the second as linear reals and
 * pairs them by index, so a file written here reads back with real dB values in place of the
 * original complex y.
 */
package com.evberen.common.model.spl.fr.data.matlab;

import com.evberen.common.utils.math.datasets.ComplexDataSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import/export of GNU Octave or Matlab text file format.<br>
 * <br>
 * File Format:<br>
 * <br>
 * Row1: Complex numbers (on export: magnitudes in dB) separated by commas<br>
 * Row2: Real x values (such as frequencies) separated by commas<br>
 */
public class MatlabTwoRowExportFile implements MatlabExportFile {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(MatlabExportFile.class);

  private static final String DELIMITER = ",";
  private String fileName;
  MatlabRealNumberRow realNumberRow;
  MatlabComplexNumberRow complexNumberRow;
  private String baseName;

  /**
   * Constructor
   * 
   * @param fileName name of the associated file
   */
  public MatlabTwoRowExportFile(String fileName) {
    setFileName(fileName);
  }

  @Override
  public String getBaseName() {
    return baseName;
  }

  @Override
  public String getFileName() {
    return fileName;
  }

  @Override
  public void setFileName(String fileName) {
    this.fileName = fileName;
    File file = new File(fileName);
    String name = file.getName();
    // A dot at index 0 does not count as an extension, so ".resp" stays whole, while
    // "out/resp.v2.txt" gives "resp.v2".
    if(name.indexOf(".") > 0) {
      this.baseName = name.substring(0, name.lastIndexOf("."));
    } else {
      this.baseName = name;
    }
  }

  @Override
  public void export(List<ComplexDataSet> complexData)
      throws MatlabFileExportException {
    // use a string builder for fast string operations
    StringBuilder rowOneBuilder = new StringBuilder();
    StringBuilder rowTwoBuilder = new StringBuilder();

    // Delimiters go before every element but the first, so both rows get the same number of
    // fields.
    boolean firstElement = true;
    for(ComplexDataSet complexDataSet : complexData) {
      if(!firstElement) {
        rowOneBuilder.append(DELIMITER);
        rowTwoBuilder.append(DELIMITER);
      } else {
        firstElement = false;
      }
      // Magnitude 0.5 gives about -6.02 dB; magnitude 0 gives negative infinity, written as
      // "-Infinity".
      double dB = 20 * Math.log10(complexDataSet.getY().abs());
      rowOneBuilder.append(dB);
      rowTwoBuilder.append(complexDataSet.getX());

    }

    // FileWriter replaces any existing file; an IOException from opening or writing is rethrown
    // wrapped.
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));) {
      writer.write(rowOneBuilder.toString());
      writer.newLine();
      writer.write(rowTwoBuilder.toString());
      writer.newLine();
      writer.flush();
    } catch (IOException e) {
      throw new MatlabFileExportException(e);
    }
  }

  @Override
  public List<ComplexDataSet> parse() throws MatlabExportFileParseException {
    List<ComplexDataSet> complexData = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new FileReader(fileName));) {
      MatlabComplexNumberRow matlabComplexNumberRow = new MatlabComplexNumberRow(
          reader.readLine());
      Complex[] complexValues = matlabComplexNumberRow.getData();

      MatlabRealNumberRow matlabRealNumberRow = new MatlabRealNumberRowLinear(
          reader.readLine());
      Double[] realValues = matlabRealNumberRow.getData();

      // The second line's length drives the loop, so extra values in the first line are ignored.
      for(int i = 0; i < realValues.length; i++) {
        Double real = realValues[i];
        Complex complex = complexValues[i];
        ComplexDataSet dataSet = new ComplexDataSet(real, complex);
        complexData.add(dataSet);
        LOGGER.trace(String.format("Imported data set %s", dataSet));
      }
    } catch (Throwable e) {
      throw new MatlabExportFileParseException(e);
    }
    return complexData;
  }

}
