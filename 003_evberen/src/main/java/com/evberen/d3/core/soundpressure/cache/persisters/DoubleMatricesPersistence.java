/*
 * Stores each key's list of double matrices as one file under the storage directory, named key
 * plus extension. Both directions use the count-prefixed layout of LoaderWriterUtils, so a written
 * file reads back to the same jagged shape.
 */
package com.evberen.d3.core.soundpressure.cache.persisters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Class responsible for persisting matrices on local file system.
 */
public class DoubleMatricesPersistence extends AbstractD3LoaderWriter<double[][][]> {

	public DoubleMatricesPersistence(File storagePath, String fileExtension) {
		super(storagePath, fileExtension);
	}

	@Override
	public double[][][] load(String key) throws Exception {
		File filePath = getFilePath(key);
		// A missing file yields null instead of an exception, so callers can treat it as a cache
		// miss.
		if(filePath.exists()) {

			FileInputStream fis = new FileInputStream(filePath);
			try(DataInputStream dis = new DataInputStream(new BufferedInputStream(fis))){

				return LoaderWriterUtils.loadMatrices(dis);
			}		
		}
		return null;
	}

	@Override
	public void write(String key, double[][][] value) throws Exception {
		File filePath = getFilePath(key);
		FileOutputStream fos = new FileOutputStream(filePath);
		try(DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fos))){

			LoaderWriterUtils.saveMatrices(dos, value);
			dos.flush();
		}		
	}
}
