/*
 * Single-entry zip archives are built in memory to exercise two static helpers of
 * ProjectUIService. An archive whose first entry is "project" must open and be detected as XML. A
 * different first entry must be rejected as corrupted project data, with the entry named in the
 * message. An archive cut off inside the compressed data must fail with the truncated-project-data
 * message.
 */
package com.evberen.d3.ui.base.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.base.PersistenceFormat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The compressed project file rules the load task rests on. */
class ProjectArchiveTest {

    /**
     * Closing the ZipOutputStream in try-with-resources finishes the archive before the bytes are
     * taken; the entry uses the default deflate method.
     */
    private static byte[] zip(String firstEntry, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(firstEntry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    void projectEntryMustComeFirst() throws Exception {
        byte[] good = zip("project", "<?xml version=\"1.0\"?><d3Project/>");
        BufferedInputStream entry = ProjectUIService.openProjectEntry(new ZipInputStream(new ByteArrayInputStream(good)));
        assertEquals(PersistenceFormat.XML, ProjectUIService.detectFileFormat(entry));

        // The archive is valid, but its first entry is not "project", so it fails on order alone.
        byte[] sidecarFirst = zip("DLA10.mat", "MATLAB 5.0");
        PersistenceException e = assertThrows(PersistenceException.class,
                () -> ProjectUIService.openProjectEntry(new ZipInputStream(new ByteArrayInputStream(sidecarFirst))));
        assertEquals(PersistenceException.PROJECT_DATA_CORRUPTED, e.getErrorType());
        assertTrue(e.getMessage().contains("DLA10.mat"), e.getMessage());
    }

    @Test
    void truncatedArchiveIsReportedAsTruncatedProjectData() throws Exception {
        byte[] good = zip("project", "<?xml version=\"1.0\"?><d3Project/>");
        // the local header (30 bytes) and the name "project" survive, the compressed data is cut off
        byte[] cut = java.util.Arrays.copyOf(good, 30 + 7 + 1);
        // The failure may surface while opening the entry or while reading it for detection, so
        // both calls sit in the asserted lambda.
        PersistenceException e = assertThrows(PersistenceException.class, () -> {
            BufferedInputStream entry = ProjectUIService.openProjectEntry(new ZipInputStream(new ByteArrayInputStream(cut)));
            ProjectUIService.detectFileFormat(entry);
        });
        // Comparing against the factory's own message keeps the test in step with its wording
        // instead of a copied string.
        assertEquals(PersistenceException.truncatedProjectData(null).getMessage(), e.getMessage());
    }
}
