package com.evberen.d3.core.slice.matlab;

import com.evberen.common.preset.xsd.slice.results.SliceResults;
import com.evberen.d3.model.project.venue.slice.d4.ComputationStatus;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.AcousticResult;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.SplMatrix;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adapter for converting MATLAB {@link SliceResults} XML types to domain
 * {@link Acoustic2DModel} / {@link AcousticResult} models. Magnitude data
 * arrive as 2-D {@code [receivers][frequencies]} matrices and are wrapped
 * in a {@link SplMatrix}.
 *
 * <h2>What this adapter does NOT do</h2>
 * <ul>
 *   <li>Does <b>not</b> cross-check that the three SPL matrices share the
 *       same {@code [numReceivers x numFreqs]} dimensions.</li>
 * </ul>
 *
 * @see SplMatrix
 * @see AcousticResult
 * @see Acoustic2DModel
 */
public final class SliceResultsAdapter {

    private static final Logger LOGGER = LogManager.getLogger(SliceResultsAdapter.class);

    private SliceResultsAdapter() {
        // Utility class
    }

    // ==================== PUBLIC API ====================

    /**
     * Applies MATLAB computation results to an existing {@link Acoustic2DModel}.
     *
     * <p><b>Frequency grid:</b> if {@code results.getFrqVecTFFlat()} is
     * non-null and non-empty, it is used as the frequency grid. Otherwise
     * {@code fallbackFreqGrid} is used.
     *
     * <p><b>Shape:</b> the optimised result is populated from
     * {@code actualResultMag} only when that array is non-null and non-empty;
     * otherwise it is {@code null}. The base and ideal SPLs are always built.
     *
     * @param acoustic          the target model; must not be {@code null}
     * @param results           the parsed MATLAB results; must not be
     *                          {@code null}
     * @param fallbackFreqGrid  fallback frequency grid used when
     *                          {@link SliceResults#getFrqVecTFFlat()} is
     *                          null or empty
     * @throws NullPointerException     if {@code acoustic} or {@code results}
     *                                  is {@code null}
     */
    public static void applyResults(Acoustic2DModel acoustic,
                                     SliceResults results,
                                     double[] fallbackFreqGrid) {
        double[] frequencyGrid = results.getFrqVecTFFlat();
        // The fallback is taken as passed; a null fallback throws later when buildResult clones
        // it.
        if (frequencyGrid == null || frequencyGrid.length == 0) {
            frequencyGrid = fallbackFreqGrid;
        }
        AcousticResult baseResult = buildResult(results.getBaseResultMag(), frequencyGrid);
        AcousticResult idealResult = buildResult(results.getIdealResultMag(), frequencyGrid);
        AcousticResult optimisedResult = null;
        // A null or empty actual-result matrix leaves the optimised result null, whereas the base
        // and ideal matrices must be present.
        if (results.getActualResultMag() != null && results.getActualResultMag().length > 0) {
            optimisedResult = buildResult(results.getActualResultMag(), frequencyGrid);
        }

        // The status is always CLEAN, whether or not an optimised result exists.
        acoustic.applyResults(baseResult, idealResult, optimisedResult, ComputationStatus.CLEAN);
    }

    // ==================== INTERNAL HELPERS ====================

    /**
     * Builds a completed {@link AcousticResult} from a single magnitude data
     * array ({@code double[rec][freq]}) and a frequency grid. Min/max SPL
     * consider finite values only.
     *
     * @param magnitudeData  MATLAB SPL output as {@code [rec][freq]} from
     *                       {@link SliceResults#getBaseResultMag()},
     *                       {@link SliceResults#getIdealResultMag()}, or
     *                       {@link SliceResults#getActualResultMag()}
     * @param frequencyGrid  1-D array of frequency values (Hz), copied onto
     *                       the result; must not be null
     * @return a complete {@link AcousticResult} with SPL matrix, frequency
     *         grid, and min/max SPL computed
     */
    static AcousticResult buildResult(double[][] magnitudeData, double[] frequencyGrid) {
        int numRec = magnitudeData.length;
        // Only the first row sets the frequency count, so this logged shape assumes a rectangular
        // matrix.
        int numFreq = numRec > 0 && magnitudeData[0] != null ? magnitudeData[0].length : 0;
        LOGGER.debug("SPL matrix shape: {}x{} (receivers x frequencies)", numRec, numFreq);

        AcousticResult result = new AcousticResult();
        // The grid is cloned so later changes to the caller's array do not reach the stored
        // result.
        result.setFrequencyGrid(frequencyGrid.clone());
        result.setSplMatrix(new SplMatrix(magnitudeData));

        // If every value is NaN or infinite, or the matrix is empty, min stays +Infinity and max
        // stays -Infinity.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (double[] row : magnitudeData) {
            // A null row throws NullPointerException here, although the shape check above
            // tolerates a null first row.
            for (double v : row) {
                if (Double.isFinite(v)) {
                    if (v < min) min = v;
                    if (v > max) max = v;
                }
            }
        }
        result.setMinSpl(min);
        result.setMaxSpl(max);
        LOGGER.info("SPL result: {}x{} (receivers x frequencies), maxSpl={}, minSpl={}",
                numRec, numFreq, max, min);

        return result;
    }
}
