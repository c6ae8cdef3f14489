package com.evberen.common.model.spl.data;

import com.evberen.common.model.spl.fr.data.matlab.MatlabComplexNumberRow;
import com.evberen.common.model.spl.fr.data.matlab.MatlabExportFile;
import com.evberen.common.utils.Formatters;
import com.evberen.common.utils.math.ComplexMatrix;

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
 * This class is used for exporting a {@link ComplexMatrix} object to an external, comma delimited,
 * file, and for reading it back
 */
public class ComplexMatrixExportFile {

    /**
     * The logger is registered under MatlabExportFile, so messages appear under that name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MatlabExportFile.class);

    private static final String DELIMITER = ",";

    private String fileName;

    public ComplexMatrixExportFile(String fileName) {
        setFileName(fileName);
    }

    /**
     * Get the file name
     *
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the file name
     *
     * @param fileName the file name and path to get the data from
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Parses the file and returns the data as a {@link ComplexMatrix}
     *
     * @return a {@link ComplexMatrix} containing the data from the file
     *
     * @throws FileParseException Any parsing exception will have this exception wrapped around it
     *                            and rethrown as a {@link FileParseException}
     */
    public ComplexMatrix parse() throws FileParseException {
        File file = new File(fileName);
        ComplexMatrix matrix;
        int row = 0;
        int column = 0;
        List<List<Complex>> data;
        ArrayList<Complex> values;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            LOGGER.debug("Importing data from {} into ComplexMatrix", file.getCanonicalPath());

            data = new ArrayList<List<Complex>>();

            // Reading stops once ready() reports no buffered data, with each line treated as one
            // matrix row.
            while (reader.ready()) {

                // Each line is parsed by MatlabComplexNumberRow into an array of complex values.
                MatlabComplexNumberRow matlabComplexNumberRow = new
                        MatlabComplexNumberRow(reader.readLine());

                Complex[] values2;

                values2 = matlabComplexNumberRow.getData();

                // The column count is the longest row seen, so rows may differ in length.
                if (values2.length > column)
                    column = values2.length;

                values = new ArrayList<Complex>();

                for (Complex value : values2) {
                    values.add(value);
                }

                data.add(values);

                row++;
            }

            // The matrix is as wide as the longest row
            matrix = new ComplexMatrix(row, column);

            for (int i = 0; i < row; i++)
                for (int j = 0; j < column; j++) {
                    // A row shorter than the widest one makes get(j) throw, which is rethrown as
                    // FileParseException. Values are narrowed to float.
                    matrix.getReal()[i][j] = (float) data.get(i).get(j).getReal();
                    matrix.getImag()[i][j] = (float) data.get(i).get(j).getImaginary();
                }

        } catch (Throwable e) {
            throw new FileParseException(e);
        }

        return matrix;
    }

    public void export(ComplexMatrix matrix) throws FileExportException {

        int rows = matrix.getReal().length;
        // The column count comes from the first row, so an empty matrix throws here before any
        // file is opened.
        int columns = matrix.getReal()[0].length;
        File file = new File(fileName);

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {

            LOGGER.debug("Exporting data from ComplexMatrix to {}", file.getCanonicalPath());

            for (int i = 0; i < rows; i++) {

                StringBuilder rowBuilder = new StringBuilder();

                for (int j = 0; j < columns; j++) {

                    if (j > 0)
                        rowBuilder.append(",");

                    double real = matrix.getReal()[i][j];
                    double imag = matrix.getImag()[i][j];
                    rowBuilder.append(Formatters.formatComplex(new Complex(real, imag)));
                }
                writer.write(rowBuilder.toString());
                writer.newLine();
            }
            writer.flush();
        } catch (IOException ex) {
            // Only I/O failures are wrapped, while other runtime exceptions pass through.
            throw new FileExportException(ex);
        }
    }
}
