/*
 * Wraps one listener, which must not be null, and forwards a notification only while enabled.
 * Enabled starts true, and notifications that arrive while disabled are dropped, not queued.
 */
package com.evberen.common.model.base.listeners;

import com.evberen.common.model.base.notification.Notification;

public final class ChangeListenerWrapper implements ManagedListener, ChangeListener {

    private final ChangeListener listener;
    private boolean enabled;

    public ChangeListenerWrapper(ChangeListener listener) {
        super();
        if (listener == null) {
            throw new NullPointerException("Listener must be specified.");
        }
        this.listener = listener;
        enabled = true;
    }

    @Override
    public void notifyChanged(Notification notification) {
        if (enabled) {
            listener.notifyChanged(notification);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Notifier reads the wrapped listener to decide whether a wrapper counts as a content change
     * listener and so spreads to child notifiers.
     */
    public ChangeListener getWrappedListener() {
        return listener;
    }

}
