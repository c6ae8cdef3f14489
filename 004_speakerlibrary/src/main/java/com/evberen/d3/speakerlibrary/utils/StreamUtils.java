package com.evberen.d3.speakerlibrary.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 *         Helper functions to read and write objects from streams.
 *         
 */
public final class StreamUtils {

	private static final int INITIAL_CAPACITY = 1024;

	private StreamUtils() {
	}

	/**
	 * Rejects a negative length read from the stream before any array is sized by it. Otherwise
	 * allocates at most INITIAL_CAPACITY slots up front, so a large length in a corrupt header
	 * reads values before memory is committed to it.
	 */
	private static int initialCapacity(int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		return Math.min(length, INITIAL_CAPACITY);
	}

	/**
	 * Doubles the capacity but never goes past the declared length. The long cast keeps current *
	 * 2 from overflowing int. For example, with a length of 3000 the capacity goes 1024, then
	 * 2048, then 3000, so the final array has exactly length slots.
	 */
	private static int grownCapacity(int current, int length) {
		return (int) Math.min((long) current * 2, length);
	}

	/**
	 * @param in
	 *            Input stream.
	 * @return A nullable list of doubles.
	 * @throws IOException
	 *             In case of error while reading buffer.
	 */
	public static List<Double> readList(DataInputStream in) throws IOException {
		// The boolean means "is null", the reverse of a "present" flag. It must match the order
		// writeList uses: the flag, then the size, then the values.
		boolean isNull = in.readBoolean();

		if (!isNull) {
			int size = in.readInt();

			List<Double> result = new ArrayList<Double>(initialCapacity(size));
			for (int i = 0; i < size; i++) {
				double value = in.readDouble();
				result.add(value);
			}

			return result;
		}

		// Only the null flag maps to null; a size of zero gives an empty list.
		return null;
	}

	/**
	 * @param point
	 *            Object to be written to stream.
	 * @param out
	 *            Objects stream.
	 * @throws IOException
	 *             In case of error while writing to buffer.
	 */
	public static void writeList(List<Double> point, DataOutputStream out) throws IOException {
		if (point != null) {
			out.writeBoolean(false);
			out.writeInt(point.size());

			for (double value : point) {
				out.writeDouble(value);
			}
		} else {
			out.writeBoolean(true);
		}
	}

	/**
	 * @param in
	 *            Input stream.
	 * @return A double array.
	 * @throws IOException
	 *             In case of error while reading buffer.
	 */
	public static double[] readDoubleArray(DataInputStream in) throws IOException {
		int length = in.readInt();
		double[] result = new double[initialCapacity(length)];

		for (int i = 0; i < length; i++) {
			double value = in.readDouble();
			// The array only grows once the slot being filled is past its end. The stream read
			// above runs first, so a truncated stream fails before any copy is made.
			if (i == result.length) {
				result = Arrays.copyOf(result, grownCapacity(result.length, length));
			}
			result[i] = value;
		}

		return result;
	}

	/**
	 * @param in
	 *            Input stream.
	 * @return A float array.
	 * @throws IOException
	 *             In case of error while reading buffer.
	 */
	public static float[] readFloatArray(DataInputStream in) throws IOException {
		int length = in.readInt();
		float[] result = new float[initialCapacity(length)];

		for (int i = 0; i < length; i++) {
			float value = in.readFloat();
			if (i == result.length) {
				result = Arrays.copyOf(result, grownCapacity(result.length, length));
			}
			result[i] = value;
		}

		return result;
	}

	/**
	 * @param array
	 *            Object to be written to stream.
	 * @param out
	 *            Objects stream.
	 * @throws IOException
	 *             In case of error while writing to buffer.
	 */
	public static void writeFloatArray(float[] array, DataOutputStream out) throws IOException {
		// The array length is written as a prefix with no null flag, so the array must not be
		// null.
		out.writeInt(array.length);
		for (float value : array) {
			out.writeFloat(value);
		}
	}

