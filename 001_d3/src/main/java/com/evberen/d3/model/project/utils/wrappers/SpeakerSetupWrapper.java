package com.evberen.d3.model.project.utils.wrappers;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Doubles;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.common.utils.Pair;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.Source;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractAudioDevice;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractCompositeDevice;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractCompositePart;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Utility class to enhance an existing SpeakerSetup instance
 *
 * Some additional complex get methods can be found here.
 */
public final class SpeakerSetupWrapper {
    private SpeakerSetup setup;

    /**
     * Constructor
     *
     * @param setup The speaker setup to wrap (must not be null)
     */
    public SpeakerSetupWrapper(SpeakerSetup setup) {
        Preconditions.checkNotNull(setup);
        this.setup = setup;
    }

    /**
     * Retrieves the external frame of the associated SpeakerSetup
     *
     * @return The Frame object if one could be found, null otherwise
     */
    public Frame getExternalFrame() {
        // The first external mechanical part in connection-list order wins; later external parts
        // are never returned.
        List<AbstractEntity> connectionList = setup.getConnectionList();

        for (AbstractEntity abstractEntity : connectionList) {
            // Frame is assumed to be implemented by AbstractMechanicalPart, since a mechanical
            // part is returned where a Frame is expected.
            if (abstractEntity instanceof AbstractMechanicalPart) {
                AbstractMechanicalPart mechanicalPart = (AbstractMechanicalPart) abstractEntity;
                if (mechanicalPart.isExternal()) {
                    return mechanicalPart;
                }
            }
        }

        return null;
    }

    /**
     * Retrieves all single frames of the external frame (required to deal with multiframes).
     *
     * @return A List of SingleFrame class objects or an empty List
     */
    public List<SingleFrame> getExternalSingleFrames() {
        Frame externalFrame = this.getExternalFrame();
        List<SingleFrame> result = new ArrayList<>();

        if (externalFrame != null) {
            // A multiframe contributes its sub-parts in their own order; any other external frame
            // is cast to SingleFrame, so a frame of a third kind would throw ClassCastException
            // here.
            if (externalFrame instanceof MultiFrame) {
                MultiFrame multiFrame = (MultiFrame) externalFrame;
                result.addAll(multiFrame.getSubParts());
            } else {
                result.add((SingleFrame) externalFrame);
            }
        }

        return result;
    }

    /**
     * Retrieves the lowest frame found in the connection list
     *
     * @return The frame object found or null if none could be retrieved
     */
    public Frame getBottomFrame() {
        List<AbstractEntity> connectionList = setup.getConnectionList();
        // Only the very last entry is considered: if it is not a Frame the result is null, even
        // when frames appear earlier in the list.
        AbstractEntity last = CollectionUtils.getLastItem(connectionList);

        if (last instanceof Frame) {
            return (Frame) last;
        }

        return null;
    }

    /**
     * Calculates the total number of speakers (flat, i.e. all boxes in composite boxes are counted
     * separately)
     *
     * @return The total number of speakers as an integer value
     */
    public int getTotalSpeakersCount() {
        List<AbstractSpeaker> speakerFlatList = this.getSpeakerFlatList();
        return speakerFlatList.size();
    }

    /**
     * Calculates the number of speakers in the composite of the given box type
     *
     * @param boxTypeId The ID of the speaker type to retrieve the count of
     * @return The number of speakers found or 0, if no composite of that type could be found
     */
    public int getBoxTypeCount(String boxTypeId) {
        // Only the first composite of this box type is counted, so a second composite of the same
        // type adds nothing.
        AbstractCompositeDevice<Cabinet> composite = this.findCompositeByBoxType(boxTypeId);
        if (composite == null) {
            return 0;
        }

        return composite.getSpeakers().size();
    }

