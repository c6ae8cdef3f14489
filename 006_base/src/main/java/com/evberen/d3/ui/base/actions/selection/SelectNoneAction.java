/*
 * Clears the current selection through the selection service inherited from the abstract selection
 * action.
 */
package com.evberen.d3.ui.base.actions.selection;

/**
 * Deselect all entities 
 */
public class SelectNoneAction extends AbstractSelectionAction {

  public SelectNoneAction() {
    super("selectnone");
  }
  
  
  @Override
  public void performAction() {
    this.selectionUIService.selectNone();
  }

}
