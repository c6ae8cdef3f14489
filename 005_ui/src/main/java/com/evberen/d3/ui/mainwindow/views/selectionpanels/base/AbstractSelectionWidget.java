/*
 * Base for widgets that show one selected entity inside a MigPane root layout. setSelection stores
 * the entity and then calls initControls followed by registerListeners, so subclasses build their
 * controls before listeners that update them are attached. clearSelection runs the reverse order:
 * listeners are removed while the entity is still set, then the entity is dropped and the layout's
 * children are removed. Subclasses supply the three hooks and use the injected factories and
 * config to build their content.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.base;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.utils.WidgetLayoutFactory;

import javax.inject.Inject;

import org.tbee.javafx.scene.layout.MigPane;

public abstract class AbstractSelectionWidget<T extends AbstractEntity> extends AbstractWidget
      implements SelectionWidget<T> {

   private T selectedEntity;
   private Class<T>[] selectedClasses;
   private MigPane rootLayout;

   @Inject
   protected ControlsFactoryUIService controlsFactory;
   @Inject
   protected ActionsRegistry actionsRegistry;
   @Inject
   protected D3UserConfig userConfig;
   @Inject
   protected WidgetLayoutFactory layoutFactory;

   @SuppressWarnings("unchecked")
   public AbstractSelectionWidget(Class<T>... selectedClasses) {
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
   public Class<? extends T>[] getSelectionClasses() {
      return selectedClasses;
   }

   protected MigPane getRootLayout() {
      return rootLayout;
   }

   public void setRootLayout(MigPane rootLayout) {
      this.rootLayout = rootLayout;
      // The new layout becomes the widget's displayed content immediately.
      setWidgetContent(getRootLayout());
   }

   @Override
   public void setSelection(T entity) {
      this.selectedEntity = entity;
      initControls();
      registerListeners();
   }

   @Override
   public boolean containsSelection() {
      return selectedEntity != null;
   }

   @Override
   public void clearSelection() {
      // Runs first because subclasses call getSelectedEntity to find the entity to unregister
      // from.
      unregisterListeners();
      selectedEntity = null;
      // Expects setRootLayout to have been called, which initControls does during setSelection.
      rootLayout.getChildren().clear();
   }

   protected abstract void initControls();
   protected abstract void registerListeners();
   protected abstract void unregisterListeners();
}
