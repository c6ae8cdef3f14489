package com.evberen.d3.core.services;

import com.evberen.common.core.services.filter.DefaultEqChannelService;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.core.config.SessionDebugSettings;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.ojalgo.matrix.store.MatrixStore;
import org.ojalgo.scalar.ComplexNumber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the preamp response of the input-EQ filter chain for a {@link SpeakerSetup}.
 * The input EQ is represented by a single response vector (1×F ComplexMatrix) that is identical across all sources
 * of a speaker.
 * <br/><br/>
 * Responses are cached by the setup's EQ-curve signature, so a changed input-filter set leads to a new response.
 *
 * Exposes two entry points:
 * 1. {@link #getEffectiveTfMatrix(SpeakerSetup, FreqVector)} — effective transfer function with the preamp applied.
 * 2. {@link #getInputEqResponse(SpeakerSetup, FreqVector)} — preamp response only.
 */
@Singleton
public class InputEqService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InputEqService.class);

    /**
     * Bound on cached responses.
     */
    private static final int MAX_CACHED_RESPONSES = 64;
    /**
     * Signals that the cached curve covers the whole filter bank (including filters marked hidden).
     */
    private static final boolean WHOLE_BANK = false;
    /**
     * Signals that the cached curve is for the visible EQ curve only (hidden filters excluded).
     */
    private static final boolean VISIBLE_ONLY = true;
    /**
     * Appended to the cache key so a visible-only curve can never collide with the whole-bank curve for the same
     * signature and frequency-vector length.
     */
    private static final String VISIBLE_ONLY_KEY_SUFFIX = "#visible";

    @Inject
    private DefaultEqChannelService eqChannelService;
    @Inject
    private SessionDebugSettings sessionDebugSettings;

    /**
     * Cache keyed by the setup's EQ-curve signature, each entry holding a 1×F complex response.
     * LinkedHashMap with access-order plus removeEldestEntry gives a bounded LRU. All access is synchronized.
     */
    private final Map<String, ComplexMatrix> responseCache =
            new LinkedHashMap<String, ComplexMatrix>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ComplexMatrix> eldest) {
                    // With access order set, the eldest entry is the least recently used one, and
                    // it is dropped once the cache holds more than 64 entries.
                    return size() > MAX_CACHED_RESPONSES;
                }
            };

    /**
     * Returns the transfer-function matrix with the input-EQ preamp response multiplied in.
     * Returns the raw matrix unchanged when input EQ is disabled, or when no preamp response exists.
     *
     * @param setup      the speaker setup
     * @param freqVector the frequency vector the TF is sampled on
     * @return the effective transfer function, or the raw TF when the input EQ does not apply
     */
    public ComplexMatrix getEffectiveTfMatrix(SpeakerSetup setup, FreqVector freqVector) {
        final ComplexMatrix tfMatrix = setup.getTfMatrix();
        // A setup without a TF yields null, not an empty matrix.
        if (tfMatrix == null) {
            return null;
        }

        // When disabled, no response is computed or cached.
        if (!sessionDebugSettings.isInputEqEnabled()) {
            return tfMatrix;
        }

        final ComplexMatrix response = getInputEqResponse(setup, freqVector);
        if (response == null) {
            return tfMatrix;
        }

        return compose(tfMatrix, response, setup);
    }

    /**
     * Returns the cached preamp response (1×F ComplexMatrix) for the setup's whole filter bank, or null if the setup
     * has no active input-EQ filters.
     *
     * @param setup      the speaker setup
     * @param freqVector the frequency vector — its length is part of the cache key
     */
    public ComplexMatrix getInputEqResponse(SpeakerSetup setup, FreqVector freqVector) {
        return getInputEqResponse(setup, freqVector, WHOLE_BANK);
    }

    /**
     * Returns the cached preamp response for the setup's visible EQ curve only (hidden filters excluded), or null if
     * there are no active visible filters.
     *
     * @param setup      the speaker setup
     * @param freqVector the frequency vector — its length is part of the cache key
     */
    public ComplexMatrix getVisibleInputEqResponse(SpeakerSetup setup, FreqVector freqVector) {
        return getInputEqResponse(setup, freqVector, VISIBLE_ONLY);
    }

    private ComplexMatrix getInputEqResponse(SpeakerSetup setup, FreqVector freqVector, boolean visibleOnly) {
        // A null or empty frequency vector has no response to cache.
        if (freqVector == null || freqVector.length() == 0) {
            return null;
        }

        final FilterSet inputFilterSet = setup.getInputFilterSet();
        List<Filter> active = InputFilterSetFactory.activeEqCurveFilters(inputFilterSet);
        if (visibleOnly) {
            // Hidden filters are left out of the visible curve.
            active = active.stream().filter(filter -> !LineaFilter.isHiddenFilter(filter)).toList();
        }
        if (active.isEmpty()) {
            return null;
        }

        // Example key: "sig@200#visible" for the visible curve over 200 frequencies, and "sig@200"
        // for the whole bank.
        final String key = InputFilterSetFactory.eqCurveSignature(inputFilterSet) + "@" + freqVector.length()
                + (visibleOnly ? VISIBLE_ONLY_KEY_SUFFIX : "");

        // The lock is held only for the lookup; the compute step below runs unlocked.
        synchronized (responseCache) {
            final ComplexMatrix cached = responseCache.get(key);
            if (cached != null) {
                return cached;
            }
        }

        // compute outside the lock so other setups are not blocked
        final ComplexMatrix response = computeResponse(active, freqVector);

        synchronized (responseCache) {
            // If two threads compute the same key, the first stored entry wins and both callers
            // get that same instance.
            final ComplexMatrix raced = responseCache.putIfAbsent(key, response);
            return raced != null ? raced : response;
        }
    }

    /**
     * Returns the signature identifying the setup's current input EQ curve, as used in the response cache keys.
     */
    public String getEqCurveSignature(SpeakerSetup setup) {
        return InputFilterSetFactory.eqCurveSignature(setup.getInputFilterSet());
    }

    /**
     * Drops all cached responses.
     */
    public void clearCache() {
        synchronized (responseCache) {
            responseCache.clear();
        }
    }

    /**
     * Computes the preamp response for the given active filter list.
     */
    private ComplexMatrix computeResponse(List<Filter> activeFilters, FreqVector freqVector) {
        // A throwaway set carrying the input-EQ curve (copies, not the live filter instances)
        final FilterSet curve = InputFilterSetFactory.createEmpty("Input EQ curve");
        // Copies are added so that building the curve never touches the setup's live filters.
        activeFilters.forEach(filter -> curve.addFilter(InputFilterSetFactory.copyOfFilter(filter)));

        final MatrixStore<ComplexNumber> response = eqChannelService
                .calculateEQChannel(curve, freqVector)
                .get();

        final int numFreqs = freqVector.length();
        final ComplexMatrix result = new ComplexMatrix(1, numFreqs);
        for (int f = 0; f < numFreqs; f++) {
            final ComplexNumber value = response.get(0, f);
            // Narrowed to float to match the ComplexMatrix storage.
            result.getReal()[0][f] = (float) value.getReal();
            result.getImag()[0][f] = (float) value.getImaginary();
        }

        LOGGER.debug("[InputEQ] Computed response over {} frequencies from {} active filter(s)",
                numFreqs, activeFilters.size());

        return result;
    }

    /**
     * Applies the input-EQ preamp response on top of the TF matrix and returns a new matrix.
     */
    private ComplexMatrix compose(ComplexMatrix tfMatrix, ComplexMatrix response, SpeakerSetup setup) {
        final float[][] tfReal = tfMatrix.getReal();
        final float[][] tfImag = tfMatrix.getImag();
        final int numSources = tfReal.length;
        // A TF with no sources is returned as is, so tfReal[0] below is never read on an empty
        // array.
        if (numSources == 0) {
            return tfMatrix;
        }
        final int numFreqs = tfReal[0].length;
        // A TF sampled on a different frequency count cannot be multiplied bin by bin, so it is
        // left unequalized.
        if (numFreqs != response.getReal()[0].length) {
            LOGGER.warn("[InputEQ] Skipping input EQ for setup '{}' (id={}): TF has {} frequencies, response has {}",
                    setup.getName(), setup.getId(), numFreqs, response.getReal()[0].length);
            return tfMatrix;
        }
        final float[] responseReal = response.getReal()[0];
        final float[] responseImag = response.getImag()[0];

        // Fresh arrays are written so that neither the TF nor the cached, shared response is
        // modified.
        final float[][] real = new float[numSources][numFreqs];
        final float[][] imag = new float[numSources][numFreqs];

        for (int s = 0; s < numSources; s++) {
            for (int f = 0; f < numFreqs; f++) {
                final float a = tfReal[s][f];
                final float b = tfImag[s][f];
                final float c = responseReal[f];
                final float d = responseImag[f];
                // Complex product: (a + ib)·(c + id)
                real[s][f] = a * c - b * d;
                imag[s][f] = a * d + b * c;
            }
        }

        return new ComplexMatrix(real, imag);
    }

}
