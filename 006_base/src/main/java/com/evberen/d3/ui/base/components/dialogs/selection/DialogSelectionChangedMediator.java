/*
 * Listens for changes to a Selectable value and pushes the selection service's currently selected
 * model object to each registered widget. The new value passed to the listener is ignored, because
 * the entity is read from the service each time. A widget gets the entity only when its selection
 * classes list the entity's exact class. Every other widget has any selection it holds cleared.
 */
package com.evberen.d3.ui.base.components.dialogs.selection;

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

public class DialogSelectionChangedMediator implements ChangeListener<Selectable> {
    @Inject
    private SelectionUIService selectionUIService;

    /**
     * Backed by an ArrayList, so registering the same widget twice adds it twice, and
     * unregistering removes one occurrence.
     */
    private List<SelectionWidget<?>> widgets = new ArrayList<>();

    public void registerWidget(SelectionWidget<?> widget) {
        this.widgets.add(widget);
    }

    public void unregisterWidget(SelectionWidget<?> widget) {
        this.widgets.remove(widget);
    }

    @Override
    public void changed(ObservableValue<? extends Selectable> observable, Selectable oldValue, Selectable newValue) {
        AbstractEntity selectedEntity = selectionUIService.getSelectedModelObject();

        for (SelectionWidget widget : widgets) {
            final List<Class<?>> selectionClasses = Arrays.asList(widget.getSelectionClasses());
            // contains compares Class objects for equality, so a subclass of a listed class does
            // not match. For example, if a widget lists A, an entity of subclass B of A is not
            // matched and the widget is cleared.
            if (selectedEntity != null && selectionClasses.contains(selectedEntity.getClass())) {
                // A matching widget drops whatever it held before it receives the new entity.
                if (widget.containsSelection()) {
                    widget.clearSelection();
                }
                widget.setSelection(selectedEntity);
            } else {
                if (widget.containsSelection()) {
                    widget.clearSelection();
                }
            }
        }
    }
}
