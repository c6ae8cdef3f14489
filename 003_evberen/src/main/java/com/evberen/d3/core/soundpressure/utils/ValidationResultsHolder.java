/*
 * Keeps CPU reference results in two concurrent maps keyed by face id, plus a flag that turns true
 * on any store and false on clear. The maps are updated one after the other, so a reader on
 * another thread can briefly see one half of a pair without the other. The getters return null for
 * an id that was never stored.
 */
package com.evberen.d3.core.soundpressure.utils;

import com.evberen.common.utils.math.ComplexMatrix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Thread-safe holder for CPU reference results in validation mode,
 * keyed by face id.
 */
@Singleton
public class ValidationResultsHolder {

    private final Map<Long, ComplexMatrix> cpuComplexPressureByFaceId = new ConcurrentHashMap<>();
    private final Map<Long, float[]> cpuSplByFaceId = new ConcurrentHashMap<>();
    /**
     * Volatile, so a store on one thread is visible to hasResults on another.
     */
    private volatile boolean hasResults;

    /**
     * ConcurrentHashMap rejects null values, so neither argument may be null. Storing the same
     * face id again replaces both earlier entries.
     */
    public void store(long faceId, ComplexMatrix complexPressureSum, float[] spl) {
        cpuComplexPressureByFaceId.put(faceId, complexPressureSum);
        cpuSplByFaceId.put(faceId, spl);
        hasResults = true;
    }

    public ComplexMatrix getCpuComplexPressureSum(long faceId) {
        return cpuComplexPressureByFaceId.get(faceId);
    }

    public float[] getCpuSpl(long faceId) {
        return cpuSplByFaceId.get(faceId);
    }

    public boolean hasResults() {
        return hasResults;
    }

    public void clear() {
        cpuComplexPressureByFaceId.clear();
        cpuSplByFaceId.clear();
        hasResults = false;
    }
}
