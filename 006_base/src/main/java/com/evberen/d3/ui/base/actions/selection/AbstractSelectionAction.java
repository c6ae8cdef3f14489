/*
 * Base for the selection device actions. It prefixes each action id with "selectiondevice.", so
 * "next" becomes "selectiondevice.next". It disables the action while the UI context is VENUE or
 * the view mode is SLICE, on top of whatever the base action already disables.
 */
package com.evberen.d3.ui.base.actions.selection;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.services.SelectionUIService;

import javafx.beans.value.ChangeListener;

import javax.inject.Inject;

/**
 * Abstract class for the actions of the selection device tool 
 */
public abstract class AbstractSelectionAction extends AbstractD3Action {
  
  
  //==============================================================================================
  // - FIELDS
  
  @Inject
  protected Injector injector;
  
  @Inject
  protected SelectionUIService  selectionUIService;
  
  @Inject
  private UIModel                uiModel;
  
  //==============================================================================================
  // - INIT & CONFIG
  
  public AbstractSelectionAction(String actionId) {
    super("selectiondevice."+actionId);
  }
  
  @Override
  public void configure() {
    super.configure();
    
    // Re-evaluates the disabled state whenever the UI context changes. No listener is added here
    // for the view mode, so a view mode change alone does not trigger a refresh from this class.
    ChangeListener<UIContext> modeListener = (observable,oldValue,newValue) -> {refreshDisabled();};
    this.uiModel.contextProperty().addListener(modeListener);
  }
  
  //==============================================================================================
  // - ACTION
  
  @Override
  protected boolean evaluateDisabled() {
    boolean isDisabled = super.evaluateDisabled();
    
    isDisabled = isDisabled 
                 || this.uiModel.getContext()==UIContext.VENUE 
                 || this.uiModel.getViewMode()==ViewMode.SLICE;
    
    return isDisabled;
  }

}
