package com.evberen.d3.ui.base.components.progress;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * Wraps the content of a DialogPane in a StackPane together with a
 * ProgressPane overlay.  Used directly with a DialogPane or via
 * composition by DialogWithProgress.
 */
public class DialogPaneProgressWrapper {

  private ProgressPane progressPane;
  private boolean ignoreChanges;
  
  public DialogPaneProgressWrapper(DialogPane dialogPane) {
    StackPane rootPane = new StackPane();
    rootPane.setPrefSize(Double.MAX_VALUE, Double.MAX_VALUE);

    // Custom ProgressPane is necessary to disable the DialogPane's other child
    // nodes while progress is running.
    progressPane = new ProgressPane() {
      @Override
      protected void showProgress() {
        for (Node node : dialogPane.getChildren()) {
          // rootPane holds the content and the progress overlay, so it stays enabled. Only the
          // pane's other children, such as the buttons, are disabled.
          if (!node.equals(rootPane)) {
            node.setDisable(true);
          }
        }
        super.showProgress();
      }
      @Override
      protected void hideProgress() {
        for (Node node : dialogPane.getChildren()) {
          if (!node.equals(rootPane)) {
            node.setDisable(false);
          }
        }
        super.hideProgress();
      }
    };

    // Whenever new content is set, wrap it in the StackPane together with the
    // progress pane; the flag avoids reacting to our own setContent call
    dialogPane.contentProperty()
      .addListener((ChangeListener<Node>) (obs, oldContent, newValue) -> {
        if (!ignoreChanges) {
          // The flag guards against re-entry. The setContent(rootPane) call below fires this
          // listener again, and without the guard rootPane would try to wrap itself.
          ignoreChanges = true;
  
          Node newContent = newValue;
          // Null content is left as it is, and the previous wrapper is dropped by the dialog.
          if (newContent != null) {
            // Content panes are allowed to grow so that they fill the StackPane, and the overlay
            // covers the same area.
            if (newContent instanceof Pane) {
              ((Pane) newContent).setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            }
            rootPane.getChildren().setAll(newContent, progressPane);
            dialogPane.setContent(rootPane);
          }
          
          ignoreChanges = false;
        }
      });
  }
  
  public void runWithProgress(Task<?> task) {
    progressPane.runWithProgress(task);
  }
  
}
