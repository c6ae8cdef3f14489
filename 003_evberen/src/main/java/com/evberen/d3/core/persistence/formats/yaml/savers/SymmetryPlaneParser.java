/*
 * Saves and restores a sound system's symmetry planes and the symmetry groups that tie speakers to
 * a plane. Planes are written and read before groups, because each group refers to its plane by id
 * and load resolves that id through a map built while reading the planes. Speakers are also
 * referred to by id and resolved through the map set with setSpeakersIdMap, which must be filled
 * before load; with the default empty map, no group gets speakers and none is kept. Changes to
 * live model objects go through the context's FX-thread call.
 */
package com.evberen.d3.core.persistence.formats.yaml.savers;

import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.persistance.utils.DataMap;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SymmetryPlaneParser extends AbstractParser<SoundSystem>
{
    @Inject
    private SymmetryService symmetryService;
    /**
     * Maps saved speaker ids to loaded speaker setups; load only reads it.
     */
    private Map<Long, SpeakerSetup> speakerIdMap = new HashMap<>();
    public void setSpeakersIdMap(final Map<Long, SpeakerSetup> speakerIdMap)
    {
        this.speakerIdMap = speakerIdMap;
    }
    @Override
    public String load(final SoundSystem dataTarget, final DataMap data)
            throws PersistenceException
    {
        if (data == null)
        {
            return null;
        }
        else
        {
            try
            {
                final Map<Long, SymmetryPlane> planesIdMap = new HashMap<>();
                final List<DataMap> planes = (List<DataMap>) data.loadProperty("symmetry-planes");
                for (final DataMap planeDataMap : planes)
                {
                    // Each new plane comes from the symmetry service, created on the FX thread,
                    // and then receives its saved fields.
                    final SymmetryPlane plane = getContext().callSyncOnFxThread(symmetryService::createNewSymmetryPlane);
                    restoreObjectData(plane, planeDataMap);
                    final Long id = planeDataMap.loadMetadataProperty("id");
                    // A plane saved without an id is still created, but no group can refer to it.
                    if (id != null)
                    {
                        planesIdMap.put(id, plane);
                    }
                }
                final List<DataMap> groupsDataMap = (List<DataMap>) data.loadProperty("symmetry-groups");
                for (final DataMap groupDataMap : groupsDataMap)
                {
                    final Long planeId = groupDataMap.loadProperty("symmetry-plane-id");
                    final SymmetryPlane plane = planesIdMap.get(planeId);
                    // The plane is looked up by its saved id, and a group is built for every entry
                    // before its speakers are resolved.
                    final SymmetryGroup group = new SymmetryGroup(plane);
                    restoreObjectData(group, groupDataMap);
                    final List<Long> speakerIds = (List<Long>) groupDataMap.loadProperty("speaker-ids");
                    for (final Long speakerId : speakerIds)
                    {
                        final SpeakerSetup setup = speakerIdMap.get(speakerId);
                        // Speaker ids not found in the map are skipped without a message.
                        if (setup != null)
                        {
                            getContext().callSyncOnFxThread(() ->
                            {
                                group.getRelatedSpeakerList().add(setup);
                            });
                        }
                    }
                    // A group is kept only if at least two of its speakers were resolved. Example:
                    // speaker ids 5 and 9 with only 5 in the map leave one speaker, so the group
                    // is dropped.
                    if (group.getRelatedSpeakerList().size() > 1)
                    {
                        getContext().callSyncOnFxThread(() ->
                        {
                            dataTarget.getSymmetryList().add(group);
                        });
                    }
                }
            }
            catch (final Exception e)
            {
                throw new PersistenceException("Symmetry planes loading failed!!!", e, "corrupted.venue.data");
            }
            return null;
        }
    }
    @Override
    public DataMap save(final SoundSystem dataSource)
            throws PersistenceException
    {
        final DataMap result = new DataMap();
        try
        {
            final List<DataMap> planeDataMaps = new ArrayList<>();
            for (final SymmetryPlane plane : dataSource.getSymmetryPlanes())
            {
                final DataMap planeDataMap = parseObjectData(plane);
                // The plane id is stored as metadata and read back with loadMetadataProperty,
                // whereas group entries store it as a plain property.
                planeDataMap.saveMetadataProperty("id", plane.getId());
                planeDataMaps.add(planeDataMap);
            }
            result.saveProperty("symmetry-planes", planeDataMaps);
            final List<DataMap> groupDataMaps = new ArrayList<>();
            for (final SymmetryGroup group : dataSource.getSymmetryList())
            {
                final DataMap groupDataMap = parseObjectData(group);
                // Groups store their plane and speakers as ids only, which matches the lookups
                // that load performs.
                groupDataMap.saveProperty("symmetry-plane-id", group.getSymmetryPlane().getId());
                final List<Long> speakerIds = new ArrayList<>();
                for (final SpeakerSetup setup : group.getRelatedSpeakerList())
                {
                    speakerIds.add(setup.getId());
                }
                groupDataMap.saveProperty("speaker-ids", speakerIds);
                groupDataMaps.add(groupDataMap);
            }
            result.saveProperty("symmetry-groups", groupDataMaps);
        }
        catch (final Exception e)
        {
            throw new PersistenceException("Symmetry planes saving failed!!!", e, "corrupted.loudspeaker.data");
        }
        return result;
    }
}
