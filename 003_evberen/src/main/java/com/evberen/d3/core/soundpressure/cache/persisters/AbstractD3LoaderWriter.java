package com.evberen.d3.core.soundpressure.cache.persisters;

import java.io.File;
import java.nio.file.Files;

/**
 * Abstract class containing logic for persisting/loading object to/from disk.
 * 
 * <br>
 * <br>
 * {@code T} is type of the object being persisted.
 */
public abstract class AbstractD3LoaderWriter<T> {

	/**
	 * Both fields are mutable, so changing them later redirects every key to a different file.
	 */
	private File storagePath;
	private String fileExtension;

	/**
	 * Constructor.
	 * <br>
	 * <br>
	 * @param storagePath it's path to directory on local file system where persisted data will be stored
	 * @param fileExtension extension of the files with persisted data
	 */
	public AbstractD3LoaderWriter(File storagePath, String fileExtension) {
		super();
		this.storagePath = storagePath;
		this.fileExtension = fileExtension;
	}

	public File getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(File storagePath) {
		this.storagePath = storagePath;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/**
	 * Loads the data associated with the provided key.
	 * 
	 * @param key the key for which data is loaded
	 * @return object loaded from local storage 
	 * @throws Exception if any error occurs
	 */
	public abstract T load(String key) throws Exception;

	/**
	 * Writes data for the provided key to the storage.
	 * 
	 * @param key the key for which data is writen
	 * @param value data to be writen
	 * @throws Exception if any error occurs
	 */
	public abstract void write(String key, T value) throws Exception;
	
	/**
	 * Deletes data persisted for the provided key
	 * 
	 * @param key whose data will be deleted 
	 * @throws Exception if any error occurs
	 */
	public void delete(String key) throws Exception {
		// A missing file is not an error; delete is a no-op for keys never written.
		File filePath = getFilePath(key);
		if(filePath.exists())
			Files.delete(filePath.toPath());
	}

	/**
	 * Verifies if data for the provided key exists in the local storage for the given {@code fileExtension}.
	 * 
	 * @param key whose data existence is checked
	 * @return true if exists, false otherwise
	 */
	public boolean contains(String key) {
		// Only checks that the file exists, not that its contents can be loaded.
		File filePath = getFilePath(key);
		return filePath.exists();
	}

	/**
	 * The file name is the key followed by the extension with no separator, so the extension must
	 * carry its own dot, e.g. key "a1" and ".bin" give "a1.bin" under storagePath.
	 */
	protected File getFilePath(String key) {
		return new File(storagePath, key + fileExtension);	
	}
}
