package com.evberen.d3.model.persistence.base;

import com.evberen.d3.model.project.Project;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipException;

/**
 * Reads and writes a Project as a string in one format; the caller supplies the params.
 */
public interface PersistenceService
{
    /**
     * load data from string source
     * 
     * @param dataSourceString the string representing the exported data
     */
    Map<String, Object> load( Project project, String dataSourceString, PersistenceParams params ) throws PersistenceException;

    /**
     * load data from stream source
     *
     * @param dataSource the stream holding the exported data, read as UTF-8
     */
    default Map<String, Object> load(Project targetProject, InputStream dataSource, PersistenceParams params ) throws PersistenceException
    {
        try
        {
            // Invalid UTF-8 byte sequences are replaced with U+FFFD rather than causing an
            // exception.
            String sourceString = new String( dataSource.readAllBytes(), StandardCharsets.UTF_8 );
            return load( targetProject, sourceString, params );
        }
        catch ( EOFException | ZipException e )
        {
            // The input stream ended before the compressed project data was complete.
            throw PersistenceException.truncatedProjectData( e );
        }
        catch ( IOException e )
        {
            // Any other I/O failure is wrapped with the default PROJECT_DATA_CORRUPTED type.
            throw new PersistenceException( "Cannot read project data from stream", e );
        }
    }
    
    /**
     * Returns the serialized project as a string.
     */
    String save( Project project, Map<String, Object> map, PersistenceParams params ) throws PersistenceException;
}
