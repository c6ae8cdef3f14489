/*
 * Groups elemental groups and reaches speakers through them. Mute, gain and delay changes are
 * stored on this group, then applied to the union of speakers from every member that is a
 * D3ElementalGroup. Gain and delay are recomputed per speaker as the sum over all groups
 * containing it.
 */
package com.evberen.d3.model.project.group;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.ElementalGroup;
import com.evberen.common.core.components.group.model.OutputGroup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class D3OutputGroup extends D3BaseGroup implements OutputGroup
{
    private ObservableList<ElementalGroup> elementalGroups = FXCollections.observableArrayList();

    public D3OutputGroup(final String name, final Injector injector)
    {
        super(name, injector);
    }

    public D3OutputGroup(final String name, final long id, final Injector injector)
    {
        super(name, id, injector);
    }

    @Override
    public boolean isEmpty()
    {
        return elementalGroups.isEmpty();
    }

    @Override
    public ObservableList<ElementalGroup> getElementalGroups()
    {
        return elementalGroups;
    }

    /**
     * A speaker in two member groups is collected once through the HashSet, so the result has no
     * duplicates and no defined order. Members of other types are skipped.
     */
    public List<AbstractSpeaker> getAbstractSpeakers()
    {
        var set = new HashSet<AbstractSpeaker>();
        for (var group : elementalGroups)
        {
            if ((Object) group instanceof D3ElementalGroup elementalGroup)
                set.addAll(elementalGroup.getAbstractSpeakers());
        }
        return new ArrayList<>(set);
    }

    @Override
    public void setMuted(final boolean mute)
    {
        super.setMuted(mute);
        getAbstractSpeakers().forEach(s -> s.setMuted(mute));
    }

    @Override
    public double getMeterLevel()
    {
        // The loudest elemental group wins, and an empty group reports negative infinity. A member
        // that is not a D3ElementalGroup throws ClassCastException here, whereas
        // getAbstractSpeakers skips it.
        return getElementalGroups().stream().map(s -> (D3ElementalGroup) s)
                .mapToDouble(v -> v.getMeterLevel()).max().orElse(Double.NEGATIVE_INFINITY);
    }

    @Override
    public void setGain(final double gain)
    {
        super.setGain(gain); // this sets this group's gain

        getAbstractSpeakers().forEach(speaker -> super.updateSpeakerGroupGain(speaker));
    }

    @Override
    public void setDelay(final double delay)
    {
        super.setDelay(delay); // this sets this group's delay

        getAbstractSpeakers().forEach(speaker -> super.updateSpeakerGroupDelay(speaker));
    }

}
