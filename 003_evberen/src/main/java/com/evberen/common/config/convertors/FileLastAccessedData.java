/*
 * Holds a file together with the time it was last opened, and turns it to and from the text kept
 * in the recent-files setting. toString writes the path, a "|" and the ISO date-time, or nothing
 * after the "|" when there is no time. The nested Convertor splits such text at its last "|" and
 * parses the time back.
 */
package com.evberen.common.config.convertors;

import java.io.File;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Objects;

import org.aeonbits.owner.Converter;

/**
 * A file and when it was last opened. Its text form, {@code path|ISO date-time}, is what
 * {@link Convertor} reads back from the config.
 */
public class FileLastAccessedData {

    private static final String SEPARATOR = "|";

    private final File file;
    private final LocalDateTime lastAccessed;

    public FileLastAccessedData(File file, LocalDateTime lastAccessed) {
        this.file = file;
        this.lastAccessed = lastAccessed;
    }

    public File getFile() {
        return file;
    }

    public LocalDateTime getLastAccessed() {
        return lastAccessed;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileLastAccessedData)) {
            return false;
        }
        FileLastAccessedData other = (FileLastAccessedData) obj;
        return Objects.equals(file, other.file) && Objects.equals(lastAccessed, other.lastAccessed);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, lastAccessed);
    }

    /**
     * The stored form, e.g. {@code C:\shows\arena.d3|2024-05-01T10:15:30}.
     */
    @Override
    public String toString() {
        // A null time leaves a trailing "|", which the convertor reads back as no time.
        return file.getPath() + SEPARATOR + (lastAccessed != null ? lastAccessed.toString() : "");
    }

    /**
     * Reads one stored entry; an entry without a time gets none (null).
     */
    public static class Convertor implements Converter<FileLastAccessedData> {

        @Override
        public FileLastAccessedData convert(Method method, String text) {
            if (text == null || text.isBlank()) {
                return null;
            }
            // The last separator is used, so a "|" inside the path stays part of the file; e.g.
            // "a|b|" gives file "a|b" and no time.
            int index = text.lastIndexOf(SEPARATOR);
            if (index < 0) {
                // Text without any separator is taken whole as the path, with no time, and blank
                // text gives null rather than an entry.
                return new FileLastAccessedData(new File(text.trim()), null);
            }
            String time = text.substring(index + 1).trim();
            return new FileLastAccessedData(new File(text.substring(0, index).trim()),
                    time.isEmpty() ? null : LocalDateTime.parse(time));
        }
    }

}
