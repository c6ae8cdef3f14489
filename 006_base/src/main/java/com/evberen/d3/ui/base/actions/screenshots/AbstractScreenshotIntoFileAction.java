/*
 * Takes an image from a subclass and writes it as a PNG file that the user picks. performAction
 * first asks createScreenshot for the image. Only if one exists does it open the save dialog from
 * the injected dialog factory. It then converts the JavaFX image to an AWT BufferedImage and
 * writes it with ImageIO. A null image or a null file from the dialog ends the action quietly.
 * Only IOException is caught and logged; other exceptions reach the caller.
 */
package com.evberen.d3.ui.base.actions.screenshots;

import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action for taking a snapshot screenshot and saving it to a file as PNG image 
 */
public abstract class AbstractScreenshotIntoFileAction extends AbstractD3Action {
  
  //==============================================================================================
  // - FIELDS
  
  private static final Logger LOGGER   = LoggerFactory.getLogger(AbstractScreenshotIntoFileAction.class);
  
  @Inject
  private DialogFactoryService dialogFactoryService;
  
  //==============================================================================================
  // - INIT & CONFIG
  
  public AbstractScreenshotIntoFileAction() {
    super("screenshotintofile");
    
    setMAFontIcon(MAFont.Glyph.SCREENSHOT_FILE, Color.BLACK);
  }
  
  
  //==============================================================================================
  // - ABSTRACT

  protected abstract Image createScreenshot();

  
  //==============================================================================================
  // - ACTION

  @Override
  public void performAction() {
    LOGGER.info("Executed screenshot into file action...");
   
    try {
      
      Image img = createScreenshot();
      
      if(img != null) {
        // The image is captured before the dialog opens, so the file holds the state at the moment
        // the action ran, not after the user picked a file.
        File pngFile = dialogFactoryService.showSaveImageChooseDialog("png");
        if(pngFile != null) {
          BufferedImage nodeImage = SwingFXUtils.fromFXImage(img, null);
          ImageIO.write(nodeImage, "png", pngFile);
        }
      } 
      
    }
    catch(IOException e) {
      LOGGER.error("Error in creating screenshot into file!!!", e);
    } 
  }

}
