/*
 * Base for tool-style actions that need a click on a target before doing their work. Firing the
 * action only toggles whether it is the tool selected in the UserToolsUIService, and becoming
 * disabled always forces it out of that selection. Each tool also carries its accepted target
 * types, the chosen target entity, a cursor, the mouse event that should trigger it and an
 * observable activated flag. The mouse event that drives it is supplied through setEvent.
 */
package com.evberen.d3.ui.base.actions.base;

import com.evberen.common.javafx.components.fxviewer.handler.EventType;
import com.evberen.d3.ui.base.services.UserToolsUIService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for user tool actions.
 * User tool actions are actions that requires an additional user input before the
 * action can be performed.
 */
public abstract class AbstractUserToolAction<T> extends AbstractD3Action implements UserToolD3Action {

   public static final Logger LOGGER = LoggerFactory.getLogger(AbstractUserToolAction.class);

   @Inject
   private UserToolsUIService userToolsUIService;

   /**
    * The selected target of of the action.
    */
   private T targetEntity;

   /**
    * Stored as passed to setTargetType; the array is not copied.
    */
   private Class[] targetTypes;

   private Cursor actionCursor;

   /**
    * Defaults to a primary-button click; subclasses can choose a different trigger through
    * setActionTriggerEvent.
    */
   private EventType actionTriggerEvent = EventType.PRIMARY_BUTTON_CLICKED;

   private BooleanProperty activated = new SimpleBooleanProperty(false);

   public AbstractUserToolAction(String actionId) {
      super(actionId);

      // Deselects the tool whenever it becomes disabled, so a disabled tool cannot remain the
      // active one.
      disabledProperty().addListener((ChangeListener<Boolean>) (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean disabled) -> {
         if (disabled == true) {
            userToolsUIService.ensureDeselection(this);
         }
      });

      // Replaces the handler set by the base constructor, so firing this action toggles tool
      // selection and does not call performAction from here.
      setEventHandler(actionEvent -> {
         try {
            performSelection();
         } catch (Exception ex) {
            LOGGER.error("Runtime exception while performing {} action!!!", getActionId(), ex);
            dialogFactoryService.showExceptionDialog(ex);
         }
      });
   }

   @Override
   public T getTargetEntity() {
      return targetEntity;
   }

   public void setTargetEntity(T targetEntity) {
      this.targetEntity = targetEntity;
   }

   @Override
   public Class[] getTargetType() {
      return targetTypes;
   }

   public void setTargetType(Class... targetTypes) {
      this.targetTypes = targetTypes;
   }

   @Override
   public boolean isActivated() {
      return activated.get();
   }

   public BooleanProperty activatedProperty() {
      return activated;
   }

   public void setActivated(boolean activated) {
      this.activated.set(activated);
   }

   @Override
   public Cursor getActionCursor() {
      return actionCursor;
   }

   protected void setActionCursor(Cursor actionCursor) {
      this.actionCursor = actionCursor;
   }

   @Override
   public void attachModel() {
      super.attachModel();
   }

   @Override
   public void detachModel() {
      super.detachModel();
   }

   public MouseEvent getEvent() {
      // Because the base handler is replaced, this field is filled only through setEvent or by
      // subclasses, not by firing the action.
      return (MouseEvent) event;
   }

   public void setEvent(MouseEvent mouseEvent) {
      this.event = mouseEvent;
   }

   @Override
   public boolean isValidTarget(Object target) {
      // Accepts any non-null target; subclasses narrow this to their own types.
      if (target != null) {
         return true;
      }

      return false;
   }

   @Override
   public boolean isHighlightEnabled(Object target) {
      return true;
   }

   protected void setActionTriggerEvent(EventType actionTriggerEvent) {
      this.actionTriggerEvent = actionTriggerEvent;
   }

   public EventType getActionTriggerEvent() {
      return actionTriggerEvent;
   }

   @Override
   public void performSelection() {
      // Toggles the tool: firing it again while it is selected deselects it.
      if(!userToolsUIService.isSelected(this)) {
         userToolsUIService.setSelectedUserTool(this);
      } else {
         userToolsUIService.ensureDeselection(this);
      }
   }
}
