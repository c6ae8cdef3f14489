/*
 * Panel holding one selected entity that is shown only while a selection exists. Setting a
 * selection stores the entity and makes the panel visible and clickable. Clearing hides it, lets
 * mouse events pass through and drops the entity. Unlike the widget base class, it builds no
 * controls and registers no listeners on selection, and its close action is CloseSelectionAction.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.base;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.workspace.widgets.CloseSelectionAction;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.mainwindow.base.AbstractPanel;

public abstract class AbstractSelectionPanel<T extends AbstractEntity> extends AbstractPanel
      implements SelectionWidget<T> {

   private T selectedEntity;
   private Class<T>[] selectionClasses;

   public AbstractSelectionPanel(Class<T>... selectionClasses) {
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

   public void initialise() {
      // Not needed
   }

   public void dispose() {
      // Not needed
   }

   @Override
   public void setSelection(T entity) {
      setSelectedEntity(entity);
      // Visibility and mouse transparency change together, so a hidden panel never catches clicks
      // meant for nodes beneath it.
      setVisible(true);
      setMouseTransparent(false);
   }

   @Override
   public boolean containsSelection() {
      return selectedEntity != null;
   }

   @Override
   public void clearSelection() {
      setVisible(false);
      setMouseTransparent(true);
      selectedEntity = null;
   }

   @Override
   protected Class<? extends AbstractD3Action> getCloseActionClass() {
      return CloseSelectionAction.class;
   }

}
