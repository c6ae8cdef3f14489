package com.evberen.common.model.base.notification;

import com.evberen.common.model.base.listeners.ChangeListener;
import com.evberen.common.model.base.listeners.ChangeListenerWrapper;
import com.evberen.common.model.base.listeners.ContentChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds listeners and child notifiers; content listeners added here spread down to every child,
 * and to their children in turn.
 */
public class Notifier {
    
    /**
     * Copy-on-write: each change replaces the list, so notify can iterate a snapshot while it is
     * being changed.
     */
    private List<ChangeListener> listeners;
    private List<Notifier> childNotifiers;

    public Notifier() {
        // Empty immutable lists until the first add. The notifier itself is the lock, so it stays
        // the same when a list is replaced.
        this.listeners = Collections.emptyList();
        this.childNotifiers = Collections.emptyList();
    }

    /**
     * Add a listener for changes of this notifier. If the listener is a
	 * {@link ContentChangeListener} (directly or wrapped in a
	 * {@link ChangeListenerWrapper}) it is also added to all child notifiers.
	 * 
	 * @param listener
	 *            Listener to add.
	 */
    public void addListener(ChangeListener listener) {
        synchronized (this) {
            // A listener that is already registered is not added again, and that also ends the
            // recursion through shared children.
            if (!listeners.contains(listener)) {
                final List<ChangeListener> newListeners = new ArrayList<>(listeners);
                newListeners.add(listener);
                listeners = newListeners;
				// Update listener in all childs if is implementing
				// ContentChangeListener
				if (isContentChangedListener(listener)) {
					if (childNotifiers != null && !childNotifiers.isEmpty()) {
						for (Notifier child : childNotifiers) {
								child.addListener(listener);
						}
					}
				}
            }
        }
    }

    /**
	 * Remove listener, and remove it from all child notifiers if it is a
	 * {@link ContentChangeListener}.
	 * 
	 * @param listener
	 *            Listener to remove.
	 */
    public void removeListener(ChangeListener listener) {
        synchronized (this) {
            // Removing a listener that is not registered does nothing, and that also ends the
            // recursion through shared children.
            if (!listeners.contains(listener)) {
                return;
            }
            final List<ChangeListener> newListeners = new ArrayList<>(listeners);
            newListeners.remove(listener);
            listeners = newListeners;

			// Update listener in all childs if is implementing
			// ContentChangeListener
			if (isContentChangedListener(listener)) {
				if (childNotifiers != null && !childNotifiers.isEmpty()) {
					for (Notifier child : childNotifiers) {
						child.removeListener(listener);
					}
				}
			}
        }
    }

    /**
     * Replacing a property that holds a Notifier unhooks the old child before hooking the new one,
     * so content listeners move across. The notification is sent after that.
     */
    public void notifySet(String propertyChanged, Object oldValue, Object newValue) {
    	// Remove notifier child object (if any)
        if(oldValue instanceof Notifier) {
        	Notifier oldNotifier = (Notifier) oldValue; 
            removeChildNotifier(oldNotifier);
    	}
    	// Add notifier child object (if any)
        if(newValue instanceof Notifier) {
        	Notifier childNotifier = (Notifier) newValue;
            addChildNotifier(childNotifier);
    	}
        notify(new Notification(this, NotificationType.SET, propertyChanged, oldValue, newValue));
    }

    /**
     * A Notifier value becomes a child before listeners are told, so a listener reacting to the
     * add already sees it wired.
     */
    public void notifyAdd(String propertyChanged, Object value) {
    	// Update child notifiers content
        if(value instanceof Notifier) {
        	Notifier childNotifier = (Notifier) value;
        	this.addChildNotifier(childNotifier);
        }
        notify(new Notification(this, NotificationType.ADD, propertyChanged, null, value));
    }

