/*
 * Panel that shows itself while it holds a selected entity and hides when the selection is
 * cleared, closing through CloseSelectionAction.
 */
package com.evberen.d3.ui.base.components.dialogs.base;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.workspace.widgets.CloseSelectionAction;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;

public abstract class AbstractSelectionPanel<T extends AbstractEntity> extends AbstractPanel implements SelectionWidget<T> {

    private T selectedEntity;
    /**
     * The entity classes this panel accepts, kept as the array passed to the constructor.
     */
    private Class<T>[] selectionClasses;

    public AbstractSelectionPanel(Class<T>... selectionClasses) {
        super();
        this.selectionClasses = selectionClasses;
    }

    protected T getSelectedEntity() {
        return selectedEntity;
    }

    protected void setSelectedEntity(T selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    @Override
    public Class<T>[] getSelectionClasses() {
        return selectionClasses;
    }

    @Override
    public void initialise() {
        //Nothing to do
    }

    @Override
    public void dispose() {
        //Nothing to do
    }

    @Override
    public void setSelection(T entity) {
        setSelectedEntity(entity);
        setVisible(true);
        // Turning mouse transparency off again lets the panel receive clicks while it is visible.
        setMouseTransparent(false);
    }

    @Override
    public boolean containsSelection() {
        return selectedEntity != null;
    }

    @Override
    public void clearSelection() {
        setVisible(false);
        // While hidden the panel is mouse transparent, so clicks reach the nodes beneath it.
        // containsSelection reports false once the entity is dropped.
        setMouseTransparent(true);
        selectedEntity = null;
    }

    @Override
    protected Class<? extends AbstractD3Action> getCloseActionClass() {
        return CloseSelectionAction.class;
    }
}
