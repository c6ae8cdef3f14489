/*
 * Base for GUI actions, adding a stable ID, bundle-driven text and tooltip, and an enabled state
 * computed from the project, selection, SPL indicator and view mode. The constructor installs a
 * handler that runs performAction and turns any exception into a log entry plus an exception
 * dialog. configure must be called after field injection. It loads text and tooltip, disables the
 * action and registers listeners so that later UI model changes re-run evaluateDisabled.
 */
package com.evberen.d3.ui.base.actions.base;

import com.google.common.base.Preconditions;
import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;

import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.scene.paint.Color;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.action.Action;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A base class for actions used by the D3 GUI. */
public abstract class AbstractD3Action extends Action implements D3Action {
   private static final Logger LOGGER = LoggerFactory.getLogger(AbstractD3Action.class);

   /**
    * Never changes after construction and is used in log messages. bundleKey may diverge from it.
    */
   private String actionId;

   /**
    * Prefix for the text and tooltip keys. It starts equal to actionId; for example "save" looks
    * up "save.text" and "save.tooltip".
    */
   private String bundleKey;

   /**
    * When true, the action stays disabled while no project exists. configure resets it to true, so
    * a subclass wanting false must set it after calling configure.
    */
   private boolean projectDependentAction;
   
   /**
    * When true, the SPL-controls-disabled indicator from the UI model also disables the action.
    */
   private boolean splInvalidAction;
   
   /**
    * If non-null, the action is enabled only while an entity of this class is selected.
    */
   private Class<? extends AbstractEntity> actionSelectionClass;

   @Inject
   protected DialogFactoryService dialogFactoryService;

   @Inject
   protected ProjectModelService projectModelService;

   @Inject
   protected SelectionUIService selectionUIService;

   @Inject
   protected UIModel uiModel;

   @Inject @Named("Actions")
   protected ResourceBundle actionsBundle;

   /**
    * Holds the triggering event only while performAction runs, so subclasses can read it during
    * that call.
    */
   protected Event event;

   public AbstractD3Action(String actionId) {
      // No text is passed here; the visible text comes from the actions bundle once configure or
      // setBundleKey runs.
      super((String) null);

      Preconditions.checkArgument(StringUtils.isNotBlank(actionId), "Null or empty value isn't accepted for action ID!!!");

      this.actionId = actionId;

      this.bundleKey = actionId;

      // The injected dialogFactoryService is used only when the event fires, by which time field
      // injection has happened. Exceptions are not rethrown to JavaFX.
      setEventHandler(actionEvent -> {
         try {
            this.event = actionEvent;
            performAction();
            this.event = null;
         } catch (Exception ex) {
            LOGGER.error("Runtime exception while performing {} action!!!", actionId, ex);
            dialogFactoryService.showExceptionDialog(ex);
         }
      });
   }

   @Override
   public String getActionId() {
      return actionId;
   }

   protected ResourceBundle getActionsBundle() {
      return actionsBundle;
   }

   public String getBundleKey() {
      return bundleKey;
   }

   /**
    * Reloads text and tooltip at once, so the injected bundle must already be present.
    */
   public void setBundleKey(String bundleKey) {
      this.bundleKey = bundleKey;
      updateText();
      updateTooltip();
   }

   public boolean isProjectDependentAction() {
      return projectDependentAction;
   }

   protected void setProjectDependentAction(boolean projectDependentAction) {
      this.projectDependentAction = projectDependentAction;
   }
   
   public boolean isSplInvalidAction() {
      return splInvalidAction;
   }

   public void setSplInvalidAction(boolean splInvalidAction) {
      this.splInvalidAction = splInvalidAction;
   }

   protected boolean isAvailableInSliceMode() {
      return false;
   }

   public Class<? extends AbstractEntity> getActionSelectionClass() {
      return actionSelectionClass;
   }

   public void setActionSelectionClass(Class<? extends AbstractEntity> actionSelectionClass) {
      this.actionSelectionClass = actionSelectionClass;
   }

   protected Glyph getFontAwesomeIcon() {
      // Casts whatever graphic is set; it fails if the graphic is not a Glyph.
      return (Glyph) getGraphic();
   }

   protected void setFontAwesomeIcon(Glyph awesomeIcon, Color color) {
      awesomeIcon.setColor(color);
      setGraphic(awesomeIcon);
   }

   protected void setFontAwesomeIcon(FontAwesome.Glyph awesomeIcon, Color color, double size) {
      Glyph icon = new Glyph("FontAwesome", awesomeIcon).size(size);
      icon.setColor(color);
      setGraphic(icon);
   }

