package com.evberen.d3.ui.base.actions.selection;

/**
 * Select all entities 
 */
public class SelectAllAction extends AbstractSelectionAction {

  public SelectAllAction() {
    // Performs no action when run.
    super("selectall");
  }
  
  @Override
  public void performAction() {
    //Not implemented: does nothing
  }

}
