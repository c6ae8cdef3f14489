/*
 * Stores one float array per key as a headerless file of raw 4-byte floats in ByteBuffer's default
 * big-endian order, so the element count is the file size divided by four. write encodes the whole
 * array in memory and writes it through a file channel. load reads the file back in chunks of up
 * to 384 KiB and decodes the floats into a preallocated array. A missing file loads as null.
 */
package com.evberen.d3.core.soundpressure.cache.persisters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FloatArraysWriter extends AbstractD3LoaderWriter<float[]> {

	public FloatArraysWriter(File storagePath, String fileExtension) {
		super(storagePath, fileExtension);
	}

	@Override
	public float[] load(String key) throws Exception {
		float[] result = null;
		File filePath = getFilePath(key);
		if(filePath.exists()) {

			try (RandomAccessFile reader = new RandomAccessFile(filePath, "r");
					FileChannel channel = reader.getChannel();) {

				// A file smaller than 384 KiB shrinks the buffer to its exact size. An empty file
				// gives a zero-sized buffer, so the read loop never runs and an empty array is
				// returned.
				int bufferSize = 393216; //384 KiB
				if (bufferSize > channel.size()){ 
					bufferSize = (int) channel.size();
				}

				ByteBuffer buff = ByteBuffer.allocate(bufferSize);
				// Example: a 40-byte file gives ten elements, filled in order as each chunk is
				// decoded.
				result = new float[(int) (filePath.length() / 4)];

				int index = 0;
				while (channel.read(buff) > 0)
				{
					int numLoaded = buff.position() / 4;
					// Flip switches the buffer from filling to draining, so getFloat starts at
					// byte zero of this chunk.
					buff.flip();

					for(int i = 0; i < numLoaded; ++i) {
						result[index++] = buff.getFloat();
					}

					buff.clear();
				}
			}  

		}
		return result;
	}

	@Override
	public void write(String key, float[] value) throws Exception {
		File filePath = getFilePath(key);

		// Four bytes per float: a 1000-element array becomes a 4000-byte buffer, and flip limits
		// the channel write to exactly those bytes.
		ByteBuffer b = ByteBuffer.allocate(4 * value.length);
		for(int i = 0; i < value.length; ++i) {
			b.putFloat(value[i]);
		}
		b.flip();
		try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {

			FileChannel fileChannel = file.getChannel();
			fileChannel.write(b);
			// drop leftover bytes of a previously longer file, load derives the length from the file size
			fileChannel.truncate(fileChannel.position());
		}
	}

	private float[][][] loadMatrices(DataInputStream stream) throws IOException {
		int matricesCount = stream.readInt();
		float[][][] result = new float[matricesCount][][];

		for(int i = 0; i < matricesCount; ++i) {

			result[i] = loadMatrix(stream);
		}

		return result;		
	}


	private static float[][] loadMatrix(DataInputStream stream) throws IOException {
		int rowsCount = stream.readInt();
		float[][] result = new float[rowsCount][];

		for(int i = 0 ; i < rowsCount; ++i) {

			result[i] = loadArray(stream);
		}

		return result;		
	}


	private static float[] loadArray(DataInputStream stream) throws IOException {
		int length = stream.readInt();
		float[] result = new float[length];

		for(int i = 0; i < length; ++i) {

			result[i] = stream.readFloat();
		}

		return result;
	}

	private static void saveMatrices(DataOutputStream stream, float[][][] matrices) {

		try{

			stream.writeInt(matrices.length);

			for (float[][] matrix : matrices) {

				saveMatrix(stream, matrix);
			}

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	private static void saveMatrix(DataOutputStream stream, float[][] matrix) throws IOException {

		stream.writeInt(matrix.length);

		for (float[] array : matrix) {

			saveArray(stream, array);
		}
	}

	private static void saveArray(DataOutputStream stream, float[] array) throws IOException {

		stream.writeInt(array.length);

		for (float value : array) {

			stream.writeFloat(value);
		}
	}
}
