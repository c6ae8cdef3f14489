package com.evberen.common.ui.base;

public interface Disposable {

    /**
     * Dispose of any long-lived resources (e.g. event listeners) associated
     * with this component. Subcomponents are responsible for their own lifecycle.
     */
    void dispose();
}
