/*
 * Clipboard screenshot action for the main view: createScreenshot delegates to the injected
 * MainViewScreenshotService, and the base class copies the returned image to the system clipboard.
 */
package com.evberen.d3.ui.base.actions.screenshots.mainview;

import com.evberen.d3.ui.base.actions.screenshots.AbstractScreenshotIntoClipboardAction;

import javafx.scene.image.Image;

import javax.inject.Inject;

public class MainViewScreenshotClipboardAction extends AbstractScreenshotIntoClipboardAction {
  
  //==============================================================================================
  // - FIELDS
  
  @Inject
  private MainViewScreenshotService screenshotService;
  
  @Override
  protected Image createScreenshot() {
    return screenshotService.createScreenshot();
  }

}
