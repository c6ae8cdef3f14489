package com.evberen.common.javafx.utils;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Short visual feedback on a node: a red shake when input is refused, a green glow when it is accepted.
 */
public final class EffectUtils {

	private EffectUtils() {
	}

	/**
	 * Shakes the node sideways with a red glow.
	 */
	public static void refusalEffect(Node node) {
		node.setEffect(new DropShadow(8, Color.RED));
		// The shake moves around the current translateX and ends there, so a node already shifted
		// returns to its place.
		double x = node.getTranslateX();
		// Moves 5 px left, right, then left, over 200 ms.
		Timeline shake = new Timeline(
				new KeyFrame(Duration.ZERO, new KeyValue(node.translateXProperty(), x)),
				new KeyFrame(Duration.millis(50), new KeyValue(node.translateXProperty(), x - 5)),
				new KeyFrame(Duration.millis(100), new KeyValue(node.translateXProperty(), x + 5)),
				new KeyFrame(Duration.millis(150), new KeyValue(node.translateXProperty(), x - 5)),
				new KeyFrame(Duration.millis(200), new KeyValue(node.translateXProperty(), x)));
		// Any effect the node had before is replaced and not restored.
		shake.setOnFinished(e -> node.setEffect(null));
		shake.play();
	}

	/**
	 * Lets the node glow green for a moment.
	 */
	public static void acceptanceEffect(Node node) {
		DropShadow glow = new DropShadow(8, Color.LIMEGREEN);
		node.setEffect(glow);
		// The glow radius shrinks from 8 to 0 over 400 ms.
		Timeline fade = new Timeline(
				new KeyFrame(Duration.ZERO, new KeyValue(glow.radiusProperty(), 8)),
				new KeyFrame(Duration.millis(400), new KeyValue(glow.radiusProperty(), 0)));
		fade.setOnFinished(e -> node.setEffect(null));
		fade.play();
	}
}
