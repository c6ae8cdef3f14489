package com.evberen.d3.core.soundpressure;

import java.util.Collections;
import java.util.Set;

/**
 * Describes which stage of the SPL pipeline a change affects,
 * enabling partial recompute instead of full recalculation.
 */
public final class CacheHint {
    
    /**
     * The tag is a fixed number per stage, not the ordinal; keep the values stable when adding or
     * reordering constants.
     */
    public enum CacheType {
        /** Full recompute of everything */
        FULL(0),
        /** Spatial coordinates changed */
        SPATIAL(1),
        /** Source EQ changed */
        SOURCE_EQ(2),
        /** System EQ changed */
        SYSTEM_EQ(3),
        /** Spectrum changed */
        SPECTRUM(4),
        NO_CHANGE(5),
        WEIGHTING(6);
        
        private final int bufferTag;
        
        private CacheType(int bufferTag) {
            this.bufferTag = bufferTag;
        }
        
        public int getBufferTag() {
            return bufferTag;
        }
    }
    
    /**
     * A null hint counts as a full recompute, so callers without hint information fall back to
     * recalculating everything.
     */
    public static boolean isFull(CacheHint hint) {
        return hint == null || hint.cacheType == CacheType.FULL;
    }
    
    /** Which stage of the pipeline needs re-executing */
    private final CacheType cacheType;
    
    /**
     * IDs of the changed setups; empty if none were given.
     */
    private final Set<Long> changedSetupIds;
    
    public CacheHint(CacheType cacheType) {
        this(cacheType, Collections.emptySet());
    }
    
    public CacheHint(CacheType cacheType, Set<Long> changedSetupIds) {
        this.cacheType = cacheType;
        // A read-only view over the caller's set; later changes to that set still show through.
        // Null becomes an empty set.
        this.changedSetupIds = changedSetupIds != null ?
            Collections.unmodifiableSet(changedSetupIds) : Collections.emptySet();
    }
    
    public CacheType getCacheType() {
        return cacheType;
    }

    public int getBufferTag() {
        return cacheType.getBufferTag();
    }
    
    public Set<Long> getChangedSetupIds() {
        return changedSetupIds;
    }
    
    @Override
    public String toString() {
        return "CacheHint{" + cacheType + ", setups=" + changedSetupIds + "}";
    }
}
