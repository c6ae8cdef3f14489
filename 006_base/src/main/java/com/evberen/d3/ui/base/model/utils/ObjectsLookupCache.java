/*
 * Two-way map between numeric ids and scene-graph nodes, so a picked node can be traced back to
 * its id and an id back to its node.
 */
package com.evberen.d3.ui.base.model.utils;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Collection;
import java.util.Collections;

import javafx.scene.Node;

/**
 * Maintains references between scene-graph objects and their underlying model.
 * Useful for picking.
 */
public final class ObjectsLookupCache {

    private BiMap<Long, Node> lookupCache = HashBiMap.create();

    public ObjectsLookupCache() {

    }

    /**
     * A second put for the same id replaces the node. Guava's bidirectional map throws
     * IllegalArgumentException if the node is already held under another id.
     */
    public <K extends Node> void startCaching(long id, K cachedObject) {
    	lookupCache.put(id, cachedObject);
    }

    /**
     * Returns null if the id was not cached. The cast is unchecked, so a wrong K fails only where
     * the caller uses the result.
     */
    public <K extends Node> K stopCaching(long id) {
    	Node removeNode = lookupCache.remove(id);
        return (K)removeNode;
    }

    public Collection<Long> getAllIds() {
        return Collections.unmodifiableCollection(lookupCache.keySet());
    }
    
    public Collection<Node> getAllObjects() {
    	return Collections.unmodifiableCollection(lookupCache.values());
    }
    
    public void clearCache() {
    	lookupCache.clear();
    }

    public boolean isCached(long id) {
        return findCached(id) != null;
    }
    
    @SuppressWarnings("unchecked")
    public <K extends Node> K findCached(long id) {
        return (K)lookupCache.get(id);
    }
    
    /**
     * Reverse lookup through the inverse view; returns null for a node that is not cached.
     */
    public Long findFaceId(Node node) {
    	return lookupCache.inverse().get(node);
    }
 
}
