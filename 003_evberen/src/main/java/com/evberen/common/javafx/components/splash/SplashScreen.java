package com.evberen.common.javafx.components.splash;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A start-up window: an image with the message and progress of the initialisation task below it.
 * When the task ends (succeeded, failed or cancelled) the window closes and the completion callback runs.
 */
public class SplashScreen {

	private final double width;
	private final double height;
	private final Image image;

	public SplashScreen(double width, double height, Image image) {
		this.width = width;
		this.height = height;
		this.image = image;
	}

	/**
	 * Shows the splash in the given stage, centred on the primary screen, until the task ends.
	 *
	 * @param stage       stage to show the splash in (undecorated)
	 * @param task        initialisation task; its message and progress are shown
	 * @param onCompleted run on the FX thread once the task has ended, whatever its state
	 */
	public void show(Stage stage, Task<?> task, Runnable onCompleted) {
		ImageView imageView = new ImageView(image);
		imageView.setFitWidth(width);
		imageView.setFitHeight(height);
		// The image is stretched to exactly width x height and is distorted if its aspect ratio
		// differs.
		imageView.setPreserveRatio(false);

		ProgressBar progressBar = new ProgressBar();
		// MAX_VALUE lets the bar fill the width of the status box.
		progressBar.setMaxWidth(Double.MAX_VALUE);
		progressBar.progressProperty().bind(task.progressProperty());

		Label messageLabel = new Label();
		messageLabel.textProperty().bind(task.messageProperty());
		messageLabel.setTextFill(Color.WHITE);

		VBox status = new VBox(4, messageLabel, progressBar);
		status.setStyle("-fx-padding: 8;");
		// USE_PREF_SIZE stops the StackPane from stretching the box over the whole image, so
		// BOTTOM_CENTER puts it at the bottom.
		status.setMaxHeight(VBox.USE_PREF_SIZE);
		StackPane.setAlignment(status, Pos.BOTTOM_CENTER);

		StackPane root = new StackPane(imageView, status);
		root.setPrefSize(width, height);

		// Task changes its state on the FX thread, so onCompleted runs there.
		task.stateProperty().addListener((obs, oldState, newState) -> {
			if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED
					|| newState == Worker.State.CANCELLED) {
				// Unbinding stops the task's properties from driving the controls of the closed
				// window.
				progressBar.progressProperty().unbind();
				messageLabel.textProperty().unbind();
				stage.hide();
				onCompleted.run();
			}
		});

		// initStyle throws once the stage has been shown, so it is only called on a stage that is
		// not showing.
		if (stage.getStyle() != StageStyle.UNDECORATED && !stage.isShowing()) {
			stage.initStyle(StageStyle.UNDECORATED);
		}
		stage.setScene(new Scene(root, width, height));
		Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
		// Centres on the visual bounds: on a 1920-wide screen, a 600-wide splash gets x = minX +
		// 660.
		stage.setX(bounds.getMinX() + (bounds.getWidth() - width) / 2.0);
		stage.setY(bounds.getMinY() + (bounds.getHeight() - height) / 2.0);
		stage.show();
	}
}
