package com.evberen.d3.ui.base.services.utils;

import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;

import java.util.EnumSet;

import javafx.scene.Node;

import javax.inject.Inject;

/**
 * Cache service.
 * Contains {@link ObjectsLookupCache} objects for each type of domain object.
 */
public class LookupCachesUIService
{
    @Inject
    private UIModel uiModel;

    /**
     * Finds the JavaFX {@link Node} object amoung the provided caches.
     * 
     * @param id - the id of the object
     * @param caches - the {@link EnumSet}
     * @return the JavaFX {@link Node} object or null
     */
    public Node findInCaches(final Long id, final EnumSet<Object3DGroup> caches)
    {
        for (Object3DGroup cache : caches)
        {
            final Node result = findInCache(cache.toString(), id);
            
            if (result != null)
            {
                return result;
            }
        }
        
        return null;
    }

    /**
     * Finds the JavaFX {@link Node} object amoung all caches existing in UIModel.
     * 
     * @param id - the id of the object
     * @return the JavaFX {@link Node} object or null
     */
    public Node findInAllCaches(final Long id)
    {
        // Iterates the map's keys while findInCache may insert entries; no insert happens here
        // because every key already exists.
        for (String key : uiModel.getCacheMap().keySet())
        {
            final Node result = findInCache(key, id);
            
            if (result != null)
            {
                return result;
            }
        }
        
        return null;
    }

    /**
     * Overload that looks the cache up by the group's toString() name, so it shares entries with
     * the String overload.
     */
    public <T extends Node> T findInCache(final Object3DGroup cache, final Long id)
    {
        return findInCache(cache.toString(), id);
    }

    /**
     * The cast is unchecked: a caller asking for the wrong Node subtype gets a ClassCastException
     * at its own assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <T extends Node> T findInCache(final String cacheName, final Long id)
    {
        // findCache never returns null, so a lookup in an unknown cache name creates and registers
        // an empty cache as a side effect.
        final ObjectsLookupCache cache = findCache(cacheName);
        
        if (cache != null)
        {
            T result = (T)cache.findCached(id);
            return result; 
        }
        
        return null;        
    }

    public ObjectsLookupCache findCache(final Object3DGroup cache)
    {
        return findCache(cache.toString());
    }

    /**
     * Get-or-create: an absent name gets a new empty cache put into the UIModel map, so the result
     * is never null.
     */
    public ObjectsLookupCache findCache(final String cacheName)
    {
        ObjectsLookupCache lookupCache = uiModel.getCacheMap().get(cacheName);
        
        if (lookupCache == null)
        {
            lookupCache = new ObjectsLookupCache();
            uiModel.getCacheMap().put(cacheName, lookupCache);
        }
        
        return lookupCache;
    }

    /**
     * Clears all the caches.
     */
    public void clearCaches()
    {
        // Clears the contents of each cache but keeps the cache entries in the map.
        for (ObjectsLookupCache lookupCache : uiModel.getCacheMap().values())
        {
            lookupCache.clearCache();
        }
    }
}
