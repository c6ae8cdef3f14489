/*
 * Receives each Notification that a Notifier sends to its listeners.
 */
package com.evberen.common.model.base.listeners;

import com.evberen.common.model.base.notification.Notification;

public interface ChangeListener {

    void notifyChanged(Notification notification);

}
