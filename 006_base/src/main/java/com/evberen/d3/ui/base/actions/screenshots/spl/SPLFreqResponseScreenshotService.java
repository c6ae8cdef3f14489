/*
 * Captures the chart panel of the SPL frequency response tool dialog, which it finds among the
 * dialogs the scene manager reports as open. When no such dialog is open, it returns null.
 */
package com.evberen.d3.ui.base.actions.screenshots.spl;

import com.evberen.d3.ui.base.components.dialogs.spl.SPLFreqResponseToolDialog;
import com.evberen.d3.ui.base.services.SceneManagerUIService;

import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import javax.inject.Inject;

public class SPLFreqResponseScreenshotService {
  
  //==============================================================================================
  // - FIELDS

  @Inject
  private SceneManagerUIService sceneManager;

  //==============================================================================================
  // - ACTION

  public Image createScreenshot() {
    
    WritableImage image = null;
    
    SPLFreqResponseToolDialog splToolDialog = sceneManager.getOpenedDialog(SPLFreqResponseToolDialog.class);
    if(splToolDialog != null) {
      
      // The panel is looked up by CSS id inside the dialog pane rather than the main scene, so the
      // search covers only that dialog's nodes.
      Node distribPanel = splToolDialog.getDialogPane().lookup("#SplFreqResponsePanel");
      
      SnapshotParameters sp = new SnapshotParameters();
      image = distribPanel.snapshot(sp, null);    
    }
    
    return image;
  }
  
}
