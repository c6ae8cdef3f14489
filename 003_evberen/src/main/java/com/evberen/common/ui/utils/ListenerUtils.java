package com.evberen.common.ui.utils;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Scene;

/**
 * JavaFX listener helper for observables that live longer than the scene they are bound to.
 *
 * <p>The listener is attached to the observable while {@code sceneProperty} holds a scene, and removed from it
 * again once the scene becomes {@code null}. That keeps longer-lived observables from holding on to views that
 * have been removed from the scene graph. With {@code invokeAfterAdd} the listener is additionally fired once
 * right after it was added.</p>
 */
public class ListenerUtils {

	/**
	 * Delegates with invokeAfterAdd set to true, so the listener also runs once each time a scene
	 * is attached.
	 */
	public static void addInvalidationListener(ReadOnlyObjectProperty<Scene> sceneProperty, Observable observable, InvalidationListener listener) {
		addInvalidationListener(sceneProperty, observable, listener, true);
	}

	public static <T> void addChangeListener(ReadOnlyObjectProperty<Scene> sceneProperty, ObservableValue<T> observable, ChangeListener<T> listener) {
		addChangeListener(sceneProperty, observable, listener, true);
	}

	public static <T> void addListChangeListener(ReadOnlyObjectProperty<Scene> sceneProperty, ObservableList<T> observable, ListChangeListener<T> listener) {
		addListChangeListener(sceneProperty, observable, listener, true);
	}

	public static void addInvalidationListener(ReadOnlyObjectProperty<Scene> sceneProperty, Observable observable, InvalidationListener listener,
			boolean invokeAfterAdd) {
		// Scene changes made after this call are seen by the listener below; a scene that is
		// already set now is handled right after it is registered.
		sceneProperty.addListener((InvalidationListener) e -> {
			if (sceneProperty.get() == null) {
				observable.removeListener(listener);
			} else {
				// Each switch from one non-null scene to another adds the listener again without
				// removing it first, so it can end up registered more than once.
				observable.addListener(listener);
				if (invokeAfterAdd) {
					listener.invalidated(observable);
				}
			}
		});
		if (sceneProperty.get() != null) {
			observable.addListener(listener);
			if (invokeAfterAdd) {
				listener.invalidated(observable);
			}
		}
	}

	public static <T> void addChangeListener(ReadOnlyObjectProperty<Scene> sceneProperty, ObservableValue<T> observable, ChangeListener<T> listener, boolean invokeAfterAdd) {
		sceneProperty.addListener((InvalidationListener) e -> {
			if (sceneProperty.get() == null) {
				observable.removeListener(listener);
			} else {
				observable.addListener(listener);
				if (invokeAfterAdd) {
					// Old and new value are the same current value, so a listener that ignores
					// equal values must not be used with invokeAfterAdd.
					listener.changed(observable, observable.getValue(), observable.getValue());
				}
			}
		});
		if (sceneProperty.get() != null) {
			observable.addListener(listener);
			if (invokeAfterAdd) {
				listener.changed(observable, observable.getValue(), observable.getValue());
			}
		}
	}

	public static <T> void addListChangeListener(ReadOnlyObjectProperty<Scene> sceneProperty, ObservableList<T> observable, ListChangeListener<T> listener, boolean invokeAfterAdd) {
		sceneProperty.addListener((InvalidationListener) e -> {
			if (sceneProperty.get() == null) {
				observable.removeListener(listener);
			} else {
				observable.addListener(listener);
				if (invokeAfterAdd) {
					// The listener gets a null change object here, so it must handle null before
					// it calls next() or reads the change.
					listener.onChanged(null);
				}
			}
		});
		if (sceneProperty.get() != null) {
			observable.addListener(listener);
			if (invokeAfterAdd) {
				listener.onChanged(null);
			}
		}
	}
}