   protected void setFontAwesomeIcon(FontAwesome.Glyph awesomeIcon, Color color) {
      // Uses the default icon size of 21.
      setFontAwesomeIcon(awesomeIcon, color, 21.0);
   }

   protected void setMAFontIcon(MAFont.Glyph mafontIcon, Color color) {
      // Draws from a custom glyph font registered under this name, at the same size of 21 as the
      // FontAwesome default.
      Glyph icon = new Glyph("martinaudiofont", mafontIcon).size(21.0);
      icon.setColor(color);
      setGraphic(icon);
   }
 
   protected Project getProject() {
      return projectModelService.getProject();
   }

   protected boolean isProjectCreated() {
      return projectModelService.isProjectCreated();
   }

   @Override
   public void configure() {
      updateText();
      updateTooltip();
      // The tooltip embeds the shortcut text, so it is rebuilt whenever the accelerator changes.
      acceleratorProperty().addListener((InvalidationListener) obs -> {
         updateTooltip();
      });
      // Starts disabled; attachModel or the first refreshDisabled triggered by a model change
      // enables it.
      setDisabled(true);
      setProjectDependentAction(true);
      setSplInvalidAction(false);

      uiModel.selectionProperty().addListener((ChangeListener<Selectable>) (observable, oldValue, newValue) -> {
         refreshDisabled();
      });

      uiModel.getIndicators().splControlsDisabledProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
         refreshDisabled();
      });

      uiModel.viewModeProperty().addListener((ChangeListener<ViewMode>) (observable, oldValue, newValue) -> {
         refreshDisabled();
      });
   }

   public void attachModel() {
      // Enables unconditionally without consulting evaluateDisabled.
      setDisabled(false);
   }

   public void detachModel() {
      setDisabled(true);
   }

   public void refreshDisabled() {
      boolean isDisabled = evaluateDisabled();
      setDisabled(isDisabled);
   }

   /**
    * The checks run in order: a missing project returns true at once, and the later rules only add
    * reasons to disable. For example, with SpeakerSetup as the selection class, a project open, a
    * speaker selected and the view mode SLICE, the result is disabled even if a subclass overrides
    * isAvailableInSliceMode to true, because the speaker check already set it.
    */
   protected boolean evaluateDisabled() {

      // if the action is invoked when no project is available then disable it
      if (isProjectDependentAction() && !isProjectCreated()) {
         return true;
      }

      // by default the action status is enabled!
      boolean disabled = false;

      // if the action is marked as SPL invalid, then add also the SPL computation state
      if (isSplInvalidAction()) {
         disabled = uiModel.getIndicators().isSplControlsDisabled();
      }

      // if there is an action selection class defined, then the action should be disabled
      // if there is no item of the selection class selected
      if (getActionSelectionClass() != null) {

         // disable the action is nothing of the selection class is selected
         disabled |= !selectionUIService.isSelected(getActionSelectionClass());

         // disable the action if it is related tor speakers and
         // the slice mode is enabled
         if (getActionSelectionClass().isAssignableFrom(SpeakerSetup.class)) {
            disabled |= uiModel.getViewMode() == ViewMode.SLICE;
         }
      }

      // in Slice Mode the action is disabled unless it is available there
      if (uiModel.getViewMode() == ViewMode.SLICE && !isAvailableInSliceMode()) {
         disabled = true;
      }

      return disabled;
   }

   public void updateText() {
      if (bundleKey == null) {
         return;
      }

      String textKey = bundleKey + ".text";
      if (actionsBundle.containsKey(textKey)) {
         String text = actionsBundle.getString(textKey);
         setText(text);
      } else {
         // If the key is missing, the previous text is left in place.
         LOGGER.warn("No text resource bundle for action " + actionId + " in Action.properties!");
      }

   }

   public void updateTooltip() {
      if (bundleKey == null) {
         return;
      }

      String tooltipKey = bundleKey + ".tooltip";
      if (actionsBundle.containsKey(tooltipKey)) {

         StringBuilder bld = new StringBuilder();
         bld.append(actionsBundle.getString(tooltipKey));

         if (getAccelerator() != null) {
            String shortcutKey = getAccelerator().getDisplayText();
            if (Strings.isNotBlank(shortcutKey)) {
               // If the tooltip value is empty, the separator is skipped so the tooltip does not
               // start with blanks. For example, "Open project" with a Ctrl+O accelerator becomes
               // "Open project  (Ctrl+O)".
               if (bld.length() > 0) {
                  bld.append("  ");
               }
               bld.append("(" + shortcutKey + ")");
            }
         }

         setLongText(bld.toString());
      } else {
         LOGGER.warn("No tooltip resource bundle for action " + actionId + " in Action.properties!");
      }

   }
}
