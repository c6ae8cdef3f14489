/*
 * Widget base that builds its controls when an entity is selected and tears them down when the
 * selection is cleared. setSelection stores the entity, then calls the subclass's initControls and
 * registerListeners. clearSelection unregisters the listeners, drops the entity and empties the
 * MigPane root layout, which subclasses install with setRootLayout.
 */
package com.evberen.d3.ui.base.components.dialogs.base;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javax.inject.Inject;

import org.tbee.javafx.scene.layout.MigPane;

public abstract class AbstractSelectionWidget<T extends AbstractEntity> extends AbstractWidget implements SelectionWidget<T> {

    private T selectedEntity;
    private Class<T>[] selectedClasses;

    private MigPane rootLayout;

    @Inject
    protected ControlsFactoryUIService controlsFactory;
    @Inject
    protected ActionsRegistry actionsRegistry;
    @Inject
    protected D3UserConfig userConfig;

    public AbstractSelectionWidget(Class<T>... selectedClasses) {
        // The varargs form delegates with the DEFAULT display style.
        this(selectedClasses, WidgetDisplayStyle.DEFAULT);
    }

    public AbstractSelectionWidget(Class<T>[] selectedClasses, WidgetDisplayStyle... displayStyle) {
        super(displayStyle);
        this.selectedClasses = selectedClasses;
    }

    public T getSelectedEntity() {
        return selectedEntity;
    }

    public void setSelectedEntity(T selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    @Override
    public Class<T>[] getSelectionClasses() {
        return selectedClasses;
    }

    protected MigPane getRootLayout() {
        return rootLayout;
    }

    /**
     * Also installs the layout as the widget's content. It must be set before clearSelection,
     * which clears its children.
     */
    public void setRootLayout(MigPane rootLayout) {
        this.rootLayout = rootLayout;
        setWidgetContent(getRootLayout());
    }

    @Override
    public void setSelection(T entity) {
        selectedEntity = entity;
        // Every call rebuilds the controls and registers the listeners again, so a new selection
        // is expected to follow clearSelection.
        initControls();
        registerListeners();
    }

    @Override
    public boolean containsSelection() {
        return selectedEntity != null;
    }

    @Override
    public void clearSelection() {
        // Listeners are removed while the entity is still set, before the controls are cleared.
        unregisterListeners();
        selectedEntity = null;
        rootLayout.getChildren().clear();
    }

    protected abstract void initControls();

    protected abstract void registerListeners();

    protected abstract void unregisterListeners();
}
