package com.evberen.common.speaker.library;

import com.evberen.common.speaker.library.matlab.BalloonData;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Provides access to speaker files.
 */
public interface SpeakerDataSource {

    boolean init();

    /**
     * Returns a list of the available system IDs.
     */
    List<String> getSystemIds();

    /**
     * Takes a library id, the same value passed as libraryId to the resource methods.
     */
    boolean hasSystem(String libraryId);

    /**
     * Opens an InputStream for a resource on the specified location.
     *
     * @param libraryId Library location (System ID) of the object
     * @param subpath  Resource path relative to the Library location
     */
    InputStream openResource(String libraryId, String subpath) throws IOException;

    /**
     * Checks if a resource exists at the specified subpath.
     *
     * @param libraryId Library location (System ID) of the object
     * @param subpath  Resource path relative to the Library location
     */
    boolean resourceExists(String libraryId, String subpath);

    /**
     * Returns full resource data as an array of bytes.
     *
     * @param libraryId Library location (System ID) of the object
     * @param subpath  Resource path relative to the Library location
     */
    byte[] readResource(String libraryId, String subpath) throws IOException;

    /**
     * Resolves the subpath against the data root rather than a system folder; ResourceLoader reads
     * the frequency vectors this way.
     */
    InputStream openRootResource(String subpath) throws IOException;

    /**
     * Balloon parsing is left to the data source; the format selects how the bytes are read.
     */
    BalloonData readBalloon(String libraryId, String path, ISpeakerLibrary.BalloonFormat format) throws IOException;

}
