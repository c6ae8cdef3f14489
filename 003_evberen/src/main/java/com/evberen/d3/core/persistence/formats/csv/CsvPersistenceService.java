/*
 * Exports the venue as CSV-style text for each face that the coverage service gives a zone. Each
 * such face gets a header line of three dashes and its id, followed by one x,y,z line per vertex.
 * Loading returns null.
 */
package com.evberen.d3.core.persistence.formats.csv;

import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.base.PersistenceParams;
import com.evberen.d3.model.persistence.base.PersistenceService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Vertex;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class CsvPersistenceService implements PersistenceService {

    public static final String SEPARATOR   = ",";
    public static final String FACES_SEPARATOR = "---";

	@Inject
    private CoverageService _coverageService;
  
    public Map<String, Object> load(Project target, String source, PersistenceParams params) throws PersistenceException {
        // Loading from CSV is not supported
        return null;
    }

    @Override
    public String save(Project source, Map<String, Object> extraDataMap, PersistenceParams params) throws PersistenceException {
    	// Faces are gathered from the whole group tree under the venue shell root.
    	GroupWrapper wrapper = new GroupWrapper(source.getVenueShell().getRoot());
        List<Face> faces = wrapper.getAllFaces();
        StringBuilder result = new StringBuilder();

        for (Face face : faces) {
            // Faces without a zone are skipped, so a venue with no zoned faces yields an empty
            // string.
            if (_coverageService.getFaceZone(face) == null) {
                continue;
            }
            result.append(FACES_SEPARATOR).append(" id:").append(face.getId()).append(System.lineSeparator());

            for (Vertex vertex : face.getChildren()) {
                result.append(vertex.getX()).append(SEPARATOR);
                result.append(vertex.getY()).append(SEPARATOR);
                // No separator follows Z, so each vertex line holds exactly two separators.
                result.append(vertex.getZ());
                result.append(System.lineSeparator());
            }
        }
        return result.toString();
    }

}
