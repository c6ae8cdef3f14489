/*
 * Compares per-receiver SPL values computed on the GPU and on the CPU and, when both are given,
 * the two complex pressure sum matrices. It then writes one summary log entry plus one entry per
 * receiver that is off by more than a threshold. compareAndLog builds the report in a
 * StringBuilder and takes its figures from compareSpl and compareComplexMatrix. Both helpers only
 * visit indices present in both inputs and return plain holder objects. The largest SPL difference
 * alone decides whether the summary is logged at info or warn level. No state is kept between
 * calls.
 */
package com.evberen.d3.core.soundpressure.utils;

import com.evberen.common.utils.math.ComplexMatrix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for comparing GPU and CPU calculation results during validation mode.
 * Logs detailed comparison statistics for both SPL and complex pressure sum data.
 */
public final class SplValidationLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(SplValidationLogger.class);

    // Differences above the warn threshold fail the pass/fail check and are logged as warnings;
    // differences above the error threshold are logged as errors.
    private static final double WARN_THRESHOLD_DB = 0.1;
    private static final double ERROR_THRESHOLD_DB = 1.0;

    private SplValidationLogger() {}

    /**
     * Compare GPU and CPU SPL values and log detailed results.
     *
     * @param gpuSpl  SPL values computed on GPU (per-receiver)
     * @param cpuSpl  SPL values computed on CPU (per-receiver)
     * @param gpuCmplx GPU complex pressure sum
     * @param cpuCmplx CPU complex pressure sum
     */
    public static void compareAndLog(
            float[] gpuSpl,
            float[] cpuSpl,
            ComplexMatrix gpuCmplx,
            ComplexMatrix cpuCmplx) {

        // Only indices present in both arrays are compared, so with a length mismatch the extra
        // receivers are dropped rather than raising an error.
        int numReceivers = Math.min(gpuSpl.length, cpuSpl.length);
        // The frequency count is the column count of the first row of the GPU real part and is
        // used only in the header. It is 0 when the GPU matrix, its real array or its rows are
        // missing.
        int numFrequencies = (gpuCmplx != null && gpuCmplx.getReal() != null && gpuCmplx.getReal().length > 0) ? gpuCmplx.getReal()[0].length : 0;

        StringBuilder sb = new StringBuilder();
        sb.append("\n=== GPU vs CPU Validation Results ===\n");
        sb.append(String.format("Receivers: %d, Frequencies: %d%n", numReceivers, numFrequencies));

        // SPL comparison
        SplStats splStats = compareSpl(gpuSpl, cpuSpl);
        sb.append("\n--- SPL (Band-Integrated, dB) ---\n");
        sb.append(String.format("  Max absolute difference: %.3f dB%n", splStats.maxAbsDiff));
        sb.append(String.format("  Mean absolute difference: %.3f dB%n", splStats.meanAbsDiff));
        sb.append(String.format("  RMSE: %.3f dB%n", splStats.rmse));
        // The percentage is guarded against zero receivers to avoid dividing by zero; for example,
        // 3 of 200 receivers above the threshold prints 1.50%.
        sb.append(String.format("  Receivers > %.1f dB: %d / %d (%.2f%%)%n",
                WARN_THRESHOLD_DB, splStats.countAboveWarn, numReceivers,
                numReceivers > 0 ? 100.0 * splStats.countAboveWarn / numReceivers : 0.0));
        sb.append(String.format("  Receivers > %.1f dB: %d / %d (%.2f%%)%n",
                ERROR_THRESHOLD_DB, splStats.countAboveError, numReceivers,
                numReceivers > 0 ? 100.0 * splStats.countAboveError / numReceivers : 0.0));

        // Complex pressure sum comparison
        if (gpuCmplx != null && cpuCmplx != null) {
            // The complex section is added only when both matrices are non-null; otherwise the
            // report holds the SPL figures alone.
            ComplexStats cmplxStats = compareComplexMatrix(gpuCmplx, cpuCmplx);
            sb.append("\n--- Complex Pressure Sum ---\n");
            sb.append(String.format("  Max |real| diff: %.2e%n", cmplxStats.maxRealDiff));
            sb.append(String.format("  Max |imag| diff: %.2e%n", cmplxStats.maxImagDiff));
            sb.append(String.format("  Mean |real| diff: %.2e%n", cmplxStats.meanRealDiff));
            sb.append(String.format("  Mean |imag| diff: %.2e%n", cmplxStats.meanImagDiff));
            sb.append(String.format("  RMSE (real): %.2e%n", cmplxStats.rmseReal));
            sb.append(String.format("  RMSE (imag): %.2e%n", cmplxStats.rmseImag));
        }

        // Pass/fail summary
        boolean pass = splStats.maxAbsDiff <= WARN_THRESHOLD_DB;
        // Pass depends only on the largest SPL difference, never on the complex figures. Because
        // the test is <=, a difference of exactly 0.1 dB still passes.
        sb.append(String.format("%nRESULT: %s (all within %.1f dB tolerance)%n",
                pass ? "PASS" : "FAIL", WARN_THRESHOLD_DB));
        sb.append("=====================================");

        // The whole report goes out as a single log entry, so its lines stay together in the log.
        if (pass) {
            LOGGER.info(sb.toString());
        } else {
            LOGGER.warn(sb.toString());
        }

        // Log individual failures
        for (int i = 0; i < numReceivers; i++) {
            // The float difference is widened to double before taking the absolute value. For
            // example, GPU 85.40 and CPU 85.10 give about 0.300, which produces a warn entry;
            // anything above 1.0 produces an error entry instead.
            double diff = Math.abs(gpuSpl[i] - cpuSpl[i]);
            if (diff > ERROR_THRESHOLD_DB) {
                // Values are formatted to strings first because SLF4J {} placeholders take no
                // precision specifiers.
                LOGGER.error("Receiver {}: GPU={} dB, CPU={} dB, diff={} dB",
                        i, String.format("%.2f", gpuSpl[i]),
                        String.format("%.2f", cpuSpl[i]),
                        String.format("%.3f", diff));
            } else if (diff > WARN_THRESHOLD_DB) {
                LOGGER.warn("Receiver {}: GPU={} dB, CPU={} dB, diff={} dB",
                        i, String.format("%.2f", gpuSpl[i]),
                        String.format("%.2f", cpuSpl[i]),
                        String.format("%.3f", diff));
            }
        }
    }

    /**
     * Makes one pass over the common indices, accumulating the maximum, the sum of absolute
     * differences, the sum of squares and the threshold counts. Mean and RMSE divide by n and fall
     * back to 0 for empty input. For example, differences 0.2 and 0.0 give max 0.2, mean 0.1, RMSE
     * sqrt(0.02) ≈ 0.141 and one receiver above warn.
     */
    static SplStats compareSpl(float[] gpu, float[] cpu) {
        int n = Math.min(gpu.length, cpu.length);
        double maxAbsDiff = 0;
        double sumAbsDiff = 0;
        double sumSqDiff = 0;
        int countAboveWarn = 0;
        int countAboveError = 0;

        for (int i = 0; i < n; i++) {
            double diff = Math.abs(gpu[i] - cpu[i]);
            maxAbsDiff = Math.max(maxAbsDiff, diff);
            sumAbsDiff += diff;
            sumSqDiff += diff * diff;
            if (diff > WARN_THRESHOLD_DB) countAboveWarn++;
            // A difference above 1.0 dB is counted in both counters, since it also exceeds the
            // warn threshold.
            if (diff > ERROR_THRESHOLD_DB) countAboveError++;
        }

        SplStats stats = new SplStats();
        stats.maxAbsDiff = maxAbsDiff;
        stats.meanAbsDiff = n > 0 ? sumAbsDiff / n : 0;
        stats.rmse = n > 0 ? Math.sqrt(sumSqDiff / n) : 0;
        stats.countAboveWarn = countAboveWarn;
        stats.countAboveError = countAboveError;
        return stats;
    }

    /**
     * Compares element by element over the rows present in both real parts and, within each row,
     * the columns present in both real rows. The imaginary parts are read at the same indices, so
     * each must have at least that shape.
     */
    static ComplexStats compareComplexMatrix(ComplexMatrix gpu, ComplexMatrix cpu) {
        float[][] gpuReal = gpu.getReal();
        float[][] gpuImag = gpu.getImag();
        float[][] cpuReal = cpu.getReal();
        float[][] cpuImag = cpu.getImag();

        int rows = Math.min(gpuReal.length, cpuReal.length);
        double maxRealDiff = 0;
        double maxImagDiff = 0;
        double sumAbsReal = 0;
        double sumAbsImag = 0;
        double sumSqReal = 0;
        double sumSqImag = 0;
        // The count is a long, so the total of compared elements across all rows is not limited to
        // int range.
        long count = 0;

        for (int i = 0; i < rows; i++) {
            int cols = Math.min(gpuReal[i].length, cpuReal[i].length);
            for (int j = 0; j < cols; j++) {
                double realDiff = Math.abs(gpuReal[i][j] - cpuReal[i][j]);
                double imagDiff = Math.abs(gpuImag[i][j] - cpuImag[i][j]);

                maxRealDiff = Math.max(maxRealDiff, realDiff);
                maxImagDiff = Math.max(maxImagDiff, imagDiff);
                sumAbsReal += realDiff;
                sumAbsImag += imagDiff;
                sumSqReal += realDiff * realDiff;
                sumSqImag += imagDiff * imagDiff;
                count++;
            }
        }

        ComplexStats stats = new ComplexStats();
        stats.maxRealDiff = maxRealDiff;
        stats.maxImagDiff = maxImagDiff;
        // Means and RMSE are 0 when no element was compared, for example with empty matrices.
        stats.meanRealDiff = count > 0 ? sumAbsReal / count : 0;
        stats.meanImagDiff = count > 0 ? sumAbsImag / count : 0;
        stats.rmseReal = count > 0 ? Math.sqrt(sumSqReal / count) : 0;
        stats.rmseImag = count > 0 ? Math.sqrt(sumSqImag / count) : 0;
        return stats;
    }

    /**
     * Mutable result holder filled by compareSpl; all differences are in dB.
     */
    static class SplStats {
        double maxAbsDiff;
        double meanAbsDiff;
        double rmse;
        int countAboveWarn;
        int countAboveError;
    }

    /**
     * Mutable result holder filled by compareComplexMatrix; differences are absolute, in the
     * matrices' own units.
     */
    static class ComplexStats {
        double maxRealDiff;
        double maxImagDiff;
        double meanRealDiff;
        double meanImagDiff;
        double rmseReal;
        double rmseImag;
    }
}
