package com.evberen.d3.ui.base.components.popups;

import java.net.URL;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.PopupControl;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.layout.VBox;

/**
 * A popup window which can be moved around the screen with the mouse.
 */
public class MovablePopup extends PopupControl {

  private VBox rootLayout;

  private double dragDeltaX;
  private double dragDeltaY;
  
  public MovablePopup(String title) {
    URL cssUrl = getClass().getResource("MovablePopup.css"); 
    
    rootLayout = new VBox();
    rootLayout.getStyleClass().add("movable-popup");
    rootLayout.getStylesheets().add(cssUrl.toExternalForm());

    Label titleLabel = new Label(title);
    titleLabel.getStyleClass().add("title");
    titleLabel.setMaxWidth(Double.MAX_VALUE);
    titleLabel.setMouseTransparent(true); // Avoids interfering with click/drag handling
    rootLayout.getChildren().add(titleLabel);

    // Dragging is handled on the popup itself, working off the popup's screen coordinates.
    addEventHandler(MouseDragEvent.MOUSE_PRESSED, e -> {
      // This stores the offset from the cursor to the popup's top-left corner. Dragging keeps that
      // offset, so the popup does not jump to the cursor.
      dragDeltaX = getX() - e.getScreenX();
      dragDeltaY = getY() - e.getScreenY();
      getScene().setCursor(Cursor.MOVE);
    });
    addEventHandler(MouseDragEvent.MOUSE_DRAGGED, e -> {
      setX(e.getScreenX() + dragDeltaX);
      setY(e.getScreenY() + dragDeltaY);
    });    
    addEventHandler(MouseDragEvent.MOUSE_RELEASED, e -> {
      getScene().setCursor(Cursor.DEFAULT);
    });

    // The root is installed after the handlers are added. The stylesheet resource must exist, or
    // the toExternalForm call throws.
    getScene().setRoot(rootLayout);
  }
  
  /**
   * Sets the content for the body of the MovablePopup.  This will replace
   * any previously set content. 
   */
  public void setContent(Node content) {
    // Index 0 is always the title label. Any existing body sits at index 1 and is replaced, so
    // there is at most one body node.
    if (rootLayout.getChildren().size() > 1) {
      rootLayout.getChildren().remove(1);
    }
    rootLayout.getChildren().add(content);
  }
  
}
