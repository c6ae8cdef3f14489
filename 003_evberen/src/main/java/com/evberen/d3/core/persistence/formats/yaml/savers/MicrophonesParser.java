/*
 * Saves and restores the project's microphones, keyed by id, and ties each microphone to the venue
 * face it sits on. Load looks up the saved face id in the id-to-entity map set with
 * setEntitiesIdsMap, drops any microphone whose face is not found or is not a Face, and reports
 * progress in equal shares of a 0.1 range. Save writes only microphones whose face is set and can
 * still be reached from the root set with setVenueRoot. It stores the face as its id and the
 * colour as a string. The map must be set before load, and the root before save.
 */
package com.evberen.d3.core.persistence.formats.yaml.savers;

import com.evberen.common.javafx.utils.ColorFxUtils;
import com.evberen.d3.model.persistance.utils.DataMap;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.project.microphones.Microphone;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicrophonesParser extends AbstractParser<Map<Long, Microphone>>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MicrophonesParser.class);
    /**
     * Maps saved entity ids to loaded venue entities; load resolves venueFace ids against it.
     */
    private Map<Long, AbstractVenueEntity> entitiesIdsMap = new HashMap<>();
    /**
     * Root of the venue tree, used by save; while it is null, every face counts as part of the
     * venue.
     */
    private Group venueRoot;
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
    /**
     * @param venueRoot
     *            new {@link #venueRoot} value
     */
    public void setVenueRoot(final Group venueRoot)
    {
        this.venueRoot = venueRoot;
    }
    // walks up the parent chain to check that the face still belongs to the venue
    private boolean isInVenue(final Face face)
    {
        if (venueRoot == null)
        {
            return true;
        }
        AbstractVenueEntity entity = face;
        // Example: a chain from a face to its group to venueRoot returns true at the third step,
        // while a chain that ends in null without meeting the root returns false. Faces are
        // compared to the root by identity, not by equals.
        while (entity != null)
        {
            if (entity == venueRoot)
            {
                return true;
            }
            else
            {
                entity = entity.getParent();
            }
        }
        return false;
    }
    private Face loadVenueFace(final DataMap microphoneDataMap)
    {
        final Long venueFaceId = microphoneDataMap.loadProperty("venueFace");
        final AbstractVenueEntity faceEntity = entitiesIdsMap.get(venueFaceId);
        // A missing id and an entity of another type both give null, which makes loadMicrophone
        // drop the microphone.
        if (faceEntity instanceof Face venueFace)
        {
            return venueFace;
        }
        else
        {
            return null;
        }
    }
    private Microphone loadMicrophone(final DataMap microphoneDataMap)
    {
        final Long id = microphoneDataMap.loadProperty("id");
        final String name = microphoneDataMap.loadProperty("name");
        final Face venueFace = loadVenueFace(microphoneDataMap);
        if (venueFace == null)
        {
            LOGGER.warn("Venue face is not in the project; dropping microphone with id {}", id);
            return null;
        }
        else
        {
            final Boolean on = microphoneDataMap.loadProperty("on");
            final Boolean relativeMode = microphoneDataMap.loadProperty("relativeMode");
            final Double x = microphoneDataMap.loadProperty("x");
            final Double y = microphoneDataMap.loadProperty("y");
            final Double z = microphoneDataMap.loadProperty("z");
            final String colourString = microphoneDataMap.loadProperty("colour");
            // JavaFX Color.valueOf parses the colour string written by save and throws on text it
            // cannot parse, and load turns that into a PersistenceException.
            final Color colour = Color.valueOf(colourString);
            final Double strokewidth = microphoneDataMap.loadProperty("strokewidth");
            final Microphone microphone = new Microphone(id, name, venueFace, on, relativeMode, x, y, z, colour, strokewidth);
            LOGGER.debug(String.format("Loaded from project file: %s", microphone));
            return microphone;
        }
    }
    @Override
    public String load(final Map<Long, Microphone> dataTarget, final DataMap data)
            throws PersistenceException
    {
        // A null data map is treated as having no microphones section, so nothing is loaded and no
        // progress is reported.
        if (data == null)
        {
            return null;
        }
        else
        {
            try
            {
                final List<DataMap> microphones = (List<DataMap>) data.loadProperty("microphones");
                final double progressRange = 0.1;
                // An empty list gets the whole 0.1 at once, because the loop below adds nothing.
                if (microphones.isEmpty())
                {
                    getContext().incrementProgress(progressRange);
                }
                // Example: 4 microphones give 0.025 each, which sums to 0.1. The share is added
                // for dropped microphones too, so the total always reaches 0.1.
                final double stepPerMic = progressRange / microphones.size();
                for (final DataMap microphoneDataMap : microphones)
                {
                    final Microphone microphone = loadMicrophone(microphoneDataMap);
                    if (microphone != null)
                    {
                        // Entries are keyed by microphone id, so a repeated id replaces the
                        // earlier entry.
                        dataTarget.put(microphone.getId(), microphone);
                    }
                    getContext().incrementProgress(stepPerMic);
                }
            }
            catch (final Exception e)
            {
                throw new PersistenceException("Microphones loading failed!!!", e, "corrupted.microphone.data");
            }
            return null;
        }
    }
    @Override
    public DataMap save(final Map<Long, Microphone> dataSource)
            throws PersistenceException
    {
        final DataMap result = new DataMap();
        try
        {
            final List<DataMap> microphoneData = new ArrayList<>();
            for (final Microphone microphone : dataSource.values())
            {
                // A microphone with no venue face passes this test but is skipped by the check
                // below without a warning. A microphone whose face has left the venue tree is
                // logged and skipped.
                if (microphone.getVenueFace() == null || isInVenue(microphone.getVenueFace()))
                {
                    if (microphone.getVenueFace() != null)
                    {
                        // parseObjectData supplies the generic fields. venueFace and colour are
                        // then written explicitly as the face id and the ColorFxUtils.toRGB
                        // string, the forms that load reads back.
                        final DataMap microphoneDataMap = parseObjectData(microphone);
                        microphoneDataMap.saveProperty("venueFace", microphone.getVenueFace().getId());
                        microphoneDataMap.saveProperty("colour", ColorFxUtils.toRGB(microphone.getColour()));
                        LOGGER.trace(String.format("Saved to project file: %s", microphone));
                        microphoneData.add(microphoneDataMap);
                    }
                }
                else
                {
                    LOGGER.warn("Not saving microphone {}: its venue face {} is no longer in the venue", microphone.getName(), microphone.getVenueFace().getId());
                }
            }
            result.saveProperty("microphones", microphoneData);
        }
        catch (final Exception e)
        {
            throw new PersistenceException("Microphones saving failed!!!", e, "corrupted.microphone.data");
        }
        return result;
    }
}
