package com.evberen.common.javafx.utils;

import java.io.InputStream;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;

/**
 * General JavaFX helpers: images, FX thread hand-over and showing / hiding of nodes.
 */
public final class FxUtils {

	private FxUtils() {
	}

	/**
	 * Loads an image that lies next to the given class.
	 *
	 * @param clazz class the name is resolved against
	 * @param name  file name relative to the package of the class
	 * @return the image
	 * @throws IllegalArgumentException when there is no such resource
	 */
	public static Image loadImage(Class<?> clazz, String name) {
		// A name without a leading slash is resolved against the class's package, one with a slash
		// from the classpath root.
		InputStream in = clazz.getResourceAsStream(name);
		if (in == null) {
			throw new IllegalArgumentException("Image not found: " + name + " (next to " + clazz.getName() + ")");
		}
		return new Image(in);
	}

	/**
	 * Runs the given code on the FX application thread: at once when called from it, later otherwise.
	 */
	public static void ensureFxThread(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			// From the FX thread the work is done before this method returns; from any other
			// thread it is only queued.
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	/**
	 * Shows or hides a node; a hidden node takes no room in its layout.
	 */
	public static void toggleControl(Node node, boolean visible) {
		if (node == null) {
			return;
		}
		node.setVisible(visible);
		// Unmanaged nodes are left out of layout; hiding alone would still leave their space
		// empty.
		node.setManaged(visible);
	}

	/**
	 * Removes a child from a group on the FX application thread.
	 */
	public static void removeChildInFxThread(Group parent, Node child) {
		if (parent == null || child == null) {
			return;
		}
		ensureFxThread(() -> parent.getChildren().remove(child));
	}
}
