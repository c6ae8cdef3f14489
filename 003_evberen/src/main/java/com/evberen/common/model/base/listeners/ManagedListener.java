/*
 * Lets a listener be switched off without removing its registration.
 */
package com.evberen.common.model.base.listeners;

public interface ManagedListener {

    public void setEnabled(boolean enabled);
    public boolean isEnabled();

}
