/*
 * Clipboard screenshot action for the SPL frequency response chart panel. It delegates to
 * SPLFreqResponseScreenshotService, which returns null when that dialog is not open; in that case
 * the base action leaves the clipboard as it is.
 */
package com.evberen.d3.ui.base.actions.screenshots.spl;

import com.evberen.d3.ui.base.actions.screenshots.AbstractScreenshotIntoClipboardAction;

import javafx.scene.image.Image;

import javax.inject.Inject;

/**
 * Save frequency chart panel to clipboard  
 */
public class SPLFreqResponseScreenshotClipboardAction extends AbstractScreenshotIntoClipboardAction {
  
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
