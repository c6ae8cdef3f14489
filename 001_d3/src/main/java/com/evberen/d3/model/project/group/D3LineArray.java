/*
 * Presents a speaker setup as a line array holding a list of speaker elements. The id and name are
 * copied from the setup once, at construction, and are not bound to it, so a later rename of the
 * setup does not reach speakerName. The element list is copied from the given list, and the
 * position starts at -1 on both axes.
 */
package com.evberen.d3.model.project.group;

import com.evberen.common.core.components.group.model.LineArray;
import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class D3LineArray extends AbstractEntity
        implements LineArray
{
    private SpeakerSetup speakerSetup;

    private ObservableList<SpeakerElement> speakerElements = FXCollections.observableArrayList();

    private StringProperty speakerName = new SimpleStringProperty();

    private DoubleProperty x = new SimpleDoubleProperty(-1d);

    private DoubleProperty y = new SimpleDoubleProperty(-1d);

    public D3LineArray(final SpeakerSetup s, final List<SpeakerElement> l)
    {
        super(s.getId());

        speakerSetup = s;
        speakerName.set(s.getName());
        speakerElements.addAll(l);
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
    public ObservableList<SpeakerElement> getSpeakerElements()
    {
        return speakerElements;
    }

    @Override
    public StringProperty getSpeakerName()
    {
        return speakerName;
    }

    /**
     * D3InputGroup reads this to reach the setup for muting, hiding, inverting and meter levels.
     */
    public SpeakerSetup getSpeakerSetup()
    {
        return speakerSetup;
    }
}
