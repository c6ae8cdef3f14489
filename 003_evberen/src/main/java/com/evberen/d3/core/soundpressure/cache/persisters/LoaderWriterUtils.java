/*
 * Reads and writes jagged double arrays through data streams using a nested length-prefixed
 * layout. The matrices level delegates to the matrix routine, and that delegates to the row
 * routine. Each load mirrors its save, so counts are read back in the order they were written.
 */
package com.evberen.d3.core.soundpressure.cache.persisters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 
 * Utilities for loading/saving matrices from/to the provided stream.
 */
final class LoaderWriterUtils {

	public LoaderWriterUtils() {		
	}

	public static double[][][] loadMatrices(DataInputStream stream) throws IOException {
		int matricesCount = stream.readInt();
		double[][][] result = new double[matricesCount][][];

		for(int i = 0; i < matricesCount; ++i) {

			result[i] = loadMatrix(stream);
		}

		return result;		
	}


	public static double[][] loadMatrix(DataInputStream stream) throws IOException {
		int rowsCount = stream.readInt();
		double[][] result = new double[rowsCount][];

		for(int i = 0 ; i < rowsCount; ++i) {

			result[i] = loadArray(stream);
		}

		return result;		
	}


	public static double[] loadArray(DataInputStream stream) throws IOException {
		int length = stream.readInt();
		double[] result = new double[length];

		for(int i = 0; i < length; ++i) {

			result[i] = stream.readDouble();
		}

		return result;
	}


	public static void saveMatrices(DataOutputStream stream, double[][][] matrices) {

		try{

			stream.writeInt(matrices.length);

			for (double[][] matrix : matrices) {

				saveMatrix(stream, matrix);
			}

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Example: {{1.0, 2.0}, {3.0}} is written as int 2, int 2, 1.0, 2.0, int 1, 3.0, which is 12
	 * bytes of ints plus 24 bytes of doubles.
	 */
	public static void saveMatrix(DataOutputStream stream, double[][] matrix) throws IOException {

		stream.writeInt(matrix.length);

		for (double[] array : matrix) {

			saveArray(stream, array);
		}
	}

	public static void saveArray(DataOutputStream stream,  double[] array) throws IOException {

		stream.writeInt(array.length);

		for (double value : array) {

			stream.writeDouble(value);
		}
	}
}
