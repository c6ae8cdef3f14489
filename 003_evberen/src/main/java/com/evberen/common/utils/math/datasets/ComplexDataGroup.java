package com.evberen.common.utils.math.datasets;

import java.util.ArrayList;
import java.util.List;

/**
 * A named complex curve of a chart, with display flags and optional user data of type T that the
 * chart keeps with the curve (e.g. the filter it was computed from). A new group is visible.
 */
public class ComplexDataGroup<T> {

    private final String groupKey;
    private final List<ComplexDataSet> complexData;
    private boolean visible = true;
    private boolean editable;
    private boolean total;
    private T userData;

    public ComplexDataGroup(String groupKey, List<ComplexDataSet> complexData) {
        this(groupKey, complexData, false, false, null);
    }

    public ComplexDataGroup(String groupKey, List<ComplexDataSet> complexData, boolean editable, boolean total,
            T userData) {
        this.groupKey = groupKey;
        // The list is copied, so later changes to the caller's list do not reach the group. Null
        // becomes an empty list.
        this.complexData = complexData != null ? new ArrayList<>(complexData) : new ArrayList<>();
        this.editable = editable;
        this.total = total;
        this.userData = userData;
    }

    /**
     * A copy with its own data list (the data points and user data are shared).
     */
    public ComplexDataGroup(ComplexDataGroup<T> original) {
        this(original.groupKey, original.complexData, original.editable, original.total, original.userData);
        // The delegated constructor leaves visible at true, so the flag is copied here.
        this.visible = original.visible;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public List<ComplexDataSet> getComplexData() {
        // The group's own list: changes to it change the group.
        return complexData;
    }

    /**
     * Removes all data points; the flags are kept.
     */
    public void clear() {
        // Clears only the group's copy; the list passed to the constructor keeps its points.
        complexData.clear();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Whether the curve is the total (sum) of the others.
     */
    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    public T getUserData() {
        return userData;
    }

    @Override
    public String toString() {
        return "ComplexDataGroup [groupKey=" + groupKey + ", points=" + complexData.size() + ", visible=" + visible + "]";
    }

}
