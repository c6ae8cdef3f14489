/*
 * Reads and writes the venue's layers, each stored as a name, a colour, a visibility flag and a
 * whitespace-separated list of composite ids. load resolves those ids through a map of venue
 * entities supplied beforehand via setEntitiesIdsMap, builds each layer with the injected factory
 * and registers it through VenueService. save writes back every non-disposed layer of the shell.
 */
package com.evberen.d3.core.persistence.formats.xml.parsers;

import com.google.inject.Inject;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.dto.LayerType;
import com.evberen.d3.model.persistence.dto.LayersType;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.services.utils.VenueShellFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for Layers DTO to/from domain model.
 */
public class XmlLayersParser extends AbstractXmlParser implements XmlParser<VenueShell, LayersType> {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlLayersParser.class);

    @Inject
    private VenueShellFactory venueShellFactory;

    @Inject
    private VenueService venueService;

    /**
     * Starts as an empty map, so unless setEntitiesIdsMap is called first, load reports every
     * composite id as missing.
     */
    private Map<Long, AbstractVenueEntity> entitiesIdsMap = new HashMap<>();

    public void setEntitiesIdsMap(Map<Long, AbstractVenueEntity> entitiesIdsMap) {
        // Keeps the caller's map by reference; load removes entries only from its own copy, so
        // this map is left as it was.
        this.entitiesIdsMap = entitiesIdsMap;
    }

    public String load(VenueShell dataTarget, LayersType layersDto) throws PersistenceException {
        try {
            // Null or empty input adds no layers; null is returned on every path.
            if (layersDto == null || layersDto.getLayer().isEmpty()) {
                LOGGER.debug("No layers to load");
                return null;
            }
            HashMap<Long, AbstractVenueEntity> entities = new HashMap<>(entitiesIdsMap.size());
            entities.putAll(entitiesIdsMap);

            for (LayerType layerDto : layersDto.getLayer()) {
                // A blank name skips the whole layer together with its composites; a non-blank
                // name is kept untrimmed.
                if (layerDto.getName() == null || layerDto.getName().trim().isEmpty()) {
                    continue;
                }
                String name = layerDto.getName();
                Layer layer = venueShellFactory.createLayer(name);
                if (layerDto.getColor() != null) {
                    layer.setColor(layerDto.getColor());
                }
                layer.setVisible(layerDto.isVisible());

                // Each entity is taken out of the copy once, so it joins at most one layer
                if (layerDto.getCompositeIds() != null && !layerDto.getCompositeIds().trim().isEmpty()) {
                    // Ids are split on runs of whitespace, which matches the single-space join in
                    // save; for example, "4 9" yields 4 and 9.
                    String[] idStrings = layerDto.getCompositeIds().trim().split("\\s+");
                    for (String idString : idStrings) {
                        try {
                            Long faceId = Long.parseLong(idString);
                            // The entry is removed even when it is not a composite, so that id is
                            // also unavailable to later layers.
                            AbstractVenueEntity face = entities.remove(faceId);
                            if (face != null && face instanceof Composite) {
                                layer.addComposite((Composite) face);
                            } else {
                                LOGGER.warn("Face with id {} does not exist or is not a composite!", faceId);
                            }
                        } catch (NumberFormatException e) {
                            // A malformed token is logged and skipped, and the layer's remaining
                            // ids are still processed.
                            LOGGER.warn("Failed to parse composite ID: {}", idString, e);
                        }
                    }
                }
                // The layer is registered through VenueService, not placed into dataTarget
                // directly.
                venueService.addLayer(layer);
            }
            return null;
        } catch (Exception e) {
            throw PersistenceException.wrap("Layers loading failed",
                    e, "corrupted.venue.data");
        }
    }

    @Override
    public LayersType save(VenueShell dataSource) throws PersistenceException {
        try {
            LayersType layersDto = new LayersType();
            for (Layer layer : dataSource.getLayers()) {
                // Disposed layers are left out of the saved data.
                if (layer.isDisposed()) {
                    continue;
                }
                LayerType layerDto = new LayerType();
                layerDto.setName(layer.getName());
                layerDto.setColor(layer.getColor());
                layerDto.setVisible(layer.isVisible());
                // Save composite IDs as space-separated string
                StringBuilder compositeIds = new StringBuilder();
                for (Composite<?> composite : layer.getComposites()) {
                    // The separator goes only between ids, so a layer with composites 4 and 9 is
                    // written as "4 9" and an empty layer as an empty string, which load treats as
                    // having no ids.
                    if (compositeIds.length() > 0) {
                        compositeIds.append(" ");
                    }
                    compositeIds.append(composite.getId());
                }
                layerDto.setCompositeIds(compositeIds.toString());
                layersDto.getLayer().add(layerDto);
            }
            return layersDto;
        } catch (Exception e) {
            throw PersistenceException.wrap("Layers saving failed",
                    e, "corrupted.venue.data");
        }
    }
}
