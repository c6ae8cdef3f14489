/*
 * File screenshot action for the main view: createScreenshot delegates to the injected
 * MainViewScreenshotService, and the base class asks for a file and saves the image as PNG.
 */
package com.evberen.d3.ui.base.actions.screenshots.mainview;

import com.evberen.d3.ui.base.actions.screenshots.AbstractScreenshotIntoFileAction;

import javafx.scene.image.Image;

import javax.inject.Inject;

public class MainViewScreenshotFileAction extends AbstractScreenshotIntoFileAction {
  
  //==============================================================================================
  // - FIELDS
  
  @Inject
  private MainViewScreenshotService screenshotService;
  
  @Override
  protected Image createScreenshot() {
    return screenshotService.createScreenshot();
  }

}
