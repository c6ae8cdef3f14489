/*
 * Takes an image from a subclass and places it on the system clipboard. Subclasses supply the
 * image through createScreenshot. performAction calls it and, when the result is not null, wraps
 * it in clipboard content, clears the system clipboard and sets that content. Any Exception on
 * this path is logged rather than thrown to the caller.
 */
package com.evberen.d3.ui.base.actions.screenshots;

import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action for taking a snapshot screenshot and saving it to system clipboard 
 */
public abstract class AbstractScreenshotIntoClipboardAction extends AbstractD3Action {
  
  //==============================================================================================
  // - FIELDS
  
  private static final Logger LOGGER   = LoggerFactory.getLogger(AbstractScreenshotIntoClipboardAction.class);
  
  
  //==============================================================================================
  // - INIT & CONFIG
  
  public AbstractScreenshotIntoClipboardAction() {
    // Action id for the base class; the subclasses here declare no constructor, so they all use
    // this id.
    super("screenshotintoclipboard");
    
    setMAFontIcon(MAFont.Glyph.SCREENSHOT_CLIPBOARD, Color.BLACK);
  }
  
  
  //==============================================================================================
  // - ABSTRACT

  protected abstract Image createScreenshot();
  
  //==============================================================================================
  // - ACTION

  @Override
  public void performAction() {
    LOGGER.info("Executed screenshot into clipboard action...");
    try {
      
      // A null image means there is nothing to capture, for example when the source dialog is
      // closed, and the action then leaves the clipboard alone.
      Image img = createScreenshot();
      
      if(img != null) {
        ClipboardContent content = new ClipboardContent();
        content.putImage(img);
        
        Clipboard  cb = Clipboard.getSystemClipboard();
        cb.clear();
        cb.setContent(content);
      }
      
      
    }
    catch(Exception e) {
      LOGGER.error("Error in creating screenshot into clipboard!!!", e);
    } 
  }
  
  
  
  
}
