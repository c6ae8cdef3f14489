/*
 * Snapshots the node with id MainViewer in the primary stage's scene. When a sub array setup or a
 * speaker setup is selected, it also copies a snapshot of the matching inspector panel onto that
 * image, pixel by pixel. The main snapshot is modified in place and returned.
 */
package com.evberen.d3.ui.base.actions.screenshots.mainview;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.ui.base.services.SelectionUIService;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

public class MainViewScreenshotService {
  
  //==============================================================================================
  // - FIELDS

  public static final int TOP_MARGIN    = 50;
  public static final int RIGHT_MARGIN  = 50;
  
  @Inject
  @Named("primaryStage")
  private Stage            mainStage;
  
  @Inject
  private SelectionUIService selectionUIService;
  
  public Image createScreenshot() {
    
    Scene mainScene = mainStage.getScene();
    SnapshotParameters sp = new SnapshotParameters();
    
    Node mainNode = mainScene.lookup("#MainViewer");
    WritableImage img = mainNode.snapshot(sp, null);
    
    //Snapshot of the selected speaker setup / sub array setup inspector:
    Node inspectorNode = null;
    // A sub array setup selection is checked first, so it wins over a speaker setup selection.
    if(this.selectionUIService.isSelected(SubArraySetup.class)) {
      inspectorNode = mainScene.lookup("#SubArraySetupInspector");  
    }
    else if(this.selectionUIService.isSelected(SpeakerSetup.class)) {
      inspectorNode = mainScene.lookup("#SpeakerSetupInspector");
    }
    
    if(inspectorNode!=null) {
      WritableImage speakerInspectorImg = inspectorNode.snapshot(sp, null);
  
      //Write speaker setup inspector snapshot into the main viewer image
      for(int i=0;i<speakerInspectorImg.getWidth();i++) {
        for(int j=0;j<speakerInspectorImg.getHeight();j++) {
          Color c = speakerInspectorImg.getPixelReader().getColor(i, j);
          int wx = i+RIGHT_MARGIN;
          int wy = j+TOP_MARGIN;
          // Pixels outside the main image are skipped. With an 800x600 main image and a 300x600
          // inspector, columns land at x 50 to 349, but only rows 0 to 549 fit, so the bottom 50
          // rows are cut off.
          if(wx<img.getWidth() && wy<img.getHeight()) {
            img.getPixelWriter().setColor(wx, wy, c);
          }
        }
      }
    }
    
    return img;
  }
  
  

}
