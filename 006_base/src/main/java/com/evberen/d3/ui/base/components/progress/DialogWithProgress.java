package com.evberen.d3.ui.base.components.progress;

import javafx.concurrent.Task;
import javafx.scene.control.Dialog;

/**
 * This class slightly modifies the standard Dialog to add progress 
 * indication for any lengthy background processes which may be run
 * in the Dialog.  When a Task is run via this Dialog's runWithProgress
 * method, its message and any running/cancelled/failed/succeeded state
 * will be reflected in the Dialog's body.  If progress/content is shown,
 * the rest of the DialogPane's "content" will be disabled until the
 * progress completes (via success, failure or cancellation).
 */
public class DialogWithProgress<R> extends Dialog<R> {

  private DialogPaneProgressWrapper progressWrapper;

  public DialogWithProgress() {
    super();
    // The wrapper has to be created after super() so that later setContent calls on this pane are
    // wrapped with the progress overlay.
    progressWrapper = new DialogPaneProgressWrapper(getDialogPane());
  }

  /**
   * This runs the task on a background thread. The body is disabled until the task succeeds, fails
   * or is cancelled.
   */
  public void runWithProgress(Task<?> task) {
    progressWrapper.runWithProgress(task);
  }
}
