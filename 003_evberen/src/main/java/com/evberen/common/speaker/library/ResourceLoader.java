package com.evberen.common.speaker.library;

import com.evberen.common.speaker.library.xsd.SpeakerLibrarySchema;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;
import com.evberen.common.speaker.library.xsd.speaker.Geometry;
import com.evberen.common.speaker.library.xsd.speaker.SM;
import com.evberen.common.utils.xml.XmlUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

/**
 * Loads resources, such as system data files, image files and balloon data
 */
public class ResourceLoader {
    /**
     * Not read anywhere in this class; loading goes through XmlUtils whatever its value.
     */
    public static final boolean VALIDATE_XML = false;

    private static final String FREQ_VECTOR_FULL = "Constants/Frequency/frqVectD3.txt";
    private static final String FREQ_VECTOR_THIRD = "Constants/Frequency/frqVectThirdD3.txt";

    @Inject
    private SpeakerDataSource dataSource;

    /**
     * Loads the speaker system metadata file. The path is built from the system id
     * as 'XML/&lt;systemId&gt;.xml'.
     *
     * @param systemId The id of the speaker system
     * @return The loaded metadata
     * @throws Exception For IO exceptions
     */
    public SM loadSystemModel(final String systemId) throws Exception {
        final var path = "XML/" + systemId + ".xml";

        // Existence is checked first so a missing file fails with a message naming both the system
        // and the path.
        if (!dataSource.resourceExists(systemId, path)) {
            throw new Exception("Speaker file does not exist: " + systemId + "/" + path);
        }

        // A new XmlUtils is built per call, bound to the speaker schema; geometry files use the
        // same schema.
        final var xmlUtils = new XmlUtils(SpeakerLibrarySchema.SPEAKER);
        final var data = dataSource.readResource(systemId, path);
        try (InputStream in = new ByteArrayInputStream(data)) {
            return xmlUtils.unmarshalFromStream(in, SM.class);
        }
    }

    /**
     * Loads the system geometry
     *
     * @param subpath Relative path to the geometry file
     * @return The loaded geometry
     * @throws Exception For IO exceptions
     */
    public Geometry loadGeometry(final String systemId, final String subpath) throws Exception {
        if (!dataSource.resourceExists(systemId, subpath)) {
            throw new Exception("Geometry file does not exist: " + systemId + "/" + subpath);
        }

        final var xmlUtils = new XmlUtils(SpeakerLibrarySchema.SPEAKER);
        final var data = dataSource.readResource(systemId, subpath);
        try (InputStream in = new ByteArrayInputStream(data)) {
            return xmlUtils.unmarshalFromStream(in, Geometry.class);
        }
    }

    /**
     * Loads the system output filters
     *
     * @param systemId The id of the speaker system
     * @return The loaded filter blocks
     * @throws Exception For IO exceptions
     */
    public FilterContainer loadOutputFilters(final String systemId) throws Exception {
        // The filter path is fixed, so each system has exactly one output filter file.
        final var path = "Filters/AllOutput.xml";

        if (!dataSource.resourceExists(systemId, path)) {
            throw new Exception("Filter file does not exist: " + systemId + "/" + path);
        }

        // Filters use their own schema and the permissive unmarshal, unlike the model and geometry
        // loaders.
        final var xmlUtils = new XmlUtils(SpeakerLibrarySchema.FILTER);
        final var data = dataSource.readResource(systemId, path);
        try (InputStream in = new ByteArrayInputStream(data)) {
            return xmlUtils.unmarshalFromStreamPermissive(in, FilterContainer.class);
        }
    }

    /**
     * Reads an image file
     *
     * @param subpath Relative path to the image file
     * @return The image byte stream
     * @throws IOException For IO exceptions
     */
    public byte[] loadImage(final String systemId, final String subpath) throws IOException {
        if (!dataSource.resourceExists(systemId, subpath)) {
            throw new IOException("Image file does not exist: " + systemId + "/" + subpath);
        }

        return dataSource.readResource(systemId, subpath);
    }

    /**
     * Returns the current instance's frequency vector (non-smoothed).
     */
    public double[] loadFullFreqVector() {
        return loadFreqVector(FREQ_VECTOR_FULL);
    }

    /**
     * Returns the current instance's third-octave smoothed frequency vector.
     */
    public double[] loadThirdOctFreqVector() {
        return loadFreqVector(FREQ_VECTOR_THIRD);
    }

    /**
     * Reads a full or a third-octave frequency vector
     *
     * @param rootRelativePath Relative path to the file in the data folder
     * @return Frequency points in the order they appear in the file
     */
    private double[] loadFreqVector(final String rootRelativePath) {
        // The line count is unknown up front, so values are collected first and copied to an array
        // at the end.
        final var vector = new LinkedList<Double>();

        String line;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(dataSource.openRootResource(rootRelativePath)))) {
            while ((line = reader.readLine()) != null) {
                // Each line must hold exactly one number; a blank or non-numeric line throws
                // NumberFormatException, which is not caught here.
                vector.add(Double.parseDouble(line.trim()));
            }
        } catch (IOException e) {
            // IO failures become unchecked so the public vector getters need no throws clause.
            throw new IllegalArgumentException("Cannot read frequency vector from: " + rootRelativePath, e);
        }

        return vector.stream().mapToDouble(Double::doubleValue).toArray();
    }


    /**
     * Reads the raw balloon data
     *
     * @param subpath Relative path to the balloon file
     * @return The balloon file bytes
     */
    public byte[] readBalloonBytes(final String systemId, final String subpath) throws IOException {
        // No existence check here: a missing file surfaces as whatever IOException the data source
        // throws.
        return dataSource.readResource(systemId, subpath);
    }
}