    /**
     * Retrieves a List of all box types used in the speaker setup
     *
     * @return A List containing the distinct library IDs (in String notation) in the order
     * found in the connection list
     */
    public List<String> getAllBoxTypes() {
        List<String> allTypes = new ArrayList<>();
        // A library ID that occurs several times keeps the position of its first occurrence after
        // distinct().
        for (AbstractSpeaker device : this.getSpeakerFlatList()) {
            allTypes.add(device.getLibraryId());
        }

        return allTypes.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Retrieves all tilt angle/swing settings of all speakers (inc. single units and composite types)
     *
     * @return A double[] containing all tilt angles in the order in the connection list
     */
    public double[] getAllAngles() {
        List<Double> angles = new ArrayList<>();
        for (AbstractSpeaker device : this.getSpeakerFlatList()) {
            // Speakers that are not Cabinets are skipped, so the array can be shorter than
            // getTotalSpeakersCount() and indices need not match the flat speaker list.
            if (device instanceof Cabinet) {
                Cabinet cabinet = (Cabinet) device;
                angles.add(cabinet.getTiltAngle());
            }
        }

        return Doubles.toArray(angles);
    }

    /**
     * Checks whether there're any speakers in the setup
     * @return True only if at least one speaker has been found, false otherwise
     */
    public boolean containsSpeakers() {
        List<AbstractSpeaker> speakerFlatList = this.getSpeakerFlatList();
        return !speakerFlatList.isEmpty();
    }

    /**
     * Checks whether a particular cabinet is part of this
     * setup
     *
     * @param cabinet The cabinet to check
     * @return true only if the cabinet is part of the connections,false otherwise
     */
    public boolean containsCabinet(Cabinet cabinet) {
        List<AbstractSpeaker> speakerFlatList = this.getSpeakerFlatList();

        for (AbstractSpeaker speaker : speakerFlatList) {
            // Comparison uses equals(), so an equal but distinct cabinet instance also counts as
            // contained.
            if (speaker.equals(cabinet)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Retrieves a List with all speaker objects extracted from all composite devices present
     *
     * @return A List of AbstractSpeaker objects or empty list
     */
    public List<AbstractSpeaker> getSpeakerFlatList() {
        List<AbstractSpeaker> result = new ArrayList<>();
        // Composites are expanded in place, so speaker order follows the connection list: a single
        // box, then all boxes of a following composite, and so on. Composites are tested first so
        // a composite that is also a speaker is expanded rather than added whole.
        for (AbstractAudioDevice device : this.getDevices()) {
            if (device instanceof AbstractCompositeDevice) {
                AbstractCompositeDevice composite = (AbstractCompositeDevice) device;
                result.addAll(composite.getSpeakers());
            } else if (device instanceof AbstractSpeaker) {
                AbstractSpeaker speaker = (AbstractSpeaker) device;
                result.add(speaker);
            }
        }

        return result;
    }

    /**
     * Retrieves the first speaker found in the setup
     *
     * @return The AbstractSpeaker instance found. Null if List of speakers is empty.
     */
    public AbstractSpeaker getFirstSpeaker() {
        List<AbstractSpeaker> speakers = this.getSpeakerFlatList();
        return (speakers.size() > 0) ? speakers.get(0) : null;
    }

    /**
     * Retrieves the last speaker found in the setup
     *
     * @return The AbstractSpeaker instance found. Null if List of speakers is empty.
     */
    public AbstractSpeaker getLastSpeaker() {
        List<AbstractSpeaker> speakers = this.getSpeakerFlatList();
        return (speakers.size() > 0) ? speakers.get(speakers.size() - 1) : null;
    }

    /**
     * Gets the complete List of connectibles in the connection list.
     * Composite devices and composite mechanical parts are expanded
     * into their connectable children.
     *
     * @return A list of all found connectibles interfaces in the order found.
     * It will return an empty list if no speakers/boxes were found.
     */
    public List<Connectable> getConnectibles() {
        List<Connectable> result = new ArrayList<>();

        for (AbstractEntity entity : setup.getConnectionList()) {
            // The Connectable check comes first: an entity that is itself Connectable is added as
            // is and its children are not expanded. Children that are not Connectable are dropped
            // silently.
            if (entity instanceof Connectable) {
                result.add((Connectable) entity);
            } else if (entity instanceof AbstractCompositeDevice) {
                AbstractCompositeDevice compositeDevice = (AbstractCompositeDevice) entity;

                for (Object speaker : compositeDevice.getSpeakers()) {
                    if (speaker instanceof Connectable) {
                        result.add((Connectable) speaker);
                    }
                }
            } else if (entity instanceof AbstractCompositePart) {
                AbstractCompositePart compositePart = (AbstractCompositePart) entity;

                for (Object subPart : compositePart.getSubParts()) {
                    if (subPart instanceof Connectable) {
                        result.add((Connectable) subPart);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Retrieves a List containing all AbstractAudioDevice objects from the connecion list
     *
     * @return An unmodifiable List of all AbstractAudioDevice objects found in the setup
     */
    public List<AbstractAudioDevice> getDevices() {
        List<AbstractAudioDevice> result = new ArrayList<>();
        for (AbstractEntity entity : setup.getConnectionList()) {
            if (entity instanceof AbstractAudioDevice) {
                result.add((AbstractAudioDevice) entity);
            }
        }

        // The wrapper is read-only; callers must change the setup itself, and the list is a
        // snapshot that does not follow later changes to the setup.
        return Collections.unmodifiableList(result);
    }

    /**
     * Retrieves a List containing all AbstractMechanicalPart objects from the connecion list
     *
     * @return An unmodifiable List of all AbstractMechanicalPart objects found in the setup
     */
    public List<AbstractMechanicalPart> getMechanicalParts() {
        List<AbstractMechanicalPart> result = new ArrayList<>();
        for (AbstractEntity entity : setup.getConnectionList()) {
            if (entity instanceof AbstractMechanicalPart) {
                result.add((AbstractMechanicalPart) entity);
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Removes all speakers, composite devices (after emptying them)
     * and mechanical parts from the setup.
     */
    public void clearChildren() {
        List<AbstractEntity> connectionList = this.setup.getConnectionList();
        // Entities are removed from the setup while its own connection list is being iterated;
        // whether that is tolerated depends on what getConnectionList() returns. Entities matching
        // none of the three types stay in the setup.
        for (AbstractEntity entity : connectionList) {
            if (entity instanceof AbstractSpeaker) {
                AbstractAudioDevice device = (AbstractAudioDevice) entity;
                this.setup.remove(device);
            } else if (entity instanceof AbstractCompositeDevice) {
                AbstractCompositeDevice compositeDevice = (AbstractCompositeDevice) entity;
                // A composite is emptied before it is detached, so its boxes do not stay attached
                // to it after it leaves the setup.
                compositeDevice.removeAll();
                this.setup.remove(compositeDevice);
            } else if (entity instanceof AbstractMechanicalPart) {
                AbstractMechanicalPart part = (AbstractMechanicalPart) entity;
                this.setup.remove(part);
            }
        }
    }

    /**
     * Retrieves a composite object specified by a SpeakerType (ID)
     *
     * @param boxTypeId The SpeakerType (i.e. a unique ID) of the
     *                  desired composite object
     * @return The first composite instance found with that box type,
     * or null if no object could be found.
     */
    public <T extends AbstractCompositeDevice<Cabinet>> T findCompositeByBoxType(String boxTypeId) {
        for (AbstractAudioDevice device : this.getDevices()) {
            // The generic type cannot be checked at runtime; the composite is assumed to hold
            // Cabinets, and the cast to T is unchecked, so a wrong T fails only where the caller
            // uses it.
            if (AbstractCompositeDevice.class.isAssignableFrom(device.getClass())) {
                @SuppressWarnings("unchecked") AbstractCompositeDevice<Cabinet> composite = (AbstractCompositeDevice<Cabinet>) device;
                // boxTypeId must not be null, as equals() is called on it; a composite with a null
                // box type simply never matches.
                if (boxTypeId.equals(composite.getBoxTypeId())) {
                    return (T) composite;
                }
            }
        }

        return null;
    }

    /**
     * Retrieves a composite object specified by a SingleCabinet type,
     * i.e. a Cabinet instance that is part of this device.
     *
     * @param child The cabinet object to find (by equality)
     * @return The first composite instance containing the cabinet,
     * or null if no object could be found.
     */
    public <T extends AbstractCompositeDevice<Cabinet>> T findCompositeByChild(Cabinet child) {
        for (AbstractAudioDevice device : this.getDevices()) {
            if (AbstractCompositeDevice.class.isAssignableFrom(device.getClass())) {
                @SuppressWarnings("unchecked") AbstractCompositeDevice<Cabinet> composite = (AbstractCompositeDevice<Cabinet>) device;
                for (Cabinet cabinet : composite.getSpeakers()) {
                    if (cabinet.equals(child)) {
                        return (T) composite;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Retrieves the previous connectible relative to the connectible supplied as the reference
     * in the Connection List of this Speaker setup instance.
     * (Composite devices are expanded, so the preceding box inside a composite can also be found.)
     *
     * @param connectible The previously known connectible instance
     * @return The connectible that is located before the one supplied as the argument
     */
    public Connectable findPreviousConnectible(Connectable connectible) {
        List<Connectable> connectibles = this.getConnectibles();
        // getConnectibleIndex builds the connectible list again; both lists come from the same
        // setup, so the index is valid only if the setup does not change in between.
        int index = getConnectibleIndex(connectible);

        // Covers both the first element (index 0, no predecessor) and an unknown connectible (-1).
        if (index <= 0) {
            return null;
        }

        int previousIndex = index - 1;
        return connectibles.get(previousIndex);
    }

    /**
     * Retrieves the next connectible relative to the connectible supplied as the reference
     * in the Connection List of this Speaker setup instance.
     * (Composite devices are expanded, so the next box inside a composite can also be found.)
     *
     * @param connectible The previously known connectible instance
     * @return The connectible that is located after the one supplied as the argument
     */
    public Connectable findNextConnectible(Connectable connectible) {
        List<Connectable> connectibles = this.getConnectibles();
        int index = getConnectibleIndex(connectible);
        int lastIndex = connectibles.size() - 1;

        // An unknown connectible gives -1, which is below lastIndex, so the first connectible is
        // returned. With an empty list lastIndex is -1 and the result is null.
        if (index >= lastIndex) {
            return null;
        }

        int nextIndex = index + 1;
        return connectibles.get(nextIndex);
    }

    /**
     * Works out the index of a given connectible in the connectible list.
     *
     * @param connectable The connectible to retrieve the index from.
     *                    Will compare by equals() with all speakers/boxes.
     * @return The index found (first occurrence) in the List or
     * -1 if no connectible could be located.
     */
    public int getConnectibleIndex(Connectable connectable) {
        List<Connectable> connectibles = this.getConnectibles();

        for (int i = 0; i < connectibles.size(); i++) {
            Connectable entity = connectibles.get(i);
            // Elements of the list are compared with equals() against the argument; a null
            // argument finds nothing and gives -1.
            if (entity.equals(connectable)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Retrieves a connectible from the connection list by providing an
     * index (first position == 0).
     *
     * @param index The position of the connectible
     * @return A connectible (e.g. Speaker, Cabinet) located at the position provided.
     */
    public Connectable getConnectible(int index) {
        List<Connectable> connectibles = this.getConnectibles();
        // Out-of-range indices throw IndexOutOfBoundsException rather than returning null.
        return connectibles.get(index);
    }

    /**
     * Retrieves a List of ALL sources found in every speaker of
     * the connection List.
     * No filtering is applied in this case.
     *
     * @return A (chronologically ordered) List of all Source objects
     * found in the connection list regardless of their state.
     */
    public List<Source> getAllSources() {
        List<Source> result = new ArrayList<>();
        List<AbstractSpeaker> devices = this.getSpeakerFlatList();
        for (AbstractSpeaker speaker : devices) {
            // Sources are gathered per speaker in flat-list order, whether or not a filter set is
            // assigned.
            List<Source> sourceList = speaker.getSourceList();
            result.addAll(sourceList);
        }

        return result;
    }

    /**
     * Retrieves a List of all sources found in the connection list
     * that have NOT NULL (i.e. assigned) filterSet parameter objects
     * associated.
     *
     * @return A chronologically ordered List of the active sources of this setup
     */
    public List<Source> getAllActiveSources() {
        List<Source> result = this
                .getAllSources()
                .stream()
                .filter(new Predicate<Source>() {
                    @Override
                    public boolean test(Source src) {
                        return src.getFilterSet() != null;
                    }
                })
                .collect(Collectors.toCollection(ArrayList::new));

        return result;
    }

    /**
     * Retrieves all filter sets in the speaker setup into a flat List
     * and does the same (in the same order) for the HF Gain value as a Pair object.
     * <p>
     * (I.e. all not-null(!), i.e. only assigned filter sets, will be scanned.)
     *
     * @return A Pair<List<FilterSet>, List<Double>>
     */
    public Pair<List<FilterSet>, List<Double>> getFiltersetsAndHFGain() {
        List<FilterSet> filterSets = new ArrayList<FilterSet>();
        List<Double> hfGains = new ArrayList<Double>();

        List<AbstractSpeaker> devices = this.getSpeakerFlatList();
        for (AbstractSpeaker speaker : devices) {
            List<Source> sourceList = speaker.getSourceList();
            for (Source source : sourceList) {
                if (source.getFilterSet() != null) {
                    filterSets.add(source.getFilterSet());
                    if (speaker instanceof Cabinet) {
                        Cabinet cabinet = (Cabinet) speaker;
                        hfGains.add(cabinet.getHFGain());
                    } else {
                        // Non-cabinet speakers have no HF gain and get 0.0 so that the two lists
                        // keep the same length.
                        hfGains.add(0.0);
                    }
                }
            }
        }

        return new Pair<List<FilterSet>, List<Double>>(filterSets, hfGains);
    }
}
