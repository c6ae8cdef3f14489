package com.evberen.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies a class path resource (named relative to the given class) into a new temporary file,
     * which is deleted when the program ends.
     *
     * @throws IOException when the resource does not exist or cannot be copied
     */
    public static File extractResourceToTempFile(Class<?> anchor, String resourceName, String prefix, String suffix)
            throws IOException {
        // The name is resolved against the anchor class's package unless it starts with "/".
        try (InputStream in = anchor.getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new IOException("Resource not found: " + resourceName + " (next to " + anchor.getName() + ")");
            }
            // Each call creates a new file with a unique name, so repeated extractions leave
            // separate files until exit.
            File tempFile = File.createTempFile(prefix, suffix);
            // Deletion happens only when the JVM exits normally.
            tempFile.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file; without it the copy fails with FileAlreadyExistsException.
            Files.copy(in, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return tempFile;
        }
    }

}
