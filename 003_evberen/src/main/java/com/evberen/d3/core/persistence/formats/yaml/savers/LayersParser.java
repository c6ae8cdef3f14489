/*
 * Saves and restores the layers of a venue shell. Save turns each layer that is not disposed into
 * a data map with its name, colour, visibility and the ids of its composites. Load rebuilds layers
 * from that list and resolves the composite ids through the id-to-entity map set with
 * setEntitiesIdsMap, so that map must be filled with the venue entities before load is called.
 * With the default empty map, every listed face is logged as missing. Each rebuilt layer gets its
 * composites, colour and visibility and is then registered with the venue service, all inside one
 * block passed to the context's FX-thread call.
 */
package com.evberen.d3.core.persistence.formats.yaml.savers;

import com.google.inject.Inject;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.persistance.utils.DataMap;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.layers.NoneLayer;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.services.utils.VenueShellFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayersParser extends AbstractParser<VenueShell>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LayersParser.class);
    public static final String LAYER_COMPOSITES = "composites";
    public static final String LAYER_COLOR = "color";
    public static final String VISIBLE = "visible";
    @Inject
    private VenueShellFactory venueShellFactory;
    @Inject
    private VenueService venueService;
    /**
     * Maps saved entity ids to loaded venue entities. Load reads it only through a copy, so the
     * map held here is left unchanged.
     */
    private Map<Long, AbstractVenueEntity> entitiesIdsMap = new HashMap<>();
    @Override
    public String load(final VenueShell dataTarget, final DataMap data)
            throws PersistenceException
    {
        try
        {
            final List<DataMap> layersDataMap = (List<DataMap>) data.loadProperty("layers");
            // Working copy whose entries are removed as faces are assigned, so a face id listed by
            // two layers goes only to the first layer and the second logs the missing-face
            // warning. Example: layers A and B both list id 7, so A gets face 7 and B warns.
            final HashMap<Long, AbstractVenueEntity> entities = new HashMap<>(entitiesIdsMap.size());
            entities.putAll(entitiesIdsMap);
            for (final DataMap layerDataMap : layersDataMap)
            {
                // A null class counts as an ordinary layer in the test below, so only entries
                // whose class is NoneLayer or a subclass of it are skipped.
                final Class<?> layerClass = layerDataMap.loadClass();
                // the "none" layer is never restored from file
                if (layerClass == null || !NoneLayer.class.isAssignableFrom(layerClass))
                {
                    final String name = (String) layerDataMap.loadProperty("name");
                    // The layer is created before the FX-thread block, which captures it together
                    // with the face ids and the layer's data map.
                    final Layer layer = venueShellFactory.createLayer(name);
                    final List<Long> facesIds = (List<Long>) layerDataMap.loadProperty(LAYER_COMPOSITES);
                    getContext().callSyncOnFxThread(() ->
                    {
                        // A layer saved without a composites list is still restored, just with no
                        // composites.
                        if (facesIds != null)
                        {
                            for (final Long faceId : facesIds)
                            {
                                final AbstractVenueEntity face = entities.remove(faceId);
                                if (face != null)
                                {
                                    layer.addComposite((Composite<AbstractVenueEntity>) face);
                                }
                                else
                                {
                                    LOGGER.warn("Face of id {} does not exists!", faceId);
                                }
                            }
                        }
                        // Colour and visibility are applied after the composites are added and
                        // before the layer is handed to the venue service.
                        loadLayerProperties(layer, layerDataMap);
                        venueService.addLayer(layer);
                    });
                }
            }
        }
        catch (final Exception e)
        {
            throw new PersistenceException("Venue loading failed!!!", e, "corrupted.venue.data");
        }
        // Load always returns null, and dataTarget is not written; the layers reach the model only
        // through venueService.addLayer.
        return null;
    }
    /**
     * Restores the colour and visibility of the given layer.
     */
    private void loadLayerProperties(final Layer layer, final DataMap layerDataMap)
    {
        // Reads the values that save writes under the colour and visible keys. The visible value
        // is unboxed, so it must be present as a Boolean.
        final String color = (String) layerDataMap.loadProperty(LAYER_COLOR);
        layer.setColor(color);
        final boolean visible = (Boolean) layerDataMap.loadProperty(VISIBLE);
        layer.setVisible(visible);
    }
    /**
     * @return {@link #entitiesIdsMap}
     */
    public Map<Long, AbstractVenueEntity> getEntitiesIdsMap()
    {
        return entitiesIdsMap;
    }
    /**
     * @param entitiesIdsMap
     *            new {@link #entitiesIdsMap} value
     */
    public void setEntitiesIdsMap(final Map<Long, AbstractVenueEntity> entitiesIdsMap)
    {
        this.entitiesIdsMap = entitiesIdsMap;
    }
    @Override
    public DataMap save(final VenueShell dataSource)
            throws PersistenceException
    {
        final DataMap result = new DataMap();
        try
        {
            final List<DataMap> layersDataMap = new ArrayList<DataMap>();
            for (final Layer layer : dataSource.getLayers())
            {
                // Disposed layers are left out of the saved list, so they do not come back on
                // load.
                if (!layer.isDisposed())
                {
                    final DataMap layerDataMap = new DataMap();
                    // The layer id is written as metadata, while load matches layers to entities
                    // only through the composite ids stored below.
                    layerDataMap.saveMetadataProperty("id", layer.getId());
                    layerDataMap.saveProperty("name", layer.getName());
                    layerDataMap.saveProperty(LAYER_COLOR, layer.getColor());
                    layerDataMap.saveProperty(VISIBLE, layer.isVisible());
                    final List<Long> facesIds = new ArrayList<>();
                    // Only the composite ids are written, and load maps them back to entities
                    // through the id map.
                    for (final Composite<?> composite : layer.getComposites())
                    {
                        facesIds.add(composite.getId());
                    }
                    layerDataMap.saveProperty(LAYER_COMPOSITES, facesIds);
                    layersDataMap.add(layerDataMap);
                }
            }
            result.saveProperty("layers", layersDataMap);
        }
        catch (final Exception e)
        {
            throw new PersistenceException("Layers saving failed!!!", e, "corrupted.venue.data");
        }
        return result;
    }
}
