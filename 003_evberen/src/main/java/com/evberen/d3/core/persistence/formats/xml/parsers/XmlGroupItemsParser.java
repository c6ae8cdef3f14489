/*
 * Converts the speaker and group section of a sound system between its XML DTO form and the live
 * GroupItemsModel. load resolves speaker ids through a caller-supplied map to SpeakerSetup. It
 * then builds speakers from layout entries, followed by input, elemental and output groups and
 * finally favourites, each later step looking up objects that earlier steps added to the model.
 * save walks the model's groups by concrete class and its speakers, keeps only speaker ids that
 * still match a setup of the sound system, and writes ids that load resolves back. Any exception
 * in either direction is rethrown as a PersistenceException.
 */
package com.evberen.d3.core.persistence.formats.xml.parsers;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.ElementalGroup;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.dto.ElementalGroupType;
import com.evberen.d3.model.persistence.dto.ElementalGroupsType;
import com.evberen.d3.model.persistence.dto.FavouriteGroupType;
import com.evberen.d3.model.persistence.dto.FavouriteGroupsType;
import com.evberen.d3.model.persistence.dto.GroupItemsModelType;
import com.evberen.d3.model.persistence.dto.LongListType;
import com.evberen.d3.model.persistence.dto.SpeakerInputGroupType;
import com.evberen.d3.model.persistence.dto.SpeakerInputGroupsType;
import com.evberen.d3.model.persistence.dto.SpeakerLayoutType;
import com.evberen.d3.model.persistence.dto.SpeakerLayoutsType;
import com.evberen.d3.model.persistence.dto.SpeakerOutputGroupType;
import com.evberen.d3.model.persistence.dto.SpeakerOutputGroupsType;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3LineArray;
import com.evberen.d3.model.project.group.D3OutputGroup;
import com.evberen.d3.model.project.group.D3SingleSpeaker;
import com.evberen.d3.model.project.group.D3SpeakerElement;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for GroupItemsModel DTO to/from domain model.
 * Handles speaker layouts, elemental groups, input groups, output groups, and favourite groups.
 */
