/*
 * Keeps a height in metres for each audience face, plus settings for uniform heights, and notifies
 * registered listeners when those uniform settings change. Per-face heights sit in a HashMap keyed
 * by Composite; adding a face that is already present overwrites its height, and no listener hears
 * about per-face changes. The setters for the uniform flag, the uniform type and the custom height
 * each store the new value and then call every listener in registration order. The initial height
 * given to newly added faces changes without any notification.
 */
package com.evberen.d3.model.project.coverage;

import com.evberen.d3.model.project.coverage.events.AudienceHeightChangedListener;
import com.evberen.d3.model.project.venue.shell.base.Composite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudienceHeightSettings {
	/**
	 * default audience height
	 */
	public static final double DEFAULT_AUDIENCE_HEIGHT = 1.6;

	public enum AudienceHeightType {STANDING, SEATING, CUSTOM, NONE}

	//Map of Audience Composite -> height (m)
	private final Map<Composite<?>, Double> faceToHeightMap;

	//holds the initial audience height for new faces added to the audience region
	private double initialHeight = DEFAULT_AUDIENCE_HEIGHT;

	//are audience heights uniform.
	private boolean uniform = true;
	//ifuniform is true, then this type is valid
	private AudienceHeightType uniformType = AudienceHeightType.STANDING;
	//ifuniform is true & type is custom, then this value is valid
	private double customHeight = DEFAULT_AUDIENCE_HEIGHT;

	private final List<AudienceHeightChangedListener> listeners = new ArrayList<>();

	/**
	 * Lookups depend on how Composite defines equals and hashCode, so two equal composites share
	 * one height entry.
	 */
	public AudienceHeightSettings() {
		this.faceToHeightMap = new HashMap<>();
	}

	public void addFace(Composite<?> face, Double value) {
		faceToHeightMap.put(face, value);
	}

	/**
	 * Returns null when the face has no entry, so callers either check containsFace first or must
	 * handle null.
	 */
	public Double getFaceHeight(Composite<?> face) {
		return faceToHeightMap.get(face);
	}

	public void removeFace(Composite<?> face) {
		faceToHeightMap.remove(face);
	}

	public boolean containsFace(Composite<?> face) {
		return faceToHeightMap.containsKey(face);
	}

	public double getInitialHeight() {
		return initialHeight;
	}

	public void setInitialHeight(double initialHeight) {
		this.initialHeight = initialHeight;
	}

	/**
	 * Listeners are called on every call, even when the value does not change, and they receive
	 * both the old and the new value.
	 */
	public void setUniform(boolean uniform) {
		boolean oldValue = this.uniform;
		this.uniform = uniform;
		invokeUniformChanged(oldValue, uniform);
	}

	public boolean isUniform() {
		return uniform;
	}

	/**
	 * Unlike the other setters, this one passes listeners only the new type, and it also fires
	 * when the type is unchanged.
	 */
	public void setUniformType(AudienceHeightType type) {
		this.uniformType = type;
		invokeUniformTypeChanged(type);
	}

	public AudienceHeightType getUniformType() {
		return uniformType;
	}

	public void setCustomHeight(double customHeight) {
		double oldHeight = this.customHeight;
		this.customHeight = customHeight;
		invokeCustomHeightChanged(oldHeight, customHeight);
	}

	public double getCustomHeight() {
		return customHeight;
	}

	public void addListener(AudienceHeightChangedListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AudienceHeightChangedListener listener) {
		listeners.remove(listener);
	}

	//======================== INVOCATIONS =======================
	private void invokeUniformChanged(boolean oldValue, boolean newValue) {
		// The for-each walks the live ArrayList, so a listener that adds or removes listeners
		// during the callback causes a ConcurrentModificationException.
		for (AudienceHeightChangedListener listener : listeners) {
			listener.handleUniformChanged(oldValue, newValue);
		}
	}

	private void invokeUniformTypeChanged(AudienceHeightType type) {
		for (AudienceHeightChangedListener listener : listeners) {
			listener.handleUniformTypeChanged(type);
		}
	}

	private void invokeCustomHeightChanged(double oldHeight, double newHeight) {
		for (AudienceHeightChangedListener listener : listeners) {
			listener.handleCustomHeightChanged(oldHeight, newHeight);
		}
	}
}
