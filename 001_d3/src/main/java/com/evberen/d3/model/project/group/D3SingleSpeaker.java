/*
 * Presents a single speaker setup as a simple speaker for the group model. Its id and name are
 * copied from the setup once, at construction, and are not bound to it. The position starts at -1
 * on both axes, and D3InputGroup reaches the setup through getSpeakerSetup.
 */
package com.evberen.d3.model.project.group;

import com.evberen.common.core.components.group.model.SimpleSpeaker;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class D3SingleSpeaker extends AbstractEntity
        implements SimpleSpeaker
{
    private SpeakerSetup speakerSetup;

    private StringProperty speakerName = new SimpleStringProperty();

    private DoubleProperty x = new SimpleDoubleProperty(-1d);

    private DoubleProperty y = new SimpleDoubleProperty(-1d);

    public D3SingleSpeaker(final SpeakerSetup speakerSetup)
    {
        super(speakerSetup.getId());

        this.speakerSetup = speakerSetup;
        speakerName.set(speakerSetup.getName());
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

    @Override
    public StringProperty getSpeakerName()
    {
        return speakerName;
    }

    public SpeakerSetup getSpeakerSetup()
    {
        return speakerSetup;
    }

}
