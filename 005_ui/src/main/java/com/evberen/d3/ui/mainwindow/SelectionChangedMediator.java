/*
 * Copies the current model selection into every registered selection widget. Used as a
 * ChangeListener, it ignores the old and new values it is given and reads the selected entity from
 * SelectionUIService instead. Each widget whose selection classes include that entity's exact
 * class receives it, and every other widget has its selection cleared.
 */
package com.evberen.d3.ui.mainwindow;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.services.SelectionUIService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.inject.Inject;

/**
 * When the inner selection in d3 changes, the new selection should be added to different widgets...
 */
class SelectionChangedMediator implements ChangeListener<Selectable> {

    @Inject
    private SelectionUIService selectionUIService;

    /**
     * A plain list, so one widget registered twice is updated twice, and unregisterWidget removes
     * only one of those entries.
     */
    private List<SelectionWidget<?>> widgets = new ArrayList<>();

    public SelectionChangedMediator() {
        // guice
    }

    public void registerWidget(SelectionWidget<?> widget) {
        widgets.add(widget);
    }

    public void unregisterWidget(SelectionWidget<?> widget) {
        widgets.remove(widget);
    }

    @Override
    public void changed(ObservableValue<? extends Selectable> observable, Selectable oldValue, Selectable newValue) {

        AbstractEntity selectedEntity = selectionUIService.getSelectedModelObject();

        // The match uses the exact runtime class, so a subclass of a listed class does not match.
        for(SelectionWidget widget : widgets) {

            List<Class<?>> selectionClasses = Arrays.asList(widget.getSelectionClasses());

            // got something and the widget can handle it!
            if(selectedEntity != null && selectionClasses.contains(selectedEntity.getClass()))
            {
                // Any previous selection is cleared before the new entity is set.
                if(widget.containsSelection()) {
                    widget.clearSelection();
                }

                widget.setSelection(selectedEntity);
            }

            // nothing selected or the widget can't handle the selected class
            else {
                if(widget.containsSelection()) {
                    widget.clearSelection();
                }
            }
        }
    }
}
