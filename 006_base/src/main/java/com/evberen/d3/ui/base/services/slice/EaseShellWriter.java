package com.evberen.d3.ui.base.services.slice;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the XGLC output in its shell modes: beside or zip. */
public final class EaseShellWriter {

    private EaseShellWriter() {
    }

    /**
     * Writes the shell beside the XGLC under the given name, unless an identical file is
     * already there.
     */
    public static File writeBeside(File xglcFile, String shellFileName, byte[] shellBytes)
            throws IOException {
        File target = new File(xglcFile.getAbsoluteFile().getParentFile(), shellFileName);
        // Length is checked before reading the file, so a differing size skips the full byte
        // comparison and rewrites.
        if (target.isFile() && target.length() == shellBytes.length
                && Arrays.equals(Files.readAllBytes(target.toPath()), shellBytes)) {
            return target;
        }
        // Any existing file with other content is overwritten.
        Files.write(target.toPath(), shellBytes);
        return target;
    }

    /**
     * Writes the zip: the XGLC as an entry named after the zip's base name, plus the shell
     * under its given name when one is supplied.
     */
    public static void writeZip(File zipFile, String xglcXml, String shellFileName,
            byte[] shellBytes) throws IOException {
        // The entry takes the zip's own base name, so renaming the zip on save renames the XGLC
        // inside it.
        String xglcEntryName = zipBaseName(zipFile) + ".xglc";
        try (OutputStream out = Files.newOutputStream(zipFile.toPath());
                ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(xglcEntryName));
            zip.write(xglcXml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            // With no shell bytes the zip holds only the XGLC; shellFileName is then unused.
            if (shellBytes != null) {
                zip.putNextEntry(new ZipEntry(shellFileName));
                zip.write(shellBytes);
                zip.closeEntry();
            }
        }
    }

    /** The zip's base name: file name without a .zip extension. */
    private static String zipBaseName(File zipFile) {
        String name = zipFile.getName();
        // The suffix test ignores case, so "Out.ZIP" gives base name "Out"; a name without .zip is
        // used whole.
        return name.toLowerCase(Locale.ROOT).endsWith(".zip")
                ? name.substring(0, name.length() - 4) : name;
    }
}
