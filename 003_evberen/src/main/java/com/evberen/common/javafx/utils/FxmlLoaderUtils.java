package com.evberen.common.javafx.utils;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

/**
 * Loads the FXML of a custom control: the object is root and controller at once
 * (the FXML uses {@code <fx:root>} and no {@code fx:controller}).
 */
public final class FxmlLoaderUtils {

	private FxmlLoaderUtils() {
	}

	/**
	 * Loads the FXML named {@code fxmlName}, found next to the class of {@code rootAndController}.
	 *
	 * @param fxmlLoader        loader to use
	 * @param fxmlName          FXML file name, relative to the package of the object's class
	 * @param rootAndController the root node and controller
	 * @param bundleBaseName    base name of the resource bundle, may be null
	 */
	public static void loadFxml(FXMLLoader fxmlLoader, String fxmlName, Object rootAndController, String bundleBaseName)
			throws IOException {
		// getBundle throws MissingResourceException when no bundle has this base name.
		ResourceBundle bundle = bundleBaseName == null ? null : ResourceBundle.getBundle(bundleBaseName);
		loadFxml(fxmlLoader, fxmlName, rootAndController, bundle);
	}

	/**
	 * Loads the FXML named {@code fxmlName}, found next to the class of {@code rootAndController}.
	 *
	 * @param fxmlLoader        loader to use
	 * @param fxmlName          FXML file name, relative to the package of the object's class
	 * @param rootAndController the root node and controller
	 * @param bundle            resource bundle, may be null
	 */
	public static void loadFxml(FXMLLoader fxmlLoader, String fxmlName, Object rootAndController, ResourceBundle bundle)
			throws IOException {
		URL location = findResource(rootAndController.getClass(), fxmlName);
		if (location == null) {
			throw new IOException("FXML not found: " + fxmlName + " (next to " + rootAndController.getClass().getName() + ")");
		}
		fxmlLoader.setLocation(location);
		// A null bundle leaves the loader's current resources in place.
		if (bundle != null) {
			fxmlLoader.setResources(bundle);
		}
		// Root and controller must be set before load(); with a controller set here, the FXML must
		// not name one itself.
		fxmlLoader.setRoot(rootAndController);
		fxmlLoader.setController(rootAndController);
		fxmlLoader.load();
	}

	/** Looks for the name next to the class, then next to its super classes (anonymous subclasses). */
	private static URL findResource(Class<?> clazz, String name) {
		// The object's own class is tried first, so its file wins over one of the same name next
		// to a super class.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			URL url = c.getResource(name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}
}
