/*
 * Groups whole speaker setups, each reached through a D3SingleSpeaker or D3LineArray member, and
 * keeps aggregate hidden, muted and inverted flags in step with them. A list listener subscribes
 * the group to change events of each added member's setup and unsubscribes it from removed ones,
 * then recomputes the flags. Setting mute, hidden or invert pushes the value to every setup. The
 * setups' change events come back through handleEntityChangedEvent and recompute the flags from
 * the members. dispose detaches the group from the setups of its current members.
 */
package com.evberen.d3.model.project.group;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.InputGroup;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class D3InputGroup extends D3BaseGroup
        implements InputGroup, PropertyChangedListener
{
    private ObservableList<BaseSpeaker> speakers = FXCollections.observableArrayList();

    private BooleanProperty hiddenProperty = new SimpleBooleanProperty();

    private BooleanProperty partialHiddenProperty = new SimpleBooleanProperty();

    private BooleanProperty soloProperty = new SimpleBooleanProperty();

    public D3InputGroup(final String name, final long id, final Injector injector)
    {
        super(name, id, injector);

        // Both constructors attach the listener before any speaker is added, so every member's
        // setup gets subscribed.
        addSpeakersListener();
    }

    public D3InputGroup(final String name, final Injector injector)
    {
        super(name, injector);

        addSpeakersListener();
    }

    private void addSpeakersListener()
    {
        ListChangeListener<BaseSpeaker> nodeListener = change -> {
            while (change.next())
            {
                if (change.wasAdded())
                {
                    for (var node : change.getAddedSubList())
                        getSpeakerSetup(node).addEntityChangedListener(this);
                }
                // a replacement is both an addition and a removal
                if (change.wasRemoved())
                {
                    for (var node : change.getRemoved())
                        getSpeakerSetup(node).removeEntityChangedListener(this);
                }
            }
            // Runs once after all sub-changes are processed, so the flags reflect the final list
            // contents.
            refreshHiddenAndMutedAndInverted();
        };

        speakers.addListener(nodeListener);
    }

    public void dispose()
    {
        getSpeakerSetupList().forEach(s -> s.removeEntityChangedListener(this));
    }

    @Override
    public boolean isEmpty()
    {
        return speakers.isEmpty();
    }

    @Override
    public ObservableList<BaseSpeaker> getSpeakers()
    {
        return speakers;
    }

    /**
     * Any other BaseSpeaker type raises IllegalStateException, which also aborts the list listener
     * and the set methods.
     */
    public SpeakerSetup getSpeakerSetup(final BaseSpeaker baseSpeaker)
    {
        if ((Object) baseSpeaker instanceof D3SingleSpeaker ss)
            return ss.getSpeakerSetup();
        else if ((Object) baseSpeaker instanceof D3LineArray lineArray)
            return lineArray.getSpeakerSetup();
        else
            throw new IllegalStateException();
    }

    public List<SpeakerSetup> getSpeakerSetupList()
    {
        return speakers.stream().map(this::getSpeakerSetup).toList();
    }

    @Override
    public ReadOnlyBooleanProperty hiddenProperty()
    {
        return hiddenProperty;
    }

    @Override
    public ReadOnlyBooleanProperty partialHiddenProperty()
    {
        return partialHiddenProperty;
    }

    public BooleanProperty soloProperty()
    {
        return soloProperty;
    }

    @Override
    public void setMuted(final boolean mute)
    {
        super.setMuted(mute);
        // Each setup's resulting change event calls back into refreshHiddenAndMutedAndInverted,
        // which re-derives the group flag from the member counts.
        getSpeakerSetupList().forEach(s -> s.setMuted(mute));
    }

    @Override
    public void setHidden(final boolean hide)
    {
        hiddenProperty.set(hide);
        // Hiding maps to disabling each setup. The flag is set directly because hidden is held in
        // this class, not in the base.
        getSpeakerSetupList().forEach(s -> s.setDisabled(hide));
    }

    @Override
    public void setInverted(final boolean inverted)
    {
        super.setInverted(inverted);
        getSpeakerSetupList().forEach(s -> s.setInputInverted(inverted));
    }

    @Override
    public void handleEntityChangedEvent(final PropertyChangedArgs args)
    {
        // Only these three setup properties affect the aggregate flags; other changes are ignored.
        if (args.getPropertyName().equals("muted")
                || args.getPropertyName().equals("disabled")
                || args.getPropertyName().equals("inputInverted"))
            refreshHiddenAndMutedAndInverted();
    }

    /**
     * Each flag is true only when every member has it, and its partial flag is true when some but
     * not all do. With three members and one muted, muted becomes false and partial muted true. An
     * empty group gives 0 == 0, so the full flags become true while the partial ones stay false.
     */
    private void refreshHiddenAndMutedAndInverted()
    {
        var hiddenCount = getSpeakerSetupList().stream().filter(s -> s.isDisabled()).count();
        hiddenProperty.set(hiddenCount == speakers.size());
        // don't show partial on empty out groups
        partialHiddenProperty.set(hiddenCount != speakers.size() && hiddenCount > 0);

        var mutedCount = getSpeakerSetupList().stream().filter(s -> s.isMuted()).count();
        // Uses super.setMuted so the state is only recorded, not pushed back to the setups, which
        // would start another round of change events.
        super.setMuted(mutedCount == speakers.size());
        // don't show partial on empty out groups
        partialMutedProperty.set(mutedCount != speakers.size() && mutedCount > 0);

        var invertedCount = getSpeakerSetupList().stream().filter(s -> s.isInputInverted()).count();
        super.setInverted(invertedCount == speakers.size());
        // don't show partial on empty out groups
        partialInvertedProperty.set(invertedCount != speakers.size() && invertedCount > 0);
    }

    @Override
    public double getMeterLevel()
    {
        // The loudest setup wins; an empty group reports 0.
        return getSpeakerSetupList().stream().mapToDouble(v -> v.getMeterLevel()).max().orElse(0d);
    }
}
