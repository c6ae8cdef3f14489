/*
 * File screenshot action for the SPL distribution tool panel. It delegates to
 * SPLDistribScreenshotService, and when that returns null because the dialog is not open, no save
 * dialog is shown.
 */
package com.evberen.d3.ui.base.actions.screenshots.spl;

import com.evberen.d3.ui.base.actions.screenshots.AbstractScreenshotIntoFileAction;

import javafx.scene.image.Image;

import javax.inject.Inject;

/**
 * Save spl distribution tool panel to file  
 */
public class SPLDistribScreenshotFileAction extends AbstractScreenshotIntoFileAction {
  
  //==============================================================================================
  // - FIELDS

  @Inject
  private SPLDistribScreenshotService screenshotService;

  //==============================================================================================
  // - ACTION

  @Override
  protected Image createScreenshot() {
    return screenshotService.createScreenshot();
  }
  
}
