/*
 * Holds the state shared by all group kinds: a name, an x/y position, mute and invert flags, and
 * gain and delay values. Gain and delay are kept both as JavaFX properties and in a per-group
 * filter set made of a gain filter and a delay filter. Setting gain or delay writes the filter
 * first and then the property, so the two stay in step. Subclasses supply emptiness and meter
 * level, and call the two protected update methods. These look up the groups through the injected
 * project service and push the summed gain or delay of every group containing a speaker onto that
 * speaker.
 */
package com.evberen.d3.model.project.group;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.base.FilterSetType;
import com.evberen.common.model.filters.linea.DelayFilter;
import com.evberen.common.model.filters.linea.GainFilter;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.services.ProjectModelService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public abstract class D3BaseGroup extends AbstractEntity
        implements BaseGroup
{
    private StringProperty groupNameProp = new SimpleStringProperty();

    /**
     * Position starts at -1 on both axes until a value is set.
     */
    private DoubleProperty x = new SimpleDoubleProperty(-1d);

    private DoubleProperty y = new SimpleDoubleProperty(-1d);

    private BooleanProperty mutedProperty = new SimpleBooleanProperty();

    private BooleanProperty invertedProperty = new SimpleBooleanProperty();

    private DoubleProperty gainProperty = new SimpleDoubleProperty();

    private DoubleProperty delayProperty = new SimpleDoubleProperty();

    /**
     * Partial flags are protected so subclasses can set them when only some members are muted or
     * inverted; this class never writes them itself.
     */
    protected BooleanProperty partialMutedProperty = new SimpleBooleanProperty();

    protected BooleanProperty partialInvertedProperty = new SimpleBooleanProperty();

    /**
     * Built in the constructor with the group id, and holds the gain and delay filters below,
     * which setGain and setDelay keep in step with their properties.
     */
    private FilterSet filterSet;

    private GainFilter gainFilter;

    private DelayFilter delayFilter;

    private Injector injector;

    public D3BaseGroup(final String name, final long id, final Injector injector)
    {
        super(id);

        this.injector = injector;

        groupNameProp.set(name);
        
        // Create filterSet
        filterSet = new FilterSet(id, FilterSetType.LINEA);
        // The filter fields are assigned inside the addFilter calls, so the same instances are
        // held both here and in the set, and all three share the group id.
        filterSet.addFilter(gainFilter = new GainFilter(id));
        filterSet.addFilter(delayFilter = new DelayFilter(id));
    }

    public D3BaseGroup(final String name, final Injector injector)
    {
        // The id is the current time in milliseconds.
        this(name, System.currentTimeMillis(), injector);
    }

    public FilterSet getFilterSet()
    {
        return filterSet;
    }

    @Override
    public StringProperty getGroupName()
    {
        return groupNameProp;
    }

    @Override
    public abstract boolean isEmpty();

    public abstract double getMeterLevel();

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

    /**
     * Exposed read-only; writes go through setMuted, which subclasses override to also push the
     * state to their members.
     */
    @Override
    public ReadOnlyBooleanProperty mutedProperty()
    {
        return mutedProperty;
    }

    @Override
    public ReadOnlyBooleanProperty invertedProperty()
    {
        return invertedProperty;
    }

    @Override
    public ReadOnlyBooleanProperty partialMutedProperty()
    {
        return partialMutedProperty;
    }

    @Override
    public ReadOnlyBooleanProperty partialInvertedProperty()
    {
        return partialInvertedProperty;
    }

    @Override
    public ReadOnlyDoubleProperty gainProperty()
    {
        return gainProperty;
    }

    @Override
    public void setMuted(final boolean mute)
    {
        this.mutedProperty.set(mute);
    }

    @Override
    public double getGain()
    {
        return gainProperty.get();
    }

    @Override
    public void setGain(final double gain)
    {
        // The filter is updated before the property, so listeners on gainProperty see a value the
        // filter already holds.
        gainFilter.setGain(gain);
        gainProperty.set(gain);
    }

    public ReadOnlyDoubleProperty delayProperty()
    {
        return delayProperty;
    }

    @Override
    public double getDelay()
    {
        return delayProperty.get();
    }

    @Override
    public void setDelay(final double delay)
    {
        delayFilter.setTime(delay);
        this.delayProperty.set(delay);
    }

    public void setInverted(final boolean inverted)
    {
        invertedProperty.set(inverted);
    }

    /**
     * Recomputes one speaker's gain as the sum of the gains of every elemental or output group
     * that includes it. Other group kinds are skipped, and a speaker in no such group gets 0. For
     * example, a speaker in an elemental group at -3 and an output group at -2 gets -5. Each call
     * walks all groups of the project's sound system and reads their current gains, so the
     * caller's own gain must already be stored.
     */
    protected void updateSpeakerGroupGain(final AbstractSpeaker as)
    {
        // iterate all groups and identify the ones containing the abstract speaker 

        var projectModelService = injector.getInstance(ProjectModelService.class);

        double groupGain = 0d;

        var list = projectModelService.getProject().getSoundSystem().getGroupItemsModel().getAllGroups();
        for (var group : list)
        {
            if ((Object) group instanceof D3ElementalGroup eg)
            {
                if (eg.getAbstractSpeakers().contains(as))
                    groupGain += eg.getGain();
            }
            else if ((Object) group instanceof D3OutputGroup og)
            {
                if (og.getAbstractSpeakers().contains(as))
                    groupGain += og.getGain();
            }
        }

        as.setGain(groupGain);
    }

    /**
     * Same summation as updateSpeakerGroupGain but over group delays: a speaker in groups with
     * delays 1.5 and 2 is set to 3.5.
     */
    protected void updateSpeakerGroupDelay(final AbstractSpeaker as)
    {
        // iterate all groups and identify the ones containing the abstract speaker 

        var projectModelService = injector.getInstance(ProjectModelService.class);

        double groupDelay = 0d;

        var list = projectModelService.getProject().getSoundSystem().getGroupItemsModel().getAllGroups();
        for (var group : list)
        {
            if ((Object) group instanceof D3ElementalGroup eg)
            {
                if (eg.getAbstractSpeakers().contains(as))
                    groupDelay += eg.getDelay();
            }
            else if ((Object) group instanceof D3OutputGroup og)
            {
                if (og.getAbstractSpeakers().contains(as))
                    groupDelay += og.getDelay();
            }
        }

        as.setDelay(groupDelay);
    }
}
