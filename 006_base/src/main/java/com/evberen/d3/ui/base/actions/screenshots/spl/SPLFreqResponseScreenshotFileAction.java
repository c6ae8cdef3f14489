/*
 * File screenshot action for the SPL frequency response chart panel. It delegates to
 * SPLFreqResponseScreenshotService, and when that returns null because the dialog is not open, no
 * save dialog is shown.
 */
package com.evberen.d3.ui.base.actions.screenshots.spl;

import com.evberen.d3.ui.base.actions.screenshots.AbstractScreenshotIntoFileAction;

import javafx.scene.image.Image;

import javax.inject.Inject;

/**
 * Save frequency chart panel to file  
 */
public class SPLFreqResponseScreenshotFileAction extends AbstractScreenshotIntoFileAction  {
  
  //==============================================================================================
  // - FIELDS
  
  @Inject
  private SPLFreqResponseScreenshotService screenshotService;
  
  //==============================================================================================
  // - ACTION

  @Override
  protected Image createScreenshot() {
    return screenshotService.createScreenshot();
  }
  
}
