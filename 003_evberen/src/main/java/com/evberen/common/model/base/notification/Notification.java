package com.evberen.common.model.base.notification;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Immutable record of one change: who sent it, its kind, the property name, and the old and new
 * values.
 */
public class Notification {

	/** Notifier that sends this notification. */
	private Notifier notifier;
	/** Kind of change. */
	private NotificationType type;
	/** Name of the property that changed. */
	private String propertyName;
	/** Old value of the changed property. */
	private Object oldValue;
	/** New value of the changed property. */
	private Object newValue;

	public Notification(Notifier notifier, NotificationType type, String property, Object oldValue,
			Object newValue) {
		this.notifier = notifier;
		this.type = type;
		this.propertyName = property;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Notifier getNotifier() {
		return notifier;
	}

	public NotificationType getNotificationType() {
		return type;
	}

	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
	 * assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getNewValue() {
		return (T) newValue;
	}

	@SuppressWarnings("unchecked")
	public <T> T getOldValue() {
		return (T) oldValue;
	}

	/**
	 * False when the notifier is null; clazz must not be null.
	 */
	public boolean instanceOf(Class<?> clazz) {
		return getNotifier() != null && (clazz.isInstance(getNotifier()));
	}

	/**
	 * Check if the changed property has the given name.
	 * 
	 * @param nodeId
	 *            Name to compare to {@link #getPropertyName()} result.
	 * @return True if the names are equal.
	 */
	public boolean isChanged(String nodeId) {
		// A null property name never matches, not even a null nodeId.
		return getPropertyName() != null && getPropertyName().equals(nodeId);
	}

	/**
	 * Check if the notification has the given {@link NotificationType} and
	 * the changed property has the given name.
	 * 
	 * @param nodeId
	 *            Name to compare to {@link #getPropertyName()} result.
	 * @param type
	 *            Type to compare to {@link #getNotificationType()} result.
	 */
	public boolean isChanged(String nodeId, NotificationType type) {
		// A null type on this notification never matches.
		if (this.type != null && this.type.equals(type)) {
			return isChanged(nodeId);
		}
		return false;
	}

	/**
	 * Matches a null property name only if nodeIds contains null.
	 */
	public boolean isChangedAny(String... nodeIds) {
		return ArrayUtils.contains(nodeIds, getPropertyName());
	}
	

	@Override
	public String toString() {
		StringBuilder bld = new StringBuilder("Notification: -> ");
		// Throws NullPointerException if the notifier or the type is null.
		bld.append("notifier: " + getNotifier().getClass().getSimpleName());
		bld.append(", type: " + getNotificationType().name());
		bld.append(", property: " + getPropertyName());
		bld.append(", old value: " + getOldValue());
		bld.append(", new value: " + getNewValue());
		return bld.toString();
	}

}
