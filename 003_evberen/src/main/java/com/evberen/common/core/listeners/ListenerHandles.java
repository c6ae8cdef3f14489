package com.evberen.common.core.listeners;

import com.evberen.common.model.base.listeners.ChangeListener;
import com.evberen.common.model.base.notification.Notifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the listeners a view attaches to model objects, so that all of them can be removed
 * again in one call when the view is disposed or rebinds to another model.
 */
public class ListenerHandles {

    /**
     * The two lists run in parallel: the target at index i holds the listener at index i.
     */
    private final List<Notifier> targets = new ArrayList<>();
    private final List<ChangeListener> listeners = new ArrayList<>();

    /**
     * Adds the listener to the target and remembers both.
     */
    public synchronized void attachListener(Notifier target, ChangeListener listener) {
        // Added to the target before it is remembered, so if addListener throws, nothing is
        // recorded.
        target.addListener(listener);
        targets.add(target);
        listeners.add(listener);
    }

    /**
     * Removes every remembered listener from its target and forgets them.
     */
    public synchronized void detachAll() {
        // A pair attached twice is stored twice and removed twice.
        for (int i = 0; i < targets.size(); i++) {
            targets.get(i).removeListener(listeners.get(i));
        }
        targets.clear();
        listeners.clear();
    }

}
