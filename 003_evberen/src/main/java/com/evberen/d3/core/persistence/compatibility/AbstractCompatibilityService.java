package com.evberen.d3.core.persistence.compatibility;

import com.evberen.d3.core.persistence.compatibility.updaters.SourceUpdater;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Subclasses supply the ordered updaters and the way to read a source's version; makeCompatible
 * applies them in list order.
 */
public abstract class AbstractCompatibilityService<T> implements CompatibilityService<T> {

    protected LinkedList<SourceUpdater<T>> updatesChain;

    public AbstractCompatibilityService() {
        this.updatesChain = new LinkedList<>();
    }

    @Override
    public T makeCompatible(T sourceInputData) {
        // The updaters are reloaded into the field on every call, so each call to makeCompatible
        // runs the chain once.
        SourceUpdater<T>[] updaterList = initializeUpdatersChain();

        updatesChain.clear();
        updatesChain.addAll(Arrays.asList(updaterList));

        int currentVersion = getSourceVersion(sourceInputData);

        T updated = sourceInputData;

        for (SourceUpdater<T> updater : updatesChain) {
            // An updater runs only when the source version is at or below its sinceVersion, and
            // each one receives the previous updater's output.
            if (currentVersion <= updater.sinceVersion()) {
                updated = updater.update(updated);
            }
        }

        return updated;
    }

    protected abstract SourceUpdater<T>[] initializeUpdatersChain();

    protected abstract int getSourceVersion(T sourceData);
}
