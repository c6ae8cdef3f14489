/*
 * Clipboard screenshot action for the SPL distribution tool panel. It delegates to
 * SPLDistribScreenshotService, which returns null when that dialog is not open; in that case the
 * base action leaves the clipboard as it is.
 */
package com.evberen.d3.ui.base.actions.screenshots.spl;

import com.evberen.d3.ui.base.actions.screenshots.AbstractScreenshotIntoClipboardAction;

import javafx.scene.image.Image;

import javax.inject.Inject;

/**
 * Save spl distribution tool panel to clipboard  
 */
public class SPLDistribScreenshotClipboardAction extends AbstractScreenshotIntoClipboardAction {
  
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