	/**
	 * @param in
	 *            Input stream.
	 * @return A double matrix.
	 * @throws IOException
	 *             In case of error while reading buffer.
	 */
	public static double[][] readDoubleMatrix(DataInputStream in) throws IOException {
		int length = in.readInt();
		// Each row carries its own length, so the rows may differ in size. The layout matches
		// writeFloatMatrix, which writes the row count and then, for each row, its length followed
		// by its values.
		double[][] result = new double[initialCapacity(length)][];

		for (int i = 0; i < length; i++) {
			int vectorLength = in.readInt();
			double[] vector = new double[initialCapacity(vectorLength)];

			for (int j = 0; j < vectorLength; j++) {
				double value = in.readDouble();
				if (j == vector.length) {
					vector = Arrays.copyOf(vector, grownCapacity(vector.length, vectorLength));
				}
				vector[j] = value;
			}
			// The outer rows grow the same way as each row's values, but only after the whole row
			// has been read.
			if (i == result.length) {
				result = Arrays.copyOf(result, grownCapacity(result.length, length));
			}
			result[i] = vector;
		}

		return result;
	}

	/**
	 * @param in
	 *            Input stream.
	 * @return A float matrix.
	 * @throws IOException
	 *             In case of error while reading buffer.
	 */
	public static float[][] readFloatMatrix(DataInputStream in) throws IOException {
		int length = in.readInt();
		float[][] result = new float[initialCapacity(length)][];

		for (int i = 0; i < length; i++) {
			int vectorLength = in.readInt();
			float[] vector = new float[initialCapacity(vectorLength)];

			for (int j = 0; j < vectorLength; j++) {
				float value = in.readFloat();
				if (j == vector.length) {
					vector = Arrays.copyOf(vector, grownCapacity(vector.length, vectorLength));
				}
				vector[j] = value;
			}
			if (i == result.length) {
				result = Arrays.copyOf(result, grownCapacity(result.length, length));
			}
			result[i] = vector;
		}

		return result;
	}

	/**
	 * @param matrix
	 *            Object to be written to stream.
	 * @param out
	 *            Objects stream.
	 * @throws IOException
	 *             In case of error while writing to buffer.
	 */
	public static void writeFloatMatrix(float[][] matrix, DataOutputStream out) throws IOException {
		out.writeInt(matrix.length);

		for (float[] vector : matrix) {
			out.writeInt(vector.length);
			for (float value : vector) {
				out.writeFloat(value);
			}
		}
	}

	/**
	 * @param in
	 *            Input stream.
	 * @return An integer array.
	 * @throws IOException
	 *             In case of error while reading buffer.
	 */
	public static int[] readIntArray(DataInputStream in) throws IOException {
		int length = in.readInt();
		int[] result = new int[initialCapacity(length)];

		for (int i = 0; i < length; i++) {
			int value = in.readInt();
			if (i == result.length) {
				result = Arrays.copyOf(result, grownCapacity(result.length, length));
			}
			result[i] = value;
		}

		return result;
	}

	/**
	 * @param array
	 *            Object to be written to stream.
	 * @param out
	 *            Objects stream.
	 * @throws IOException
	 *             In case of error while writing to buffer.
	 */
	public static void writeIntArray(int[] array, DataOutputStream out) throws IOException {
		out.writeInt(array.length);
		for (int value : array) {
			out.writeInt(value);
		}
	}

	/**
	 * @param in
	 *            Input stream.
	 * @return A nullable string.
	 * @throws IOException
	 *             In case of error while reading buffer.
	 */
	public static String readNullableString(DataInputStream in) throws IOException {
		// The stream has no null flag here; a null string is only recognised by the marker text
		// written by writeNullableString.
		String value = in.readUTF();
		if (!value.equals("$NULL$"))
			return value;
		else
			return null;
	}

	/**
	 * @param value
	 *            Object to be written to stream.
	 * @param out
	 *            Objects stream.
	 * @throws IOException
	 *             In case of error while writing to buffer.
	 */
	public static void writeNullableString(String value, DataOutputStream out) throws IOException {
		// Blank strings, including empty and whitespace-only ones, are written as the marker and
		// read back as null. A real value equal to the marker also reads back as null.
		if (StringUtils.isNotBlank(value)) {
			out.writeUTF(value);
		} else {
			out.writeUTF("$NULL$");
		}
	}
}
