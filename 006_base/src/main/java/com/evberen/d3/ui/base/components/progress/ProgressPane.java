/*
 * Shows a white overlay with a progress indicator and the task's message while a JavaFX Task runs
 * in the background, then fades the overlay out. runWithProgress shows the overlay at once, hooks
 * the task's state events to showProgress and hideProgress, copies the task message into the
 * label, and starts the task on its own single-thread executor. The fadeTransition field is set
 * only while a fade-out plays, which lets showProgress cancel that fade and restore the opaque
 * background.
 */
package com.evberen.d3.ui.base.components.progress;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class ProgressPane extends StackPane {

  private static final Color BKG_COLOR = Color.WHITE;
  
  private ProgressIndicator progressIndicator;
  private Label progressLabel;
  private Transition fadeTransition;
  
  public ProgressPane() {
    VBox layout = new VBox(20);
    layout.setAlignment(Pos.CENTER);
    getChildren().add(layout);

    progressIndicator = new ProgressIndicator();

    progressLabel = new Label();
    progressLabel.setAlignment(Pos.BASELINE_CENTER);
    
    layout.getChildren().addAll(progressIndicator, progressLabel);
    
    // Start off not visible
    setVisible(false);
  }
  
  public void runWithProgress(Task<?> task) {
    if (task == null) {
      return;
    }
    
    // Shown before the task starts, so the overlay appears even if the RUNNING event comes later;
    // that handler then finds it visible and returns early.
    showProgress();
    task.addEventHandler(WorkerStateEvent.WORKER_STATE_RUNNING, event -> showProgress());
    task.addEventHandler(WorkerStateEvent.WORKER_STATE_CANCELLED, event -> hideProgress());
    task.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, event -> hideProgress());
    task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, event -> hideProgress());

    task.messageProperty().addListener((observable, oldVal, newVal) -> progressLabel.setText(newVal));
    
    // Each call makes a new one-thread executor; shutdown after execute still lets the queued task
    // finish, then lets the thread end.
    ExecutorService executorService = Executors.newFixedThreadPool(1);
    executorService.execute(task);
    executorService.shutdown();
  }
  
  protected void showProgress() {
    // Already fully shown with no fade playing, so there is nothing to change.
    if (isVisible() && fadeTransition == null) {
      return;
    }
    // Stopping a running fade keeps its onFinished from hiding the pane; the background is then
    // reset to opaque below.
    if (fadeTransition != null) {
      fadeTransition.stop();
      fadeTransition = null;
    }
    
    setBackground(new Background(new BackgroundFill(BKG_COLOR, CornerRadii.EMPTY, Insets.EMPTY)));
    progressIndicator.setVisible(true);
    progressLabel.setVisible(true);

    setVisible(true);
  }
  
  protected void hideProgress() {
    if (!isVisible()) {
      return;
    }
    
    progressIndicator.setVisible(false);
    progressLabel.setVisible(false);
    
    // Animate the fade of the contents
    Transition transition = new Transition() {
      { // instance initializer
        setCycleDuration(Duration.millis(500));
        setInterpolator(Interpolator.LINEAR);
      }
      @Override
      protected void interpolate(double frac) {
        // Alpha falls linearly from 1 to 0; at frac 0.5, which is 250 ms in, the background is
        // white at half opacity.
        Color color = new Color(BKG_COLOR.getRed(), BKG_COLOR.getGreen(), BKG_COLOR.getBlue(), 1 - frac);
        setBackground(new Background(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)));
      }
    };
    // Only after the fade completes does the pane become invisible and fadeTransition become null,
    // so showProgress can tell a settled pane from a fading one.
    transition.setOnFinished(event -> {
      fadeTransition = null;
      setVisible(false);
    });
    fadeTransition = transition;
    transition.play();
  }
  
}
