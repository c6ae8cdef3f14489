package com.evberen.d3.core.soundpressure.cache.persisters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Class responsible for persisting matrix on local file system.
 */
public class MatrixLoaderWriter extends AbstractD3LoaderWriter<double[][]> {

	/**
	 * Constructor.
	 * <br>
	 * <br>
	 * @param storagePath it's path to directory on local file system where persisted data will be stored
	 * @param fileExtension extension of the files with persisted data
	 */
	public MatrixLoaderWriter(File storagePath, String fileExtension) {
		super(storagePath, fileExtension);
	}

	@Override
	public double[][] load(String key) throws Exception {
		File filePath = getFilePath(key);
		// Unlike DoubleMatricesPersistence, a missing file throws FileNotFoundException instead of
		// returning null.
		FileInputStream fis = new FileInputStream(filePath);
		try(DataInputStream dis = new DataInputStream(new BufferedInputStream(fis))){

			// Reads a single matrix with no leading matrix count, so files from
			// DoubleMatricesPersistence are not readable here.
			return LoaderWriterUtils.loadMatrix(dis);
		}
	}

	@Override
	public void write(String key, double[][] value) throws Exception {
		File filePath = getFilePath(key);
		// Replaces any existing file content for this key.
		FileOutputStream fos = new FileOutputStream(filePath);
		try(DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fos))){

			LoaderWriterUtils.saveMatrix(dos, value);
			dos.flush();
		}
	}
}
