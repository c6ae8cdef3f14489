/*
 * Saves and restores the venue shell as a tree of groups, faces, quad faces, vertices and holes,
 * with each saved entry recording its class and id. Load rebuilds the whole tree recursively,
 * apart from the live model, and drops faces whose vertices fail the sketchupService validity
 * check. It records each entity it keeps under its saved id in the map returned by
 * getEntitiesIdsMap. The children of the loaded root are then moved into the target group in a
 * single FX-thread call, and the loaded root itself is not attached.
 */
package com.evberen.d3.core.persistence.formats.yaml.savers;

import com.google.inject.Inject;
import com.evberen.common.sketchup.SketchupService;
import com.evberen.d3.model.persistance.utils.DataMap;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.project.utils.wrappers.FaceWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.Hole;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;
import com.evberen.d3.model.services.utils.VenueShellFactory;
import com.evberen.d3.model.services.venue.QuadFaceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VenueShellParser extends AbstractParser<Group>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(VenueShellParser.class);
    @Inject
    private VenueShellFactory venueShellFactory;
    @Inject
    private SketchupService sketchupService;
    @Inject
    private QuadFaceService quadFaceService;
    /**
     * Filled by loadEntity with each entity it returns, keyed by saved id; a face rejected as
     * invalid is not added.
     */
    private Map<Long, AbstractVenueEntity> entitiesIdsMap = new HashMap<>();
    /**
     * @return {@link #entitiesIdsMap}
     */
    public Map<Long, AbstractVenueEntity> getEntitiesIdsMap()
    {
        return entitiesIdsMap;
    }
    @Override
    public String load(final Group venueShellGroup, final DataMap data)
            throws PersistenceException
    {
        try
        {
            // Children are gathered in a temporary group first, so the target group is changed
            // only once, inside the FX-thread call.
            final Group tempGroup = venueShellFactory.createGroup();
            final DataMap rootDataMap = (DataMap) data.loadProperty("root");
            final Group root = (Group) loadEntity(rootDataMap);
            final int childrenCount = root.getChildren().size();
            // The 0.4 progress range is shared over the root's direct children. Example: 8
            // children give 0.05 each.
            final double stepPerFace = 0.4 / childrenCount;
            for (final AbstractVenueEntity child : root.getChildren())
            {
                tempGroup.addChild(child);
                getContext().incrementProgress(stepPerFace);
            }
            getContext().callSyncOnFxThread(() ->
            {
                venueShellGroup.addChildren(tempGroup.getChildren());
            });
        }
        catch (final Exception e)
        {
            throw new PersistenceException("Venue loading failed!!!", e, "corrupted.venue.data");
        }
        return null;
    }
    private AbstractVenueEntity loadEntity(final DataMap entityDataMap)
    {
        final Class<?> entityClass = entityDataMap.loadClass();
        AbstractVenueEntity entity = null;
        // The saved class selects the factory method. The match uses equals, so only these five
        // exact classes are recognised and subclasses are not.
        if (entityClass.equals(Group.class))
        {
            entity = venueShellFactory.createGroup();
        }
        else if (entityClass.equals(Face.class))
        {
            entity = venueShellFactory.createFace();
        }
        else if (entityClass.equals(Vertex.class))
        {
            entity = venueShellFactory.createVertex();
        }
        else if (entityClass.equals(Hole.class))
        {
            entity = venueShellFactory.createHole();
        }
        else if (entityClass.equals(QuadFace.class))
        {
            entity = venueShellFactory.createQuadFace();
        }
        else
        {
            LOGGER.error("Invalid venue type: {}!!!", entityClass);
        }
        restoreObjectData(entity, entityDataMap);
        if (entity instanceof Composite)
        {
            final Composite<AbstractVenueEntity> composite = (Composite<AbstractVenueEntity>) entity;
            final List<DataMap> childrenList = (List<DataMap>) entityDataMap.loadProperty("children");
            // Children that come back null, such as rejected faces, are left out of their parent.
            for (final DataMap childDataMap : childrenList)
            {
                final AbstractVenueEntity child = loadEntity(childDataMap);
                if (child != null)
                {
                    composite.addChild(child);
                }
            }
        }
        if (entity instanceof Face)
        {
            final Face face = (Face) entity;
            // The check runs after the face's children are attached. A rejected face returns null
            // before its holes are loaded or its id is recorded.
            final double[] vertices = new FaceWrapper(face).toDoubleArray();
            if (!sketchupService.isValidFace(vertices))
            {
                LOGGER.warn("Skipping invalid face {} ", face.getId());
                return null;
            }
            final List<DataMap> holeList = (List<DataMap>) entityDataMap.loadProperty("holes");
            // A face saved without holes has no holes key, so a null list means the face has no
            // holes.
            if (holeList != null)
            {
                for (final DataMap holeDataMap : holeList)
                {
                    final AbstractVenueEntity hole = loadEntity(holeDataMap);
                    if (hole != null)
                    {
                        ((Face) entity).addHole((Hole) hole);
                    }
                }
            }
            // Faces whose saved data set no creation origin are marked as SKETCH_UP.
            if (face.getCreationOrigin() == null)
            {
                face.setCreationOrigin(FaceCreationOrigin.SKETCH_UP);
            }
        }
        // The id is recorded after the children are loaded, so nested entities enter the map
        // before their parent.
        final Long id = (Long) entityDataMap.loadMetadataProperty("id");
        if (id != null)
        {
            entitiesIdsMap.put(id, entity);
        }
        return entity;
    }
    @Override
    public DataMap save(final Group root)
            throws PersistenceException
    {
        try
        {
            final DataMap result = new DataMap();
            // The whole tree is written under the single root key that load reads back.
            result.saveProperty("root", saveEntity(root));
            return result;
        }
        catch (final Exception e)
        {
            throw new PersistenceException("Venue saving failed!!!", e, "corrupted.venue.data");
        }
    }
    private DataMap saveEntity(final AbstractVenueEntity entity)
    {
        final DataMap result = parseObjectData(entity);
        // The class lets loadEntity pick the factory method on load, and the id lets other saved
        // data refer to this entity.
        result.saveClass(entity.getClass());
        result.saveMetadataProperty("id", entity.getId());
        if (entity instanceof Composite<?>)
        {
            final Composite<? extends AbstractVenueEntity> composite = (Composite<? extends AbstractVenueEntity>) entity;
            final List<DataMap> childrenData = new ArrayList<>();
            for (final AbstractVenueEntity child : composite.getChildren())
            {
                final DataMap childData = saveEntity(child);
                childrenData.add(childData);
            }
            result.saveProperty("children", childrenData);
            // Holes are checked only for faces that are also composites, and the holes key is
            // written only when the face has at least one hole.
            if (entity instanceof Face)
            {
                final Face face = (Face) entity;
                if (face.hasHoles())
                {
                    final List<DataMap> holesData = new ArrayList<>();
                    for (final Hole hole : face.getHoles())
                    {
                        final DataMap holeData = saveEntity(hole);
                        holesData.add(holeData);
                    }
                    result.saveProperty("holes", holesData);
                }
            }
        }
        return result;
    }
}
