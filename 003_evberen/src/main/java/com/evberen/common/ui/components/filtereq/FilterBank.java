/*
 * Holds the filter parameter controls, which a factory builds from the model's chart model.
 * initialize creates the filter and parameter sorting strategies and the factory, gives the
 * factory the injected dialog service and the value-selectable predicate, then fills the pane. The
 * sorting flag and the predicate are read only during initialize, so their setters must be called
 * before it. The property accessors, disableTrackedNodes and dispose all delegate to the factory,
 * which exists only after initialize.
 */
package com.evberen.common.ui.components.filtereq;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParam;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.ui.components.filtereq.collections.DefaultFilterParameterSortingStrategy;
import com.evberen.common.ui.components.filtereq.collections.DefaultFilterSortingStrategy;
import com.evberen.common.ui.components.filtereq.factories.FilterEQFactory;
import com.evberen.common.ui.components.filtereq.factories.MinimalFilterEQFactory;
import com.evberen.common.ui.components.filtereq.model.FilterEQModel;
import com.evberen.common.ui.utils.DialogFactoryService;

import java.util.function.BiPredicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

public class FilterBank extends StackPane {

    @Inject
    private DialogFactoryService dialogFactoryService;

    FilterEQModel model;

    private FilterEQFactory filterEQFactory;

    /**
     * True by default; the filter sorting strategy receives it once, in initialize.
     */
    private boolean sortSameTypeByFrequency = true;

    /**
     * Null until setValueSelectable is called, and passed to the factory unchanged.
     */
    private BiPredicate<FilterEQParam, Object> valueSelectable;

    @Inject
    public FilterBank() {
    }

    public void initialize(FilterEQModel model) {
        this.model = model;
        DefaultFilterSortingStrategy filterSortingStrategy = new DefaultFilterSortingStrategy(sortSameTypeByFrequency);
        DefaultFilterParameterSortingStrategy parameterSortingStrategy = new DefaultFilterParameterSortingStrategy();
        filterEQFactory = new MinimalFilterEQFactory(model.getChartModel(), filterSortingStrategy, parameterSortingStrategy);
        filterEQFactory.setDialogService(dialogFactoryService);
        filterEQFactory.setValueSelectable(valueSelectable);
        buildFilterEqPane();
    }

    public void dispose() {
        filterEQFactory.removeAllReadOnlyCurrentValueListeners();
    }

    public ObjectProperty<Filter> editingFilterProperty() {
        return filterEQFactory.editingFilterProperty();
    }

    public StringProperty highlightFilterNameProperty() {
        return filterEQFactory.highlightFilterNameProperty();
    }

    public void disableTrackedNodes(boolean disable) {
        filterEQFactory.disableTrackedNodes(disable);
    }

    /**
     * Takes effect only if called before initialize, since later calls are never read.
     */
    public void setSortSameTypeByFrequency(boolean sort) {
        this.sortSameTypeByFrequency = sort;
    }

    public void setValueSelectable(BiPredicate<FilterEQParam, Object> valueSelectable) {
        this.valueSelectable = valueSelectable;
    }

    /**
     * setAll replaces the previous content, so a rebuild swaps the controls instead of adding them
     * on top.
     */
    public void buildFilterEqPane() {
        this.getChildren().setAll(filterEQFactory.buildFilterEqPane(this));
    }
}
