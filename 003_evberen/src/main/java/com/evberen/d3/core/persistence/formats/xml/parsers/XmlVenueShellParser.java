package com.evberen.d3.core.persistence.formats.xml.parsers;

import com.google.inject.Inject;
import com.evberen.common.sketchup.SketchupService;
import com.evberen.d3.core.persistence.formats.xml.mappers.VenueShellDtoMapper;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.dto.VenueShellType;
import com.evberen.d3.model.persistence.dto.VenueType;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.services.utils.VenueShellFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and saves the venue shell and its layers. The same entity id map is filled by shell
 * loading and then read by the layers parser, so one instance serves one load.
 */
public class XmlVenueShellParser extends AbstractXmlParser implements XmlParser<Project, VenueType> {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlVenueShellParser.class);

    @Inject
    private VenueShellFactory venueShellFactory;

    @Inject
    private SketchupService sketchupService;

    @Inject
    private VenueShellDtoMapper venueShellMapper;

    @Inject
    private XmlLayersParser layersParser;

    /**
     * Filled by the mapper during load and never cleared here; a second load on the same instance
     * keeps ids from the first.
     */
    private Map<Long, AbstractVenueEntity> entitiesIdsMap = new HashMap<>();

    public Map<Long, AbstractVenueEntity> getEntitiesIdsMap() {
        return entitiesIdsMap;
    }

    public void load(Project targetProject, VenueType venueDto) throws PersistenceException {
        try {
            if (venueDto == null || venueDto.getShell() == null || venueDto.getShell().getRoot() == null) {
                LOGGER.warn("No venue shell data to load");
                return;
            }

            VenueShellType shellDto = venueDto.getShell();

            // === Load into a temporary Group first ===
            Group tempGroup = venueShellFactory.createGroup();
            // Map entities from DTO
            Group loadedRoot = venueShellMapper.toDomain(shellDto.getRoot(), entitiesIdsMap, sketchupService);
            // Add all loaded children into the temp group
            // Progress: 15%, uniformly over loaded children
            int childrenCount = loadedRoot.getChildren().size();
            // Spreads 15% of progress over the children; Math.max keeps a shell with no children
            // from dividing by zero. With 30 children each step adds 0.005.
            double stepPerFace = 0.15 / Math.max(childrenCount, 1);
            for (AbstractVenueEntity child : loadedRoot.getChildren()) {
                tempGroup.addChild(child);
                getContext().incrementProgress(stepPerFace);
            }

            // === Add to project's venue shell group on FX thread ===
            Group venueShellGroup = targetProject.getVenueShell().getRoot();
            // Children are gathered off the FX thread into a temporary group and attached to the
            // live scene in one synchronous FX call.
            getContext().callSyncOnFxThread(() -> {
                venueShellGroup.addChildren(tempGroup.getChildren());
            });

            // === Load layers on FX thread ===
            layersParser.setContext(getContext());
            layersParser.setEntitiesIdsMap(entitiesIdsMap);
            // The FX callback cannot throw a checked exception, so the failure is carried out in a
            // one-element array and rethrown once the call returns.
            PersistenceException[] layersFailure = new PersistenceException[1];
            getContext().callSyncOnFxThread(() -> {
                try {
                    layersParser.load(targetProject.getVenueShell(), venueDto.getLayers());
                } catch (PersistenceException e) {
                    layersFailure[0] = e;
                }
            });
            if (layersFailure[0] != null) {
                throw layersFailure[0];
            }
        } catch (Exception e) {
            // Every failure, including the rethrown layers failure, is wrapped with the same
            // message key.
            throw PersistenceException.wrap("Venue loading failed", e, "corrupted.venue.data");
        }
    }

    @Override
    public VenueType save(Project sourceProject) throws PersistenceException {
        try {
            VenueType venueDto = new VenueType();
            venueDto.setAirTemperature(sourceProject.getVenue().getAirTemperature());
            venueDto.setAirHumidity(sourceProject.getVenue().getAirHumidity());

            // Convert venue shell
            VenueShellType shellDto = new VenueShellType();
            shellDto.setRoot(venueShellMapper.toDto(sourceProject.getVenueShell().getRoot()));
            venueDto.setShell(shellDto);

            // Convert layers
            venueDto.setLayers(layersParser.save(sourceProject.getVenueShell()));

            return venueDto;
        } catch (Exception e) {
            throw PersistenceException.wrap("Venue saving failed", e, "corrupted.venue.data");
        }
    }
}
