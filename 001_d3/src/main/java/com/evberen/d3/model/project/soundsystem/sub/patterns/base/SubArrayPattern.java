/*
 * Base for sub array patterns. It holds a preset, a gap and an orientation, each persisted and
 * reported to listeners when set. It also holds an ordered kernel of KernelItem entries. Kernel
 * items are added and removed directly and raise no events, and callers read them through a
 * read-only view.
 */
package com.evberen.d3.model.project.soundsystem.sub.patterns.base;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.sub.base.SubOrientation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SubArrayPattern extends AbstractEntity implements Pattern {

    /**
     * Preset, gap and orientation start as null, 0.0 and null.
     */
    @PersistValue
    private PatternPreset preset;
    @PersistValue
    private double gap;
    @PersistValue
    private SubOrientation orientation;

    /**
     * Not marked for persistence, unlike the fields above.
     */
    private final List<KernelItem> kernelItems = new ArrayList<>();

    protected PropertyListeners propertyListeners = new PropertyListeners(this);

    public SubArrayPattern(long id) {
        super(id);
    }

    public PatternPreset getPreset() {
        return preset;
    }

    public void setPreset(PatternPreset preset) {
        final PatternPreset oldValue = this.preset;
        this.preset = preset;
        // PatternType lists which presets suit each pattern type, but this setter accepts any
        // value, including null.
        propertyListeners.invokePropertyChangedEvent("preset", oldValue, preset);
    }

    public double getGap() {
        return gap;
    }

    public void setGap(double gap) {
        final double oldValue = this.gap;
        this.gap = gap;
        propertyListeners.invokePropertyChangedEvent("gap", oldValue, gap);
    }

    public SubOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(SubOrientation orientation) {
        final SubOrientation oldValue = this.orientation;
        this.orientation = orientation;
        propertyListeners.invokePropertyChangedEvent("orientation", oldValue, orientation);
    }

    /**
     * Kernel is a set of levels/delays/polarities that is used to generate the whole array
     */
    public int getKernelSize() {
        // Counts every entry, duplicates included, since addKernelItem does not check for them.
        return kernelItems.size();
    }

    public void addKernelItem(KernelItem item) {
        kernelItems.add(item);
    }

    public void removeKernelItem(KernelItem item) {
        // Removes only the first equal entry; an item that is not in the list leaves it unchanged.
        kernelItems.remove(item);
    }

    public List<KernelItem> getKernelItems() {
        // The view follows later adds and removes but throws on any attempt to modify it.
        return Collections.unmodifiableList(kernelItems);
    }

    @Override
    public void addEntityChangedListener(PropertyChangedListener listener) {
        propertyListeners.addEntityChangedListener(listener);
    }

    @Override
    public void removeEntityChangedListener(PropertyChangedListener listener) {
        propertyListeners.removeEntityChangedListener(listener);
    }

}
