package com.evberen.common.ui.actions.base;

/**
 * An action with an identifier that can be enabled or disabled and then performed.
 */
public interface Action {
    String getActionId();
    boolean isDisabled();

    /**
     * Update whether the action should be disabled.
     */
    void configure();

    void performAction();
}
