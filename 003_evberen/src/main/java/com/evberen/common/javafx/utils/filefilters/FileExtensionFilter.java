package com.evberen.common.javafx.utils.filefilters;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts directories and files with one extension.
 */
public class FileExtensionFilter implements FileFilter {

	private final String extension;
	private final boolean caseSensitive;

	/**
	 * @param extension     extension without the dot, e.g. "mat"
	 * @param caseSensitive whether "MAT" differs from "mat"
	 */
	public FileExtensionFilter(String extension, boolean caseSensitive) {
		// Keeping the dot means "mat" accepts "a.mat" but not "format".
		this.extension = "." + extension;
		this.caseSensitive = caseSensitive;
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName();
		if (caseSensitive) {
			return name.endsWith(extension);
		}
		// Locale.ROOT keeps lowercasing independent of the default locale.
		return name.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT));
	}

	public String getExtension() {
		// Drops the dot added in the constructor.
		return extension.substring(1);
	}
}
