/*
 * Groups individual speaker elements, each of which must be a D3SpeakerElement so it can be mapped
 * back to its AbstractSpeaker. Changing the group's gain or delay first stores the new value. It
 * then recomputes, through the base class, each member speaker's total over all groups that
 * contain it.
 */
package com.evberen.d3.model.project.group;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.ElementalGroup;
import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class D3ElementalGroup extends D3BaseGroup
        implements ElementalGroup
{
    private ObservableList<SpeakerElement> speakerElements = FXCollections.observableArrayList();

    public D3ElementalGroup(final String name, final Injector injector)
    {
        super(name, injector);
    }

    public D3ElementalGroup(final String name, final long id, final Injector injector)
    {
        super(name, id, injector);
    }

    @Override
    public boolean isEmpty()
    {
        return speakerElements.isEmpty();
    }

    @Override
    public ObservableList<SpeakerElement> getSpeakerElements()
    {
        return speakerElements;
    }

    /**
     * Any element that is not a D3SpeakerElement raises IllegalStateException, so
     * getAbstractSpeakers and the gain and delay updates fail on such members.
     */
    public AbstractSpeaker getAbstractSpeaker(final SpeakerElement element)
    {
        if ((Object) element instanceof D3SpeakerElement se)
            return se.getAbstractSpeaker();
        else
            throw new IllegalStateException();
    }

    public List<AbstractSpeaker> getAbstractSpeakers()
    {
        return speakerElements.stream().map(this::getAbstractSpeaker).toList();
    }

    @Override
    public double getMeterLevel()
    {
        // The loudest element wins. An empty group reports negative infinity, and a member that is
        // not a D3SpeakerElement throws ClassCastException.
        return getSpeakerElements().stream().map(s -> (D3SpeakerElement) s).mapToDouble(v -> v.getMeterLevel())
                .max().orElse(Double.NEGATIVE_INFINITY);
    }

    @Override
    public void setGain(final double gain)
    {
        super.setGain(gain); // this sets this group's gain

        // Must follow super.setGain, because the recomputation reads each listed group's current
        // gain, this one included.
        getAbstractSpeakers().forEach(speaker -> super.updateSpeakerGroupGain(speaker));
    }

    @Override
    public void setDelay(final double delay)
    {
        super.setDelay(delay); // this sets this group's delay

        getAbstractSpeakers().forEach(speaker -> super.updateSpeakerGroupDelay(speaker));
    }
}
