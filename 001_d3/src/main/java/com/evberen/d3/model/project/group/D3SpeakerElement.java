/*
 * Represents one cabinet of a speaker setup as a group element, keeping the setup, the
 * AbstractSpeaker it stands for and an index. Its id and name come from the AbstractSpeaker.
 * getMeterLevel reads the setup's headroom array and reports a level from this cabinet's share of
 * the channels.
 */
package com.evberen.d3.model.project.group;

import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class D3SpeakerElement extends AbstractEntity
        implements SpeakerElement
{
    /**
     * Returned by getMeterLevel when no headroom data can be matched to this cabinet.
     */
    public static final double METER_LEVEL_NO_DATA = -30d;

    private AbstractSpeaker abstractSpeaker;

    private StringProperty speakerName = new SimpleStringProperty();

    private SpeakerSetup speakerSetup;

    private long index;

    /**
     * Position defaults to 0 here, not -1 as in the other group model classes.
     */
    private DoubleProperty x = new SimpleDoubleProperty();

    private DoubleProperty y = new SimpleDoubleProperty();

    public D3SpeakerElement(final SpeakerSetup speakerSetup,
            final AbstractSpeaker abstractSpeaker,
            final long index)
    {
        super(abstractSpeaker.getId());

        this.abstractSpeaker = abstractSpeaker;
        this.index = index;
        this.speakerSetup = speakerSetup;
        speakerName.set(abstractSpeaker.getName());
    }

    @Override
    public DoubleProperty getX()
    {
        return x;
    }

    @Override
    public DoubleProperty getY()
    {
        return y;
    }

    public SpeakerSetup getSpeakerSetup()
    {
        return speakerSetup;
    }

    public long getIndex()
    {
        return index;
    }

    public StringProperty getSpeakerName()
    {
        return speakerName;
    }

    public AbstractSpeaker getAbstractSpeaker()
    {
        return abstractSpeaker;
    }

    public double getMeterLevel()
    {
        var speakerSetupWr = new SpeakerSetupWrapper(speakerSetup);
        var speakers = speakerSetupWr.getSpeakerFlatList();
        var headrooms = speakerSetup.getHeadroom();

        if (headrooms == null || speakers.isEmpty())
            return METER_LEVEL_NO_DATA;

        // headroom channels are split evenly among the cabinets
        var index = speakers.indexOf(abstractSpeaker);
        // Integer division drops leftover channels: 10 channels over 4 cabinets gives 2 per
        // cabinet, and the last 2 are never read. Fewer channels than cabinets gives 0.
        var channelsPerCabinet = headrooms.length / speakers.size();
        var start = index * channelsPerCabinet;

        // Covers a speaker missing from the flat list (start is negative then), zero channels per
        // cabinet, and a range past the end of the array.
        if (index < 0
                || channelsPerCabinet == 0
                || start + channelsPerCabinet > headrooms.length)
            return METER_LEVEL_NO_DATA;

        // The level is the largest negated headroom in this cabinet's range. With 8 channels, 4
        // cabinets and this speaker at index 2, channels 4 and 5 are read, and headrooms 6 and 3
        // give -3.
        var max = -headrooms[start];
        for (var i = start + 1; i < start + channelsPerCabinet; i++)
            max = Math.max(max, -headrooms[i]);

        return max;
    }
}
