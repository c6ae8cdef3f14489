package com.evberen.common.model.base.notification;

public enum NotificationType {
    /**
     * Set a property value.
     */
    SET,
    /**
     * Add a child a parent contains a collection of childs.
     */
    ADD,
    /**
     * Remove a child a parent contains a collection of childs.
     */
    REMOVE
}