    public void notifyRemove(String propertyChanged, Object value) {
        // Update child notifiers content
        if(value instanceof Notifier) {
        	Notifier childNotifier = (Notifier) value;
        	this.removeChildNotifier(childNotifier);
        }
        // The removed value is sent as the old value and the new value is null.
        notify(new Notification(this, NotificationType.REMOVE, propertyChanged, value, null));
    }

    /**
	 * Add new child and register the content change listeners on it.
	 * 
	 * @param child
	 *            Child to add.
	 */
    private void addChildNotifier(Notifier child) {
        synchronized (this) {
            // Not deduplicated: adding the same child twice lists it twice, and one remove takes
            // out one entry.
            List<Notifier> newChildNotifiers = new ArrayList<>(childNotifiers);
            newChildNotifiers.add(child);
            childNotifiers = newChildNotifiers;
            // The child receives this notifier's current content listeners.
            registerContentChangeListeners(child);
        }
    }

	/**
	 * Remove child and its content change listeners.
	 * 
	 * @param childNotifier
	 *            Child to remove.
	 */
    private void removeChildNotifier(Notifier childNotifier) {
        synchronized (this) {
            List<Notifier> newChildNotifiers = new ArrayList<>(childNotifiers);
            newChildNotifiers.remove(childNotifier);
            childNotifiers = newChildNotifiers;
            // Also strips the content listeners from the child, even if the child registered them
            // on its own.
            removeContentChangeListeners(childNotifier);
        }
    }
    
    /**
     * Iterates the list as it is at the moment of the call; listeners added during delivery get
     * the next notification.
     */
    private void notify(Notification notification) {
        if (notificationRequired()) {
            for (ChangeListener listener : listeners) {
                listener.notifyChanged(notification);
            }
        }
    }

    private boolean notificationRequired() {
        return listeners != null && listeners.size() > 0;
    }

    /**
	 * Add to a child all {@link ContentChangeListener} instances registered
	 * as listeners of this notifier.
	 * 
	 * @param childNotifier
	 *            Child to add all listeners.
	 */
	private void registerContentChangeListeners(Notifier childNotifier) {
		List<ChangeListener> contentChangeListeners = getContentChangeListeners();
		if (!contentChangeListeners.isEmpty()) {
			for (ChangeListener listener : contentChangeListeners) {
				childNotifier.addListener(listener);
			}
		}
	}

	/**
	 * Remove from a child all {@link ContentChangeListener} instances
	 * registered as listeners of this notifier.
	 * 
	 * @param childNotifier
	 *            Child to remove the listeners from.
	 */
	private void removeContentChangeListeners(Notifier childNotifier) {
		final List<ChangeListener> contentChangeListeners = getContentChangeListeners();
		if (!contentChangeListeners.isEmpty()) {
			for (ChangeListener listener : contentChangeListeners) {
				childNotifier.removeListener(listener);
			}
		}
	}

    /**
	 * Get all {@link ContentChangeListener} instances registered as
	 * listeners of this notifier.
	 * 
	 * @return List with all {@link ContentChangeListener} of this notifier or
	 *         empty list if none.
	 */
	private List<ChangeListener> getContentChangeListeners() {
		// Returns a new filtered list, so later changes to listeners do not affect it.
		List<ChangeListener> contentChangeListeners = null;
		if (listeners != null) {
			contentChangeListeners =
			        listeners.stream().filter(l -> isContentChangedListener(l)).collect(Collectors.toList());
		} else {
			contentChangeListeners = Collections.emptyList();
		}
		return contentChangeListeners;
	}

    /**
     * A wrapper counts as a content listener only when it wraps a ContentChangeListener directly.
     */
    private boolean isContentChangedListener(ChangeListener listener) {
        if(listener instanceof ContentChangeListener) {
            return true;
        } else if(listener instanceof ChangeListenerWrapper) {
            ChangeListenerWrapper wrapperListener = (ChangeListenerWrapper) listener;
            return wrapperListener.getWrappedListener() instanceof ContentChangeListener;
        } else {
            return false;
        }
    }

}