public class XmlGroupItemsParser extends AbstractXmlParser implements XmlParser<SoundSystem, GroupItemsModelType> {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlGroupItemsParser.class);

    /**
     * Passed to each group constructor during load.
     */
    @Inject
    private Injector injector;

    // === Context: GroupItemsModel ===

    public void load(SoundSystem dataTarget, GroupItemsModelType groupItemsDto,
                     Map<Long, SpeakerSetup> speakerIdMap) throws PersistenceException {
        try {
            // A missing DTO leaves the model untouched; each nested section below is likewise
            // skipped when absent.
            if (groupItemsDto == null) {
                LOGGER.debug("No GroupItemsModel data to load");
                return;
            }

            // IMPORTANT: Order matters!
            // 1. First create speakers from layouts (they include all setups with position)
            if (groupItemsDto.getSpeakerLayouts() != null) {
                // Must run before the group steps: loadSpeakerLayouts adds a speaker for every
                // layout entry without checking for an existing one, so if groups had already
                // created fallback speakers through findOrCreateSpeaker, the same id would end up
                // in the model twice.
                loadSpeakerLayouts(dataTarget, groupItemsDto.getSpeakerLayouts(), speakerIdMap);
            }
            // 2. Then input groups (they reference speakers by ID)
            if (groupItemsDto.getInputGroups() != null) {
                loadInputGroups(dataTarget, groupItemsDto.getInputGroups(), speakerIdMap);
            }
            // 3. Then elemental groups (they reference speakers and create speaker elements)
            if (groupItemsDto.getElementalGroups() != null) {
                loadElementalGroups(dataTarget, groupItemsDto.getElementalGroups(), speakerIdMap);
            }
            // 4. Then output groups (they reference elemental groups)
            if (groupItemsDto.getOutputGroups() != null) {
                // findElementalGroup searches only groups already in the model, so elemental
                // groups must have been added before this call.
                loadOutputGroups(dataTarget, groupItemsDto.getOutputGroups(), speakerIdMap);
            }
            // 5. Finally favourite groups (they reference groups by ID)
            if (groupItemsDto.getFavouriteGroups() != null) {
                // findGroup sees every group added above; references to groups it cannot find are
                // dropped.
                loadFavouriteGroups(dataTarget, groupItemsDto.getFavouriteGroups());
            }

            // LineBreak position
            if (groupItemsDto.getLineBreakPos() != null) {
                // When the DTO carries no value, the model keeps whatever line break position it
                // already had.
                dataTarget.getGroupItemsModel().lineBreakPos.set(groupItemsDto.getLineBreakPos());
            }

        } catch (Exception e) {
            // Also catches failures raised inside the helpers, such as the IllegalStateException
            // for an unknown setup type or an out-of-range element index, so a single bad entry
            // fails the whole load.
            throw PersistenceException.wrap("GroupItemsModel loading failed.", e,
                "corrupted.loudspeaker.data");
        }
    }

    @Override
    public GroupItemsModelType save(SoundSystem dataSource) throws PersistenceException {
        try {
            GroupItemsModelType groupItemsDto = new GroupItemsModelType();
            GroupItemsModel groupItemsModel = dataSource.getGroupItemsModel();

            // Elemental groups
            final List<D3ElementalGroup> elementalGroups =
                groupItemsModel.getAllGroups().stream()
                    .filter(g -> g instanceof D3ElementalGroup)
                    .map(D3ElementalGroup.class::cast)
                    .toList();
            // Each group list is picked from the same getAllGroups by concrete class; a group of
            // any other class is not written.
            groupItemsDto.setElementalGroups(saveElementalGroups(dataSource, elementalGroups));

            // Input groups
            final List<D3InputGroup> inputGroups =
                groupItemsModel.getAllGroups().stream()
                    .filter(g -> g instanceof D3InputGroup)
                    .map(D3InputGroup.class::cast)
                    .toList();
            groupItemsDto.setInputGroups(saveInputGroups(dataSource, inputGroups));

            // Output groups
            final List<D3OutputGroup> outputGroups =
                groupItemsModel.getAllGroups().stream()
                    .filter(g -> g instanceof D3OutputGroup)
                    .map(D3OutputGroup.class::cast)
                    .toList();
            // Output groups are stored only as references to elemental group ids, which load
            // resolves after the elemental groups have been rebuilt.
            groupItemsDto.setOutputGroups(saveOutputGroups(outputGroups));

            // Speaker layouts
            final List<BaseSpeaker> speakers =
                groupItemsModel.getAllSpeakers().stream()
                    .filter(g -> g instanceof BaseSpeaker)
                    .map(BaseSpeaker.class::cast)
                    .toList();
            // Filtering against the current setups happens inside saveSpeakerLayouts; the ids
            // written here are the ones loadSpeakerLayouts later looks up in speakerIdMap.
            groupItemsDto.setSpeakerLayouts(saveSpeakerLayouts(dataSource, speakers));

            // Favourite groups
            groupItemsDto.setFavouriteGroups(saveFavouriteGroups(groupItemsModel.getFavouriteGroups()));

            // LineBreak position
            groupItemsDto.setLineBreakPos(groupItemsModel.lineBreakPos.get());

            return groupItemsDto;

        } catch (Exception e) {
            throw PersistenceException.wrap("GroupItemsModel saving failed.", e,
                "corrupted.loudspeaker.data");
        }
    }

    // =========================================================================
    // LOAD METHODS
    // =========================================================================

    private void loadSpeakerLayouts(SoundSystem dataTarget, SpeakerLayoutsType layoutsDto,
                                     Map<Long, SpeakerSetup> speakerIdMap) {
        // A layout whose setup is missing from speakerIdMap is logged and skipped; duplicate
        // entries for one id are not merged, and each adds its own speaker.
        if (layoutsDto.getSpeakerLayout() != null) {
            for (SpeakerLayoutType layoutDto : layoutsDto.getSpeakerLayout()) {
                long id = layoutDto.getSpeakerSetupRef();
                SpeakerSetup speakerSetup = speakerIdMap.get(id);
                if (speakerSetup != null) {
                    // createSpeaker is reached only after the null check above, because it
                    // dereferences the setup it looks up.
                    BaseSpeaker speaker = createSpeaker(id, speakerIdMap);
                    speaker.getX().set(layoutDto.getLayoutX());
                    speaker.getY().set(layoutDto.getLayoutY());
                    dataTarget.getGroupItemsModel().getAllSpeakers().add(speaker);
                } else {
                    LOGGER.error("Speaker setup of id {} does not exist.", id);
                }
            }
        }
    }

    private void loadInputGroups(SoundSystem dataTarget, SpeakerInputGroupsType groupsDto,
                                  Map<Long, SpeakerSetup> speakerIdMap) {
        if (groupsDto.getInputGroup() != null) {
            for (SpeakerInputGroupType groupDto : groupsDto.getInputGroup()) {
                D3InputGroup inputGroup = new D3InputGroup(groupDto.getName(), groupDto.getId(),
                                                           injector);
                inputGroup.getX().set(groupDto.getLayoutX());
                inputGroup.getY().set(groupDto.getLayoutY());
                // Gain and delay are copied as stored, with no range check here.
                inputGroup.setGain(groupDto.getGain());
                inputGroup.setDelay(groupDto.getDelay());

                // Add speakers
                if (groupDto.getSpeakers() != null && groupDto.getSpeakers().getValue() != null) {
                    // Each id resolves to the speaker already placed by a layout entry or, failing
                    // that, to a new one added to the model; unknown ids are logged and left out.
                    for (Long spid : groupDto.getSpeakers().getValue()) {
                        SpeakerSetup speakerSetup = speakerIdMap.get(spid);
                        if (speakerSetup != null) {
                            inputGroup.getSpeakers().add(
                                findOrCreateSpeaker(dataTarget.getGroupItemsModel(), spid, speakerIdMap));
                        } else {
                            LOGGER.error("Speaker setup of id {} does not exist.", spid);
                        }
                    }
                }
                // The group is added even if none of its speaker ids resolved.
                dataTarget.getGroupItemsModel().getAllGroups().add(inputGroup);
            }
        }
    }

    private void loadElementalGroups(SoundSystem dataTarget, ElementalGroupsType groupsDto,
                                      Map<Long, SpeakerSetup> speakerIdMap) {
        if (groupsDto.getElementalGroup() != null) {
            for (ElementalGroupType groupDto : groupsDto.getElementalGroup()) {
                D3ElementalGroup elementalGroup =
                    new D3ElementalGroup(groupDto.getName(), groupDto.getId(), injector);
                elementalGroup.getX().set(groupDto.getLayoutX());
                elementalGroup.getY().set(groupDto.getLayoutY());
                elementalGroup.setGain(groupDto.getGain());
                elementalGroup.setDelay(groupDto.getDelay());

                // Add speaker elements
                if (groupDto.getSpeakerIds() != null
                    && groupDto.getSpeakerIds().getValue() != null
                    && groupDto.getIndexes() != null
                    && groupDto.getIndexes().getValue() != null) {
                    // speakerIds and indexes are parallel lists in which entry i pairs a setup id
                    // with a position in that setup's flattened speaker list. For example,
                    // speakerIds [7, 7] with indexes [0, 2] add two elements of setup 7, for its
                    // first and third speaker. If indexes is shorter than speakerIds, indexes.get
                    // throws and the whole load fails.
                    List<Long> speakerIds = groupDto.getSpeakerIds().getValue();
                    List<Long> indexes = groupDto.getIndexes().getValue();
                    for (int i = 0; i < speakerIds.size(); i++) {
                        Long spid = speakerIds.get(i);
                        int index = indexes.get(i).intValue();
                        SpeakerSetup setup = speakerIdMap.get(spid);
                        if (setup != null) {
                            // Each element is a new D3SpeakerElement built from the setup, not one
                            // of the elements held by the speaker that createSpeaker made for that
                            // setup.
                            elementalGroup.getSpeakerElements().add(
                                findSpeakerElement(dataTarget.getGroupItemsModel(), setup, index));
                        } else {
                            LOGGER.error("Speaker setup of id {} does not exist.", spid);
                        }
                    }
                }
                dataTarget.getGroupItemsModel().getAllGroups().add(elementalGroup);
            }
        }
    }

    private void loadOutputGroups(SoundSystem dataTarget, SpeakerOutputGroupsType groupsDto,
                                   Map<Long, SpeakerSetup> speakerIdMap) {
        if (groupsDto.getOutputGroup() != null) {
            for (SpeakerOutputGroupType groupDto : groupsDto.getOutputGroup()) {
                D3OutputGroup outputGroup =
                    new D3OutputGroup(groupDto.getName(), groupDto.getId(), injector);
                outputGroup.getX().set(groupDto.getLayoutX());
                outputGroup.getY().set(groupDto.getLayoutY());
                outputGroup.setGain(groupDto.getGain());
                outputGroup.setDelay(groupDto.getDelay());

                // Add elemental groups
                if (groupDto.getElementalGroups() != null
                    && groupDto.getElementalGroups().getValue() != null) {
                    // An id that matches no elemental group, including the id of a group of
                    // another kind, is logged and skipped.
                    for (Long eid : groupDto.getElementalGroups().getValue()) {
                        D3ElementalGroup eg = findElementalGroup(dataTarget.getGroupItemsModel(), eid);
                        if (eg != null) {
                            outputGroup.getElementalGroups().add(eg);
                        } else {
                            LOGGER.error("Elemental group of id {} does not exist.", eid);
                        }
                    }
                }
                dataTarget.getGroupItemsModel().getAllGroups().add(outputGroup);
            }
        }
    }

    private void loadFavouriteGroups(SoundSystem dataTarget, FavouriteGroupsType favouritesDto) {
        if (favouritesDto.getFavouriteGroup() != null) {
            for (FavouriteGroupType favouriteDto : favouritesDto.getFavouriteGroup()) {
                long id = favouriteDto.getGroupRef();
                BaseGroup group =
                    findGroup(dataTarget.getGroupItemsModel(), id);
                // The contains check keeps a group listed once even when the DTO names it several
                // times, and ids with no group are skipped without a log entry. Entries go to
                // getLoadedFavouriteGroups, whereas save reads getFavouriteGroups.
                if (group != null
                    && !dataTarget.getGroupItemsModel().getLoadedFavouriteGroups().contains(group)) {
                    dataTarget.getGroupItemsModel().getLoadedFavouriteGroups().add(group);
                }
            }
        }
    }

    // =========================================================================
    // SAVE METHODS
    // =========================================================================

    private ElementalGroupsType saveElementalGroups(SoundSystem dataTarget,
                                                     List<D3ElementalGroup> elementalGroups) {
        ElementalGroupsType groupsDto = new ElementalGroupsType();
        for (D3ElementalGroup group : elementalGroups) {
            ElementalGroupType groupDto = new ElementalGroupType();
            groupDto.setId(group.getId());
            groupDto.setName(group.getGroupName().get());
            groupDto.setLayoutX(group.getX().get());
            groupDto.setLayoutY(group.getY().get());
            groupDto.setGain(group.getGain());
            groupDto.setDelay(group.getDelay());

            LongListType speakerIds = new LongListType();
            LongListType indexes = new LongListType();
            // An element is written only when its own id passes isValidSpeakerId and it is a
            // D3SpeakerElement. The value written is its setup's id, paired with its index. Both
            // values are appended together, so the two lists stay the same length, which
            // loadElementalGroups relies on when pairing them by position.
            for (SpeakerElement element : group.getSpeakerElements()) {
                if (isValidSpeakerId(dataTarget, element.getId())
                    && element instanceof D3SpeakerElement d3SpeakerElement) {
                    speakerIds.getValue().add(d3SpeakerElement.getSpeakerSetup().getId());
                    indexes.getValue().add(d3SpeakerElement.getIndex());
                }
            }
            groupDto.setSpeakerIds(speakerIds);
            groupDto.setIndexes(indexes);
            groupsDto.getElementalGroup().add(groupDto);
        }
        return groupsDto;
    }

    private SpeakerInputGroupsType saveInputGroups(SoundSystem dataTarget,
                                                    List<D3InputGroup> inputGroups) {
        SpeakerInputGroupsType groupsDto = new SpeakerInputGroupsType();
        for (D3InputGroup group : inputGroups) {
            SpeakerInputGroupType groupDto = new SpeakerInputGroupType();
            groupDto.setId(group.getId());
            groupDto.setName(group.getGroupName().get());
            groupDto.setLayoutX(group.getX().get());
            groupDto.setLayoutY(group.getY().get());
            groupDto.setGain(group.getGain());
            groupDto.setDelay(group.getDelay());

            LongListType speakerIds = new LongListType();
            // Speakers whose id no longer matches a setup, or a speaker inside one, are dropped
            // from the saved group.
            for (BaseSpeaker speaker : group.getSpeakers()) {
                if (isValidSpeakerId(dataTarget, speaker.getId())) {
                    speakerIds.getValue().add(speaker.getId());
                }
            }
            groupDto.setSpeakers(speakerIds);
            groupsDto.getInputGroup().add(groupDto);
        }
        return groupsDto;
    }

    private SpeakerOutputGroupsType saveOutputGroups(List<D3OutputGroup> outputGroups) {
        SpeakerOutputGroupsType groupsDto = new SpeakerOutputGroupsType();
        for (D3OutputGroup group : outputGroups) {
            SpeakerOutputGroupType groupDto = new SpeakerOutputGroupType();
            groupDto.setId(group.getId());
            groupDto.setName(group.getGroupName().get());
            groupDto.setLayoutX(group.getX().get());
            groupDto.setLayoutY(group.getY().get());
            groupDto.setGain(group.getGain());
            groupDto.setDelay(group.getDelay());

            LongListType elementalGroupIds = new LongListType();
            // Only D3ElementalGroup members are written, and their ids are not checked here; load
            // logs and skips any id it cannot find.
            for (ElementalGroup elementalGroup : group.getElementalGroups()) {
                if (elementalGroup instanceof D3ElementalGroup d3ElementalGroup) {
                    elementalGroupIds.getValue().add(d3ElementalGroup.getId());
                }
            }
            groupDto.setElementalGroups(elementalGroupIds);
            groupsDto.getOutputGroup().add(groupDto);
        }
        return groupsDto;
    }

    private SpeakerLayoutsType saveSpeakerLayouts(SoundSystem dataTarget, List<BaseSpeaker> speakers) {
        SpeakerLayoutsType layoutsDto = new SpeakerLayoutsType();
        for (BaseSpeaker speaker : speakers) {
            // A speaker whose id matches no current setup or nested speaker gets no layout entry.
            if (isValidSpeakerId(dataTarget, speaker.getId())) {
                SpeakerLayoutType layoutDto = new SpeakerLayoutType();
                layoutDto.setSpeakerSetupRef(speaker.getId());
                layoutDto.setLayoutX(speaker.getX().get());
                layoutDto.setLayoutY(speaker.getY().get());
                layoutsDto.getSpeakerLayout().add(layoutDto);
            }
        }
        return layoutsDto;
    }

    private FavouriteGroupsType saveFavouriteGroups(List<BaseGroup> favourites) {
        FavouriteGroupsType favouritesDto = new FavouriteGroupsType();
        // Every favourite is written by id with no type or existence check; on load, findGroup
        // resolves it against all groups.
        for (BaseGroup group : favourites) {
            FavouriteGroupType favouriteDto = new FavouriteGroupType();
            favouriteDto.setGroupRef(group.getId());
            favouritesDto.getFavouriteGroup().add(favouriteDto);
        }
        return favouritesDto;
    }

    // =========================================================================
    // PRIVATE HELPERS
    // =========================================================================

    private boolean isValidSpeakerId(SoundSystem dataTarget, long id) {
        // Accepts an id equal to a setup's own id or to the id of any speaker in that setup's
        // flattened list. The scan is linear and builds a new wrapper per setup, so one call costs
        // time in proportion to all speakers of the sound system, and save makes one call per
        // speaker and per group member.
        for (SpeakerSetup ss : dataTarget.getSpeakerSetups()) {
            if (ss.getId() == id) {
                return true;
            }
            SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(ss);
            for (AbstractSpeaker as : wrapper.getSpeakerFlatList()) {
                if (as.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private BaseSpeaker createSpeaker(long id, Map<Long, SpeakerSetup> speakerIdMap) {
        SpeakerSetup setup = speakerIdMap.get(id);
        // Precondition: speakerIdMap holds a setup for id, otherwise setup.getType() throws. A
        // LOUDSPEAKER becomes a single speaker. ARRAY, CLUSTER and SUB_ARRAY become a line array
        // with one element per flattened speaker, numbered from 0 in flat-list order, so an array
        // of three speakers gives elements 0, 1 and 2.
        BaseSpeaker speaker = switch (setup.getType()) {
            case LOUDSPEAKER -> new D3SingleSpeaker(setup);
            case ARRAY, CLUSTER, SUB_ARRAY -> {
                List<SpeakerElement> acc = new ArrayList<>();
                int index = 0;
                for (AbstractSpeaker as : new SpeakerSetupWrapper(setup).getSpeakerFlatList()) {
                    acc.add(new D3SpeakerElement(setup, as, index));
                    index++;
                }
                yield new D3LineArray(setup, acc);
            }
            // Any other type throws, and load rethrows it as a PersistenceException.
            default -> throw new IllegalStateException("Unknown type: " + setup.getType());
        };
        return speaker;
    }

    private BaseSpeaker findOrCreateSpeaker(GroupItemsModel model, long id,
                                             Map<Long, SpeakerSetup> speakerIdMap) {
        // Linear search in which the first speaker with the id wins.
        for (BaseSpeaker bs : model.getAllSpeakers()) {
            if (bs.getId() == id) {
                return bs;
            }
        }
        // SpeakerSetup exists but has no SpeakerLayoutType (orphaned group reference).
        // Create a new speaker and add it so groups can reference it.
        LOGGER.warn("Speaker setup {} is in a group but has no layout entry; placing it at the default position", id);
        // The speaker gets no layout coordinates. Because it joins the model, later references to
        // the same id find this instance instead of creating another.
        BaseSpeaker speaker = createSpeaker(id, speakerIdMap);
        model.getAllSpeakers().add(speaker);
        return speaker;
    }

    private D3SpeakerElement findSpeakerElement(GroupItemsModel model, SpeakerSetup ss, int index) {
        // index must lie within the setup's flattened speaker list, otherwise List.get throws and
        // the load fails; a new element is built on every call.
        return new D3SpeakerElement(ss,
            new SpeakerSetupWrapper(ss).getSpeakerFlatList().get(index), index);
    }

    private D3ElementalGroup findElementalGroup(GroupItemsModel model, long id) {
        for (BaseGroup bs : model.getAllGroups()) {
            // Matches on both id and class, so a group of another kind that shares the id is
            // passed over.
            if (bs.getId() == id && bs instanceof D3ElementalGroup) {
                return (D3ElementalGroup) bs;
            }
        }
        return null;
    }

    private BaseGroup findGroup(GroupItemsModel model, long id) {
        // Returns the first group with the id regardless of class. Input groups are added before
        // elemental and output groups, so an input group wins if ids collide.
        for (BaseGroup bs : model.getAllGroups()) {
            if (bs.getId() == id) {
                return bs;
            }
        }
        return null;
    }
}
