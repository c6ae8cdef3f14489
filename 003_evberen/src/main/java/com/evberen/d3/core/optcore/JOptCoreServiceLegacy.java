/*
 * Computes complex frequency responses of audio filter chains on a frequency grid, holding each
 * response as a one-row ojAlgo complex matrix. calculateEQChannel starts from a row of ones and
 * multiplies in one response per enabled filter (gain, delay, high and low pass, several PEQ
 * shapes, polarity, FIR and measured data), each evaluated at s = j·2πf. computeTransferFunction
 * runs that once per filter set, gives each source the row of its assigned set, multiplies in a
 * generated high shelf when the source has a nonzero high-frequency gain, and copies the result
 * into a float ComplexMatrix. computeWeightingVector separately evaluates an A, B or C weighting
 * curve, or a flat row, on a frequency grid. Private helpers look filter parameters up by name and
 * build the generated shelf filter.
 */
package com.evberen.d3.core.optcore;

import com.evberen.common.speaker.library.legacy.LegacyFilterSet;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.model.project.soundsystem.input.Weighting;
import com.evberen.d3.speakerlibrary.model.filters.FilterData;
import com.evberen.d3.speakerlibrary.model.filters.FilterDataParam;
import com.opengamma.strata.collect.array.DoubleMatrix;
import com.opengamma.strata.math.impl.interpolation.PiecewiseCubicHermiteSplineInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.complex.Complex;
import org.ojalgo.function.ComplexFunction;
import org.ojalgo.function.constant.ComplexMath;
import org.ojalgo.function.constant.PrimitiveMath;
import org.ojalgo.matrix.store.ElementsSupplier;
import org.ojalgo.matrix.store.GenericStore;
import org.ojalgo.matrix.store.MatrixStore;
import org.ojalgo.matrix.store.PhysicalStore;
import org.ojalgo.scalar.ComplexNumber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance fields, so every result depends only on the arguments passed to each call.
 */
public class JOptCoreServiceLegacy {

    /**
     * Only used by computeTransferFunction to report sources whose row is left unfilled.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JOptCoreServiceLegacy.class);


    /**
     * @return TF in term of ComplexMatrix having dimension (numSources, freqVector.length)
     */
    public ComplexMatrix computeTransferFunction(List<LegacyFilterSet> filterSets,
                                                 int [] sourceToFilterSetIndex,    // 1-based index into filterSets per source
                                                 double[] hfGainPerSource,         // high-shelf gain per source, 0 for none
                                                 double [] freqVector) {           //freqVector for transfer function
        // The number of sources comes from the index array alone, so hfGainPerSource must have at
        // least this many entries or reading hfGainPerSource[i] throws
        // ArrayIndexOutOfBoundsException.
        int numSources = sourceToFilterSetIndex.length;
        // Every row built below has exactly this many columns, one per entry of freqVector, in the
        // same order.
        int numFreqs = freqVector.length;

        // Compute all transfer functions
        Map<Object, MatrixStore<ComplexNumber>> filterSetToTF = new LinkedHashMap<>();
        // Each filter set is evaluated once here, even when several sources share it; the map key
        // is the filter set object, so the lookup below relies on LegacyFilterSet's equals and
        // hashCode.
        for (LegacyFilterSet legacyFilterSet : filterSets) {
            List<FilterData> filterDataList = legacyFilterSet.getLegacyFilterDataList();
            // Yields a single row of numFreqs complex values, the product of all enabled filters
            // in the set.
            ElementsSupplier<ComplexNumber> eqSup = calculateEQChannel(filterDataList, freqVector);
            // Collecting into a GenericStore gives a concrete row that can be read column by
            // column later and reused by every source pointing at this set.
            MatrixStore<ComplexNumber> eqMat = eqSup.collect(GenericStore.COMPLEX);

            filterSetToTF.put(legacyFilterSet, eqMat);
        }
        // Aggregate
        ComplexMatrix result = new ComplexMatrix(numSources, numFreqs);
        // Row i of the result belongs to source i; sources that fail the checks below keep
        // whatever the ComplexMatrix constructor put in their row.
        for (int i = 0; i < numSources; i++) {
            // Converts the 1-based index to a list position, e.g. a stored value of 1 selects
            // filterSets.get(0), while 0 gives -1 and is rejected by the range check.
            int filterSetIndex = sourceToFilterSetIndex[i]-1;
            // Out-of-range indexes, including 0 and anything above filterSets.size(), only log a
            // warning and leave the row unfilled rather than throwing.
            if (filterSetIndex >= 0 && filterSetIndex < filterSets.size()) {
                LegacyFilterSet filterSet = filterSets.get(filterSetIndex);
                MatrixStore<ComplexNumber> eqMat = filterSetToTF.get(filterSet);
                // A null here means the map lookup found no entry for the selected set; the source
                // is skipped with a warning.
                if (eqMat == null)
                    LOGGER.warn("No transfer function computed for filter set at index {}, skipping", filterSetIndex);
                else {
                    // Add high-shelf for hfGain
                    double hfGain = hfGainPerSource[i];
                    // The exact comparison means only a gain of precisely 0.0 skips the shelf. The
                    // product below is stored in the local eqMat only, so the cached row in
                    // filterSetToTF stays without the shelf for any other source using the same
                    // set.
                    if (hfGain != 0.0) { // Add a high-shelf filter on the fly
                        // Builds a PEQ of type Linea Abs High Shelf at 2000 Hz with Q 6 and the
                        // source's gain in dB. Its magnitude tends to 1 at low frequencies and to
                        // 10^(hfGain/20) at high frequencies, e.g. about 0.708 for -3 dB. Because
                        // the magnitude is taken, the shelf changes only the level of the source's
                        // row, never its phase.
                        FilterData highShelf = createLineaAbsHighShelfFilter(2000.0, hfGain, 6.0);

                        // Compute the transfer function for the new high-shelf filter
                        MatrixStore<ComplexNumber> hfGainTF = calculateEQChannel(Collections.singletonList(highShelf), freqVector).collect(GenericStore.COMPLEX);

                        // Combine the original transfer function with the high-shelf
                        eqMat = eqMat.onMatching(ComplexMath.MULTIPLY, hfGainTF).collect(GenericStore.COMPLEX);
                    }
                    // Copy transfer function to result matrix
                    for (int j = 0; j < numFreqs; j++) {
                        // Row 0 is read because calculateEQChannel always builds a 1 x numFreqs
                        // row.
                        ComplexNumber complexVal = eqMat.get(0, j);
                        // Real and imaginary parts are narrowed from double to float, keeping
                        // about seven significant digits.
                        result.getReal()[i][j] = (float) complexVal.getReal();
                        result.getImag()[i][j] = (float) complexVal.getImaginary();
                    }
                }
            } else {
                LOGGER.warn("Invalid filter set index {} for source {}, skipping", sourceToFilterSetIndex[i], i);
            }
        }
        // Rows for skipped sources stay as constructed; all others hold the set's response, with
        // the shelf applied where requested.
        return result;
    }

    /**
     * Computes the combined transfer function of the given filters, evaluated at each frequency of frqVec.
     */
    public ElementsSupplier<ComplexNumber> calculateEQChannel(List<FilterData> filterSet, double[] frqVec) {
        // GenericStore.COMPLEX is the factory for every intermediate row in this method.
        PhysicalStore.Factory<ComplexNumber, GenericStore<ComplexNumber>> complexStoreFactory = GenericStore.COMPLEX;
        // An empty frqVec gives zero-column rows throughout, so the returned supplier has no
        // elements.
        int numFreqs = frqVec.length;

        // Create sMat = complex(0, 2*pi*frqVec)
        GenericStore<ComplexNumber> sMat = complexStoreFactory.make(1, numFreqs);
        // Fills s = j·2πf per frequency, e.g. f = 1000 Hz gives s = j·6283.19 and f = 0 gives s =
        // 0; every analog filter below is evaluated at these points.
        for (int i = 0; i < numFreqs; i++)
            sMat.set(0, i, ComplexNumber.of(0, 2 * Math.PI * frqVec[i]));

        // Initialize result as ones
        ElementsSupplier<ComplexNumber> result = complexStoreFactory.make(1, numFreqs);
        // Ones are the neutral value for the element-wise products below, so an empty filter list,
        // a list of bypassed filters or a list of unrecognised types returns a flat response of 1
        // at every frequency.
        result = result.onAll((ComplexFunction.Unary) v -> ComplexNumber.ONE);

        // Every enabled filter multiplies the running row element by element, so reordering
        // filters changes the result only by rounding. The returned supplier is built by chaining
        // these products, and callers collect it into a store.
        for ( FilterData filterData : filterSet) {
            // Holds the single-row response of the current filter before it is multiplied into
            // result.
            MatrixStore<ComplexNumber> res; // Temporary result for this filter

            // Types are matched as exact strings; a type not listed here falls out of the switch
            // and leaves result unchanged.
            switch (filterData.getType()) {
                case "Gain": {
                    // This continue sits inside a switch, so it moves on to the next filter in the
                    // for loop; a bypassed filter contributes nothing.
                    if (isFilterBypassed(filterData)) continue;
                    // The parameter must exist and hold a Double: a missing parameter makes
                    // getFilterDataParam return null and the call throws NullPointerException, and
                    // an Integer value throws ClassCastException.
                    Double gain = (Double) getFilterDataParam(filterData, "dB").getCurrentValue();

                    MatrixStore<ComplexNumber> mat = complexStoreFactory.make(1, numFreqs);
                    // The same factor 10^(gain/20) fills every column, e.g. 6 dB gives about 1.995
                    // and -20 dB gives 0.1; the input values of mat are ignored.
                    res = mat.onAll((ComplexFunction.Unary) v -> ComplexMath.POW.invoke(ComplexNumber.valueOf(10), ComplexNumber.valueOf(gain / 20)));
                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                    break;
                }
                case "Delay": {
                    if (isFilterBypassed(filterData)) continue;
                    // The delay is in milliseconds and is divided by 1000 below. Example: 0.5 ms
                    // at 1 kHz gives exponent -j·6283.19·0.0005 = -jπ, so the factor is -1; the
                    // magnitude is 1 at every frequency and only the phase changes.
                    Double delay = (Double) getFilterDataParam(filterData, "ms").getCurrentValue();

                    // e^(-s * delay), delay given in ms
                    res = sMat.onAll((ComplexFunction.Unary) s ->
                            ComplexMath.EXP.invoke(ComplexMath.MULTIPLY.invoke(ComplexMath.NEGATE.invoke(s), ComplexNumber.valueOf(delay / 1000)))
                    );
                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                    break;
                }
                // Order, Shape and Frequency must all be present; Order is a Double and Shape a
                // String, otherwise the casts throw.
                case "High Pass": {
                    if (isFilterBypassed(filterData)) continue;
                    Double order = (Double) getFilterDataParam(filterData, "Order").getCurrentValue();
                    String shape = (String) getFilterDataParam(filterData, "Shape").getCurrentValue();
                    // Frequency is the corner in Hz. Dividing s by 2π·Frequency puts the corner at
                    // sn = j, e.g. a 1 kHz corner evaluated at a 2 kHz bin gives sn = 2j.
                    Double frequency = (Double) getFilterDataParam(filterData, "Frequency").getCurrentValue();

                    // Normalised frequency sn = s / wc
                    MatrixStore<ComplexNumber> snMat = sMat.onAll((ComplexFunction.Unary) s ->
                            ComplexMath.DIVIDE.invoke(
                                    s,
                                    ComplexNumber.valueOf(frequency * 2 * Math.PI))
                    );

                    // The Double order is truncated, so 4.0 selects case 4; orders other than 1,
                    // 2, 4 and 8 match no case and leave result unchanged for this filter.
                    switch (order.intValue()) {
                        case 8:
                            // Any shape other than Butterworth takes the default branch, which
                            // squares a fourth-order response.
                            switch (shape) {
                                case "Butterworth": {
                                    // High-pass of order 8 as sn^8 over the product of four
                                    // second-order factors sn^2 + k·sn + 1, one per listed k;
                                    // snPow2 is computed once and shared by all four factors.
                                    res = snMat.onAll((ComplexFunction.Unary) sn -> {
                                        ComplexNumber snPow2 = ComplexMath.POW.invoke(sn, ComplexNumber.TWO);
                                        return ComplexMath.DIVIDE.invoke(
                                                ComplexMath.POW.invoke(sn, ComplexNumber.valueOf(8)),
                                                ComplexMath.MULTIPLY.invoke(
                                                        ComplexMath.MULTIPLY.invoke(
                                                                ComplexMath.MULTIPLY.invoke(
                                                                        ComplexMath.ADD.invoke(
                                                                                ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(0.3902), sn)),
                                                                                ComplexNumber.ONE
                                                                        ),
                                                                        ComplexMath.ADD.invoke(
                                                                                ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(1.1111), sn)),
                                                                                ComplexNumber.ONE
                                                                        )
                                                                ),
                                                                ComplexMath.ADD.invoke(
                                                                        ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(1.6629), sn)),
                                                                        ComplexNumber.ONE
                                                                )
                                                        ),
                                                        ComplexMath.ADD.invoke(
                                                                ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(1.9616), sn)),
                                                                ComplexNumber.ONE
                                                        )
                                                )
                                        );
                                    });
                                    // The products below mirror this one: each branch multiplies
                                    // its own res into result and then breaks.
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                                    break;
                                }
                                // Squares the fourth-order quotient sn^4 / ((sn^2 + 0.7654·sn +
                                // 1)(sn^2 + 1.8478·sn + 1)), the same factors used by the order-4
                                // Butterworth branch, giving an eighth-order high-pass.
                                default: {
                                    res = snMat.onAll((ComplexFunction.Unary) sn -> {
                                        ComplexNumber snPow2 = ComplexMath.POW.invoke(sn, ComplexNumber.TWO);
                                        return ComplexMath.POW.invoke(
                                                ComplexMath.DIVIDE.invoke(
                                                        ComplexMath.POW.invoke(sn, ComplexNumber.valueOf(4)),
                                                        ComplexMath.MULTIPLY.invoke(
                                                                ComplexMath.ADD.invoke(
                                                                        ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(0.7654), sn)),
                                                                        ComplexNumber.ONE
                                                                ),
                                                                ComplexMath.ADD.invoke(
                                                                        ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(1.8478), sn)),
                                                                        ComplexNumber.ONE
                                                                )
                                                        )
                                                ),
                                                ComplexNumber.TWO
                                        );
                                    });
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                                }
                            }
                            // Leaves the order switch; the break at the end of the High Pass block
                            // then leaves the type switch.
                            break;
                        case 4:
                            switch (shape) {
                                case "Butterworth": {
                                    // Order-4 high-pass as sn^4 over two second-order factors with
                                    // middle coefficients 0.7654 and 1.8478; at sn = j the sn^2
                                    // and 1 terms cancel in each factor.
                                    res = snMat.onAll((ComplexFunction.Unary) sn ->
                                            ComplexMath.DIVIDE.invoke(
                                                    ComplexMath.POW.invoke(sn, ComplexNumber.valueOf(4)), // s^4
                                                    ComplexMath.MULTIPLY.invoke(
                                                            ComplexMath.ADD.invoke(
                                                                    ComplexMath.ADD.invoke(
                                                                            ComplexMath.POW.invoke(sn, ComplexNumber.TWO),
                                                                            ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(0.7654), sn)
                                                                    ),
                                                                    ComplexNumber.ONE
                                                            ),
                                                            ComplexMath.ADD.invoke(
                                                                    ComplexMath.ADD.invoke(
                                                                            ComplexMath.POW.invoke(sn, ComplexNumber.TWO),
                                                                            ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(1.8478), sn)
                                                                    ),
                                                                    ComplexNumber.ONE
                                                            )
                                                    )
                                            )
                                    );
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                                    break;
                                }
                                default:
                                    // sn^4 over the square of (1 + √2·sn + sn^2). At the corner sn
                                    // = j the inner sum is √2·j, its square is -2 and sn^4 = 1, so
                                    // the value is -0.5, a magnitude of 0.5.
                                    res = snMat.onAll((ComplexFunction.Unary) sn ->
                                            ComplexMath.DIVIDE.invoke(
                                                    ComplexMath.POW.invoke(sn, ComplexNumber.valueOf(4)), // s^4
                                                    ComplexMath.POW.invoke(
                                                            ComplexMath.ADD.invoke(
                                                                    ComplexMath.ADD.invoke(
                                                                            ComplexNumber.ONE, // 1
                                                                            ComplexMath.MULTIPLY.invoke(
                                                                                    ComplexMath.SQRT.invoke(ComplexNumber.TWO), // sqrt(2)*s
                                                                                    sn
                                                                            )
                                                                    ),
                                                                    ComplexMath.POW.invoke(sn, ComplexNumber.TWO) // s^2
                                                            ),
                                                            ComplexNumber.TWO // ^2
                                                    )
                                            )
                                    );
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                                    break;
                            }
                            break;
                        case 2:
                            switch (shape) {
                                case "Butterworth":
                                    // sn^2 / (1 + 2·sn + sn^2); at the corner sn = j this is -1 /
                                    // (2j) = 0.5j, magnitude 0.5.
                                    res = snMat.onAll((ComplexFunction.Unary) sn -> {
                                        ComplexNumber snPow2 = ComplexMath.POW.invoke(sn, ComplexNumber.TWO);
                                        return ComplexMath.DIVIDE.invoke(
                                                snPow2,
                                                ComplexMath.ADD.invoke(
                                                        ComplexMath.ADD.invoke(
                                                                ComplexNumber.valueOf(1),
                                                                ComplexMath.MULTIPLY.invoke(
                                                                        ComplexNumber.TWO,
                                                                        sn)
                                                        ),
                                                        snPow2
                                                )
                                        );
                                    });
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                                    break;
                                default:
                                    // sn^2 / (1 + sn)^2, a squared first-order high-pass; at sn =
                                    // j each first-order factor has magnitude 1/√2, so the product
                                    // has magnitude 0.5.
                                    res = snMat.onAll((ComplexFunction.Unary)sn ->
                                            ComplexMath.DIVIDE.invoke(
                                                    ComplexMath.POW.invoke(sn, ComplexNumber.TWO), // s^2
                                                    (ComplexMath.POW.invoke(
                                                            ComplexMath.ADD.invoke(
                                                                    ComplexNumber.ONE,                // 1
                                                                    sn               // s
                                                            ),
                                                            ComplexNumber.TWO
                                                    ))
                                            )
                                    );
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                            }
                            break;
                        case 1:
                            // First-order high-pass sn / (1 + sn): at sn = j the value is j/(1+j)
                            // = 0.5 + 0.5j with magnitude about 0.707, and it tends to 1 as sn
                            // grows.
                            res = snMat.onAll((ComplexFunction.Unary) sn ->
                                    ComplexMath.DIVIDE.invoke(
                                            sn,
                                            ComplexMath.ADD.invoke(ComplexNumber.ONE, sn)
                                    )
                            );
                            result = result.onMatching(ComplexMath.MULTIPLY, res);
                            break;
                    }
                    // Ends the High Pass type; an unmatched order reaches here without changing
                    // result.
                    break;
                }
                // Uses the same parameters, normalisation and denominators as High Pass, but every
                // numerator is 1 instead of a power of sn, so the response tends to 1 at low
                // frequencies and falls off above the corner.
                case "Low Pass": {
                    if (isFilterBypassed(filterData)) continue;
                    Double order = (Double) getFilterDataParam(filterData, "Order").getCurrentValue();
                    String shape = (String) getFilterDataParam(filterData, "Shape").getCurrentValue();
                    // Frequency is the corner in Hz, normalised the same way, so the corner sits
                    // at sn = j.
                    Double frequency = (Double) getFilterDataParam(filterData, "Frequency").getCurrentValue();

                    // Normalised frequency sn = s / wc
                    MatrixStore<ComplexNumber> snMat = sMat.onAll((ComplexFunction.Unary) s ->
                            ComplexMath.DIVIDE.invoke(
                                    s,
                                    ComplexNumber.valueOf(frequency * 2 * Math.PI))
                    );

                    // Same truncation and order set as High Pass; any other order leaves result
                    // unchanged.
                    switch (order.intValue()) {
                        case 8:
                            switch (shape) {
                                case "Butterworth": {
                                    // 1 over the product of the four second-order factors with
                                    // middle coefficients 0.3902, 1.1111, 1.6629 and 1.9616.
                                    res = snMat.onAll((ComplexFunction.Unary) sn -> {
                                        ComplexNumber snPow2 = ComplexMath.POW.invoke(sn, ComplexNumber.TWO);
                                        return ComplexMath.DIVIDE.invoke(
                                                ComplexNumber.ONE,
                                                ComplexMath.MULTIPLY.invoke(
                                                        ComplexMath.MULTIPLY.invoke(
                                                                ComplexMath.MULTIPLY.invoke(
                                                                        ComplexMath.ADD.invoke(
                                                                                ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(0.3902), sn)),
                                                                                ComplexNumber.ONE
                                                                        ),
                                                                        ComplexMath.ADD.invoke(
                                                                                ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(1.1111), sn)),
                                                                                ComplexNumber.ONE
                                                                        )
                                                                ),
                                                                ComplexMath.ADD.invoke(
                                                                        ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(1.6629), sn)),
                                                                        ComplexNumber.ONE
                                                                )
                                                        ),
                                                        ComplexMath.ADD.invoke(
                                                                ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(1.9616), sn)),
                                                                ComplexNumber.ONE
                                                        )
                                                )
                                        );
                                    });
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                                    break;
                                }
                                default: {
                                    // Square of 1 / ((sn^2 + 0.7654·sn + 1)(sn^2 + 1.8478·sn +
                                    // 1)), an eighth-order low-pass built from the fourth-order
                                    // factors.
                                    res = snMat.onAll((ComplexFunction.Unary) sn -> {
                                        ComplexNumber snPow2 = ComplexMath.POW.invoke(sn, ComplexNumber.TWO);
                                        return ComplexMath.POW.invoke(
                                                ComplexMath.DIVIDE.invoke(
                                                        ComplexNumber.ONE,
                                                        ComplexMath.MULTIPLY.invoke(
                                                                ComplexMath.ADD.invoke(
                                                                        ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(0.7654), sn)),
                                                                        ComplexNumber.ONE
                                                                ),
                                                                ComplexMath.ADD.invoke(
                                                                        ComplexMath.ADD.invoke(snPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(1.8478), sn)),
                                                                        ComplexNumber.ONE
                                                                )
                                                        )
                                                ),
                                                ComplexNumber.TWO
                                        );
                                    });
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                                    break;
                                }
                            }
                            break;
                        case 4:
                            switch (shape) {
                                case "Butterworth": {
                                    // 1 over two second-order factors; at the corner sn = j each
                                    // factor reduces to its middle term, giving 1 / (0.7654j ·
                                    // 1.8478j), about -0.707.
                                    res = snMat.onAll((ComplexFunction.Unary) sn ->
                                            ComplexMath.DIVIDE.invoke(
                                                    ComplexNumber.ONE,
                                                    ComplexMath.MULTIPLY.invoke(
                                                            ComplexMath.ADD.invoke(
                                                                    ComplexMath.ADD.invoke(
                                                                            ComplexMath.POW.invoke(sn, ComplexNumber.TWO),
                                                                            ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(0.7654), sn)
                                                                    ),
                                                                    ComplexNumber.ONE
                                                            ),
                                                            ComplexMath.ADD.invoke(
                                                                    ComplexMath.ADD.invoke(
                                                                            ComplexMath.POW.invoke(sn, ComplexNumber.TWO),
                                                                            ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(1.8478), sn)
                                                                    ),
                                                                    ComplexNumber.ONE
                                                            )
                                                    )
                                            )
                                    );
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                                    break;
                                }
                                default:
                                    // 1 over (1 + √2·sn + sn^2)^2; at sn = j the inner sum is
                                    // √2·j, its square is -2, so the value is -0.5.
                                    res = snMat.onAll((ComplexFunction.Unary) sn ->
                                            ComplexMath.DIVIDE.invoke(
                                                    ComplexNumber.ONE,
                                                    ComplexMath.POW.invoke(
                                                            ComplexMath.ADD.invoke(
                                                                    ComplexMath.ADD.invoke(
                                                                            ComplexNumber.ONE, // 1
                                                                            ComplexMath.MULTIPLY.invoke(
                                                                                    ComplexMath.SQRT.invoke(ComplexNumber.TWO), // sqrt(2)*s
                                                                                    sn
                                                                            )
                                                                    ),
                                                                    ComplexMath.POW.invoke(sn, ComplexNumber.TWO) // s^2
                                                            ),
                                                            ComplexNumber.TWO // ^2
                                                    )
                                            )
                                    );
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                                    break;
                            }
                            break;
                        case 2:
                            switch (shape) {
                                case "Butterworth":
                                    // 1 / (1 + 2·sn + sn^2); at sn = j this is 1/(2j) = -0.5j,
                                    // magnitude 0.5.
                                    res = snMat.onAll((ComplexFunction.Unary) sn ->
                                            ComplexMath.DIVIDE.invoke(
                                                    ComplexNumber.ONE,
                                                    ComplexMath.ADD.invoke(
                                                            ComplexMath.ADD.invoke(
                                                                    ComplexNumber.valueOf(1),
                                                                    ComplexMath.MULTIPLY.invoke(
                                                                            ComplexNumber.TWO,
                                                                            sn)
                                                            ),
                                                            ComplexMath.POW.invoke(sn, ComplexNumber.TWO)
                                                    )
                                            )
                                    );
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                                    break;
                                default:
                                    // 1 / (1 + sn)^2, a squared first-order low-pass with
                                    // magnitude 0.5 at the corner.
                                    res = snMat.onAll((ComplexFunction.Unary) sn ->
                                            ComplexMath.DIVIDE.invoke(
                                                    ComplexNumber.ONE,
                                                    ComplexMath.POW.invoke(
                                                            ComplexMath.ADD.invoke(
                                                                    ComplexNumber.ONE,                // 1
                                                                    sn                                // s
                                                            ),
                                                            ComplexNumber.TWO
                                                    )
                                            )
                                    );
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                            }
                            break;
                        case 1:
                            // First-order low-pass 1 / (1 + sn): at sn = j this is 0.5 - 0.5j,
                            // magnitude about 0.707; at sn = 10j the magnitude is about 0.0995.
                            res = snMat.onAll((ComplexFunction.Unary) sn ->
                                    ComplexMath.DIVIDE.invoke(
                                            ComplexNumber.ONE,
                                            ComplexMath.ADD.invoke(ComplexNumber.ONE, sn)
                                    )
                            );
                            result = result.onMatching(ComplexMath.MULTIPLY, res);
                            break;
                    }
                    // Ends the Low Pass type; unmatched orders fall through to here unchanged.
                    break;
                }
                // All four PEQ parameters are read before the type switch, so each must be present
                // with the right class even for types that ignore Q.
                case "PEQ": {
                    if (isFilterBypassed(filterData)) continue;

                    Double frequency = (Double) getFilterDataParam(filterData, "Frequency").getCurrentValue();
                    Double gain = (Double) getFilterDataParam(filterData, "Gain").getCurrentValue();
                    Double q = (Double) getFilterDataParam(filterData, "Q").getCurrentValue();
                    String type = (String) getFilterDataParam(filterData, "Type").getCurrentValue();

                    // wc = cutoff frequency in radians
                    switch (type) {
                        // Second-order low shelf: the gain is applied below the corner and the
                        // response tends to 1 far above it.
                        case "Low Shelf": {
                            final double wc = frequency * 2. * Math.PI;
                            // The sign is flipped here, so gainNoDb = 10^(-gain/20); for gain 6 dB
                            // it is about 0.501.
                            final double gainNoDb = Math.pow(10, -gain / 20.);
                            final double omegaZ = wc / Math.pow(gainNoDb, 1/4.);
                            // omegaP is chosen so that omegaZ·omegaP = wc^2, placing the zero and
                            // pole frequencies symmetrically around wc on a log scale.
                            final double omegaP = Math.pow(wc, 2.) / omegaZ;
                            // Since omegaZ/omegaP = 1/√gainNoDb, this equals 1/gainNoDb, which
                            // cancels the gainNoDb factor at high frequencies.
                            final double omegaPZ = Math.pow(( omegaZ / omegaP), 2.);
                            // Lowshelf filter creation
                            res = sMat.onAll((ComplexFunction.Unary) s -> {
                                    ComplexNumber sPow2 = ComplexMath.POW.invoke(s, ComplexNumber.TWO);
                                    // At s → 0 the value is omegaPZ·(omegaZ/omegaP)^2·gainNoDb =
                                    // 1/gainNoDb = 10^(gain/20); at s → ∞ it is omegaPZ·gainNoDb =
                                    // 1. For gain 6 dB the low end is about 1.995 and the high end
                                    // 1.
                                    return ComplexMath.MULTIPLY.invoke(
                                            ComplexMath.DIVIDE.invoke(
                                                    ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(omegaPZ),
                                                            ComplexMath.ADD.invoke(
                                                                    ComplexMath.ADD.invoke(sPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(Math.sqrt(2.) * omegaZ), s)),
                                                                    ComplexNumber.valueOf(Math.pow(omegaZ, 2.))
                                                            )
                                                    ),
                                                    ComplexMath.ADD.invoke(
                                                            ComplexMath.ADD.invoke(sPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(Math.sqrt(2.) * omegaP), s)),
                                                            ComplexNumber.valueOf(Math.pow(omegaP, 2.))
                                                    )
                                            ),
                                            ComplexNumber.valueOf(gainNoDb)
                                    );
                                });
                                // The shelf multiplies in like any other filter; the break below
                                // leaves the PEQ type switch.
                                result = result.onMatching(ComplexMath.MULTIPLY, res);
                                break;
                        }
                        // Second-order low shelf whose slope depends on Q; the response tends to
                        // aLin at low frequencies and to 1 at high frequencies.
                        case "Linea Low Shelf": {
                            // At 0 dB, aLin and fCoef are both 1 and gammaD would be computed from
                            // 0/0, so a zero gain leaves result unchanged instead.
                            if (gain != 0) {
                                final double wc = frequency * 2. * Math.PI;
                                final double aLin = Math.pow(10., gain / 20.);
                                // Q scales the corner through beta, e.g. Q 6 gives beta = 2 and Q
                                // 12 gives beta = 1.
                                final double beta = 12. / q;
                                double fCoef;
                                // The three branches pick the level used to place the shelf's mid
                                // point; between -12 and 12 dB inclusive it is √aLin.
                                if (gain < -12.) fCoef = aLin * Math.sqrt(2.);
                                else if (gain > 12.) fCoef = aLin / Math.sqrt(2.);
                                else fCoef = Math.sqrt(aLin);
                                // With gain between -12 and 12 dB, fCoef^2 = aLin, so gammaD
                                // reduces to aLin^(-1/4); for 6 dB, aLin ≈ 1.995, gammaD ≈ 0.841
                                // and gammaN ≈ 1.189.
                                final double gammaD = Math.pow((Math.pow(fCoef, 2.) - 1.) / (Math.pow(aLin, 2.) - Math.pow(fCoef, 2.)), 1./4.);
                                final double gammaN = Math.sqrt(aLin) * gammaD;

                                // At s → 0 the ratio of constant terms is (gammaN/gammaD)^2 =
                                // aLin, and at s → ∞ both leading terms are s^2, so the value
                                // tends to 1.
                                res = sMat.onAll((ComplexFunction.Unary) s -> {
                                        ComplexNumber sPow2 = ComplexMath.POW.invoke(s, ComplexNumber.TWO);
                                        return ComplexMath.DIVIDE.invoke(
                                                ComplexMath.ADD.invoke(
                                                        ComplexMath.ADD.invoke(sPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(Math.sqrt(2) * Math.pow(beta, 2.) * gammaN * wc), s)),
                                                        ComplexNumber.valueOf(Math.pow(gammaN, 2.) * Math.pow((wc * beta), 2.))
                                                ),
                                                ComplexMath.ADD.invoke(
                                                        ComplexMath.ADD.invoke(sPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(Math.sqrt(2) * Math.pow(beta, 2.) * gammaD * wc), s)),
                                                        ComplexNumber.valueOf(Math.pow(gammaD, 2.) * Math.pow((wc * beta), 2.))
                                                )
                                        );
                                    });
                                    result = result.onMatching(ComplexMath.MULTIPLY, res);
                            }
                            // Reached whether or not a shelf was applied; a zero gain leaves
                            // result unchanged.
                            break;
                        }
                        case "High Shelf":
                        // Both labels share one second-order high shelf; the Abs variant then
                        // keeps only the magnitude.
                        case "Abs High Shelf": {
                            final double wc = frequency * 2. * Math.PI;
                            // Unlike Low Shelf the gain keeps its sign, so gainNoDb =
                            // 10^(gain/20).
                            final double gainNoDb = Math.pow(10., gain / 20.);
                            final double omegaZ = wc / Math.pow(gainNoDb, 1./4.);
                            final double omegaP = Math.pow(wc, 2.) / omegaZ;
                            // omegaP/omegaZ = √gainNoDb, so omegaPZ equals gainNoDb. At s → 0 the
                            // value is gainNoDb·(omegaZ/omegaP)^2 = 1, and at s → ∞ it is
                            // gainNoDb, e.g. about 1.995 for 6 dB.
                            final double omegaPZ = Math.pow(( omegaP / omegaZ), 2.);

                            res = sMat.onAll((ComplexFunction.Unary) s -> {
                                ComplexNumber sPow2 = ComplexMath.POW.invoke(s, ComplexNumber.TWO);
                                return ComplexMath.DIVIDE.invoke(
                                        ComplexMath.MULTIPLY.invoke(
                                                ComplexNumber.valueOf(omegaPZ),
                                                ComplexMath.ADD.invoke(
                                                        ComplexMath.ADD.invoke(sPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(Math.sqrt(2.) * omegaZ), s)),
                                                        ComplexNumber.valueOf(Math.pow(omegaZ, 2.))
                                                )
                                        ),
                                        ComplexMath.ADD.invoke(
                                                ComplexMath.ADD.invoke(sPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(Math.sqrt(2.) * omegaP), s)),
                                                ComplexNumber.valueOf(Math.pow(omegaP, 2.))
                                        )
                                );
                            });
                            // Taking the absolute value makes each element real and non-negative,
                            // so the shelf changes level without adding phase.
                            if ( type.equals( "Abs High Shelf" )) {
                                res = res.onAll(ComplexMath.ABS);
                            }
                            // The plain and Abs variants both multiply in here after the optional
                            // magnitude step.
                            result = result.onMatching(ComplexMath.MULTIPLY, res);
                            break;
                        }

                        case "Linea High Shelf":
                        // Q-dependent high shelf sharing the Linea Low Shelf coefficients, used
                        // for user filters and for the shelf that computeTransferFunction
                        // generates.
                        case "Linea Abs High Shelf": {
                            // Zero gain is skipped for the same 0/0 reason as in Linea Low Shelf,
                            // leaving result unchanged.
                            if (gain != 0) {
                                final double wc = frequency * 2. * Math.PI;
                                final double aLin = Math.pow(10., gain / 20.);
                                // For the generated shelf Q is 6, so beta = 2 and the constant
                                // terms below are (wc/2)^2.
                                final double beta = 12. / q;
                                double fCoef;
                                if (gain < -12.) fCoef = aLin * Math.sqrt(2.);
                                else if (gain > 12.) fCoef = aLin / Math.sqrt(2.);
                                else fCoef = Math.sqrt(aLin);
                                // Inside ±12 dB this again equals aLin^(-1/4), and gammaN =
                                // aLin^(1/4), so (gammaN/gammaD)^2 = aLin.
                                final double gammaD = Math.pow((Math.pow(fCoef, 2.) - 1.) / (Math.pow(aLin, 2.) - Math.pow(fCoef, 2.)), 1./4.);
                                final double gammaN = Math.sqrt(aLin) * gammaD;

                                // Both constant terms equal (wc/beta)^2, so the value tends to 1
                                // at s → 0; at s → ∞ it tends to (gammaN/gammaD)^2 = aLin, e.g.
                                // about 1.995 for 6 dB.
                                res = sMat.onAll((ComplexFunction.Unary) s -> {
                                    ComplexNumber sPow2 = ComplexMath.POW.invoke(s, ComplexNumber.TWO);
                                    return ComplexMath.DIVIDE.invoke(
                                            ComplexMath.ADD.invoke(
                                                    ComplexMath.ADD.invoke(
                                                            ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(Math.pow(gammaN, 2.)), sPow2),
                                                            ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(Math.sqrt(2) * gammaN * wc), s)
                                                    ),
                                                    ComplexNumber.valueOf(Math.pow(wc / beta, 2.))
                                            ),

                                            ComplexMath.ADD.invoke(
                                                    ComplexMath.ADD.invoke(
                                                            ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(Math.pow(gammaD, 2.)), sPow2),
                                                            ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(Math.sqrt(2) * gammaD * wc), s)
                                                    ),
                                                    ComplexNumber.valueOf(Math.pow(wc / beta, 2.))
                                            )
                                    );

                                });
                                // The Abs variant keeps only magnitude; the generated shelf from
                                // computeTransferFunction always takes this path.
                                if ( type.equals( "Linea Abs High Shelf" )) {
                                    res = res.onAll(ComplexMath.ABS);
                                }
                                result = result.onMatching(ComplexMath.MULTIPLY, res);
                            }
                            break;
                        }
                        // Second-order peaking filter: at s = j·wc the s^2 and wc^2 terms cancel
                        // in both polynomials, leaving the ratio of middle terms, gainNoDb; the
                        // value tends to 1 at s → 0 and s → ∞.
                        case "Peak": {
                            final double wc = frequency * 2. * Math.PI;
                            // The boost is always built from |gain|, so 6 dB and -6 dB both start
                            // from about 1.995 at the centre.
                            final double gainNoDb = Math.pow(10, Math.abs(gain) / 20.);

                            res = sMat.onAll((ComplexFunction.Unary) s -> {
                                ComplexNumber sPow2 = ComplexMath.POW.invoke(s, ComplexNumber.TWO);
                                return ComplexMath.DIVIDE.invoke(
                                        ComplexMath.ADD.invoke(
                                                ComplexMath.ADD.invoke(sPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(gainNoDb * wc / q), s)),
                                                ComplexNumber.valueOf(Math.pow(wc, 2.))
                                        ),
                                        ComplexMath.ADD.invoke(
                                                ComplexMath.ADD.invoke(sPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(wc / q), s)),
                                                ComplexNumber.valueOf(Math.pow(wc, 2.))
                                        )
                                );
                            });
                            if( gain < 0 ) { // A cut is the inverse of the equivalent boost
                                // Inverting every element turns a boost of 1.995 into a cut of
                                // about 0.501 at the centre, still 1 far from it.
                                res = res.onAll( ComplexMath.INVERT);
                            }
                            result = result.onMatching(ComplexMath.MULTIPLY, res);
                            break;
                        }
                        // Peaking filter whose bandwidth terms split the gain between numerator
                        // and denominator: at s = j·wc the ratio is (2√aLin/q)/(2/(√aLin·q)) =
                        // aLin.
                        case "Linea Peak": {
                            final double wc = frequency * 2. * Math.PI;
                            final double aLin = Math.pow(10., Math.abs(gain) / 20.);
                            res = sMat.onAll((ComplexFunction.Unary) s -> {
                                    ComplexNumber sPow2 = ComplexMath.POW.invoke(s, ComplexNumber.TWO);
                                    return ComplexMath.DIVIDE.invoke(
                                            ComplexMath.ADD.invoke(
                                                    ComplexMath.ADD.invoke(sPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(2 * Math.sqrt(aLin) * wc / q), s)),
                                                    ComplexNumber.valueOf(Math.pow(wc, 2.))
                                            ),
                                            ComplexMath.ADD.invoke(
                                                    ComplexMath.ADD.invoke(sPow2, ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(2 * wc / (Math.sqrt(aLin) * q)), s)),
                                                    ComplexNumber.valueOf(Math.pow(wc, 2.))
                                            )
                                    );
                                });
                            // A negative gain is built as the equal boost and then inverted
                            // element by element, as in Peak.
                            if( gain < 0 ) {
                                res = res.onAll( ComplexMath.INVERT);
                            }
                            result = result.onMatching(ComplexMath.MULTIPLY, res);
                            break;
                        }
                    }
                    // Ends the PEQ type; a Type string not matched above leaves result unchanged.
                    break;
                }
                case "Phase": {
                    if (isFilterBypassed(filterData)) continue;
                    // Polarity may be stored as a Boolean or a Double; any nonzero Double counts
                    // as true.
                    boolean polarity = getFilterParamBoolValue(filterData, "Polarity");
                    if (!polarity)  // Invert polarity (by multiplying by -1)
                        result = result.onAll(ComplexMath.MULTIPLY, ComplexNumber.NEG);
                    break;
                }
                case "FIR": {
                    if (isFilterBypassed(filterData)) continue;
                    // Sample Rate is in Hz and divides each frequency below; it must be a Double.
                    Double fs = (Double) getFilterDataParam(filterData,"Sample Rate").getCurrentValue();
                    Double len = (Double) getFilterDataParam(filterData,"Length").getCurrentValue();
                    // The impulse is read as an Object[] whose elements are unboxed as Double one
                    // by one below.
                    Object[] impulse = (Object[]) getFilterDataParam(filterData, "Impulse").getCurrentValue();

                    // An empty or null impulse, or an empty frequency grid, skips the filter and
                    // leaves result unchanged.
                    if (impulse == null || impulse.length == 0 || frqVec.length == 0) continue;

                    // Column k holds tap h[k] as a complex number with zero imaginary part; a
                    // non-Double element throws ClassCastException.
                    GenericStore<ComplexNumber> impulseComplex = complexStoreFactory.make(1, impulse.length);
                    for (int i = 0; i < impulse.length; i++)
                        impulseComplex.set(0, i, ComplexNumber.valueOf((Double)impulse[i]));

                    // Calculate WN for each frequency
                    GenericStore<ComplexNumber> wnMat = complexStoreFactory.make(1, numFreqs);
                    for (int i = 0; i < numFreqs; i++) {
                        // Normalised angular frequency in radians per sample, e.g. fs = 48000 and
                        // f = 12000 give wn = π/2.
                        double wn = 2 * frqVec[i] * Math.PI / fs;
                        wnMat.set(0, i, ComplexNumber.valueOf(wn));
                    }

                    // H(wn) = polyval(impulse, e^(j*wn)) / e^(j*wn*(n-1))
                    int n = impulse.length;
                    // polyval treats the first column as the highest power, so evaluating at z =
                    // e^(j*wn) gives the sum of h[k]*z^(n-1-k). Dividing by z^(n-1) leaves the sum
                    // of h[k]*e^(-j*wn*k), the DTFT of the impulse.
                    MatrixStore<ComplexNumber> dsMat = wnMat.onAll((ComplexFunction.Unary) wn -> ComplexMath.EXP.invoke(ComplexMath.MULTIPLY.invoke(ComplexNumber.I, wn)));
                    // Evaluates the taps with polyval at z = e^(j·wn) for each frequency.
                    MatrixStore<ComplexNumber> left = dsMat.onAll((ComplexFunction.Unary) ds -> polyval(impulseComplex, ds));
                    // e^(j·wn·(n-1)) per frequency; dividing by it leaves a sum of
                    // h[k]·e^(-j·wn·k).
                    MatrixStore<ComplexNumber> right = wnMat.onAll(
                            (ComplexFunction.Unary) wn -> ComplexMath.EXP.invoke(
                                    ComplexMath.MULTIPLY.invoke(
                                            ComplexMath.MULTIPLY.invoke(ComplexNumber.I, wn), ComplexNumber.valueOf(n - 1))));
                    // Example: impulse [0, 1] gives polyval = 1 and right = e^(j·wn), so the
                    // quotient is e^(-j·wn), a one-sample delay; impulse [1] gives 1 at every
                    // frequency.
                    ElementsSupplier<ComplexNumber> res2 = left.onMatching(ComplexMath.DIVIDE, right);
                    // The quotient is collected before multiplying, matching the other branches
                    // that multiply in a concrete row.
                    result = result.onMatching(ComplexMath.MULTIPLY, res2.collect(complexStoreFactory));
                    break;
                }
                // Measured data supplies a complex response at its own frequencies, which is
                // resampled onto frqVec.
                case "Measured": {
                    if (isFilterBypassed(filterData)) continue;
                    // Freq must be an Object[] of Double; each element is unboxed below.
                    Object[] measFrqVec =  (Object[])  getFilterDataParam(filterData,"Freq").getCurrentValue();
                    double [] measFrqVecDouble = new double [measFrqVec.length];
                    // The cast from Object to double requires each element to be a Double.
                    for(int i=0; i< measFrqVec.length; i++) measFrqVecDouble[i] = (double)measFrqVec[i];

                    Object[] measTF = (Object[]) getFilterDataParam(filterData,"TF").getCurrentValue();
                    // Real and imaginary parts go in separate rows so that each row is
                    // interpolated on its own.
                    double[][] measTFComplex = new double[2][measTF.length]; // row 0: real values, row 1 imaginary values
                    for(int i=0; i<measTF.length; i++) {
                        measTFComplex[0][i] = ((Complex) measTF[i]).getReal();
                        // Each TF element must be a commons-math Complex and must line up with the
                        // Freq entry at the same position.
                        measTFComplex[1][i] = ((Complex) measTF[i]).getImaginary();
                    }

                    // Interpolate
                    PiecewiseCubicHermiteSplineInterpolator pchipInterp = new PiecewiseCubicHermiteSplineInterpolator();

                    // Piecewise cubic Hermite interpolation of both rows at the frequencies in
                    // frqVec; row 0 of the result is real and row 1 imaginary.
                    DoubleMatrix tfMatrix = pchipInterp.interpolate(measFrqVecDouble, measTFComplex, frqVec);
                    GenericStore<ComplexNumber> tfComplexMatrix = complexStoreFactory.make(1, frqVec.length);
                    for (int i = 0; i < frqVec.length; i++) {
                        // Rebuilds one complex value per target frequency from the two
                        // interpolated rows.
                        tfComplexMatrix.set(0,i,ComplexNumber.of(tfMatrix.get(0, i), tfMatrix.get(1, i)));
                    }
                    result = result.onMatching(ComplexMath.MULTIPLY, tfComplexMatrix);
                    break;
                }
            }
        }
        // The row is the product of every enabled filter's response at each frequency in frqVec.
        return result;
    }

    /**
     * Frequencies arrive as floats and are widened to double when s is formed; the weighting is
     * returned as a one-row store with one column per frequency.
     */
    public MatrixStore<ComplexNumber> computeWeightingVector(Weighting weighting, float [] frqVec) {
        PhysicalStore.Factory<ComplexNumber, GenericStore<ComplexNumber>> complexStoreFactory = GenericStore.COMPLEX;
        int numFreqs = frqVec.length;

        // Create sMat = complex(0, 2*pi*frqVec)
        GenericStore<ComplexNumber> sMat = complexStoreFactory.make(1, numFreqs);
        // s = j·2πf per frequency, the same construction as in calculateEQChannel.
        for (int i = 0; i < numFreqs; i++)
            sMat.set(0, i, ComplexNumber.of(0, 2 * Math.PI * frqVec[i]));

        MatrixStore<ComplexNumber> result;
        // Compute A/B/C legacy weighting filters
        switch (weighting) {
            case A: // h = (7.39705e+009*s^4)/((s +129.4)^2*(s +676.7)*(s +4636)*(s +76655)^2)
                // s^4 over a sixth-degree product, so the value tends to 0 both as s → 0 and as s
                // → ∞.
                result = sMat.onAll((ComplexFunction.Unary) s ->
                        ComplexMath.DIVIDE.invoke(
                                ComplexMath.MULTIPLY.invoke(
                                        ComplexNumber.valueOf(7.39705e9),
                                        ComplexMath.POW.invoke(s, ComplexNumber.valueOf(PrimitiveMath.FOUR)) // s^4
                                ),
                                ComplexMath.MULTIPLY.invoke(
                                        ComplexMath.MULTIPLY.invoke(
                                                ComplexMath.MULTIPLY.invoke(
                                                        ComplexMath.POW.invoke(
                                                                ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(129.4)),
                                                                ComplexNumber.TWO // ^2 for (s + 129.4)^2
                                                        ),
                                                        ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(676.7))
                                                ),
                                                ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(4636.0))
                                        ),
                                        ComplexMath.POW.invoke(
                                                ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(76655.0)),
                                                ComplexNumber.TWO // ^2 for (s + 76655)^2
                                        )
                                )

                        )
                );
                break;

            case B: // h =  (5.99185e+009*s^3)/((s + 129.4)^2*(s +995.9)*(s +76655)^2)
                // s^3 over a fifth-degree product, which also tends to 0 at both ends.
                result = sMat.onAll((ComplexFunction.Unary)s ->
                        ComplexMath.DIVIDE.invoke(
                                ComplexMath.MULTIPLY.invoke(
                                        ComplexNumber.valueOf(5.99185e9),
                                        ComplexMath.POW.invoke(s, ComplexNumber.valueOf(PrimitiveMath.THREE)) // s^3
                                ),
                                ComplexMath.MULTIPLY.invoke(
                                        ComplexMath.MULTIPLY.invoke(
                                                ComplexMath.POW.invoke(
                                                        ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(129.4)),
                                                        ComplexNumber.TWO // ^2 for (s + 129.4)^2
                                                ),
                                                ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(995.9))
                                        ),
                                        ComplexMath.POW.invoke(
                                                ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(76655.0)),
                                                ComplexNumber.TWO // ^2 for (s + 76655)^2
                                        )
                                )
                        )
                );
                break;
            case C: // h =  (5.91797e+009*s^2)/((s + 129.4)^2*(s+ 76655)^2)
                // s^2 over a fourth-degree product, tending to 0 at both ends.
                result = sMat.onAll((ComplexFunction.Unary)s ->
                        ComplexMath.DIVIDE.invoke(
                                ComplexMath.MULTIPLY.invoke(
                                        ComplexNumber.valueOf(5.91797e9),
                                        ComplexMath.POW.invoke(s, ComplexNumber.TWO) // s^2
                                ),
                                ComplexMath.MULTIPLY.invoke(
                                           ComplexMath.POW.invoke(
                                                ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(129.4)),
                                                ComplexNumber.TWO // ^2 for (s + 129.4)^2
                                        ),
                                        ComplexMath.POW.invoke(
                                                ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(76655.0)),
                                                ComplexNumber.TWO // ^2 for (s + 76655)^2
                                        )
                                )
                        )
                );
                break;
            default: // flat weighting
                // A flat weighting is a row of ones, so multiplying by it leaves any response
                // unchanged.
                result = complexStoreFactory.make(1, numFreqs);
                result = result.onAll((ComplexFunction.Unary) v -> ComplexNumber.ONE);
        }
        // The row has one complex value per entry of frqVec for every weighting.
        return result;
    }

    /**
     * Horner evaluation that takes column 0 as the highest power, since the loop starts from the
     * first column. For example, p = [a, b] at x gives a*x + b.
     */
    private ComplexNumber polyval(GenericStore<ComplexNumber> p, ComplexNumber x) {
        ComplexNumber result = ComplexNumber.ZERO;
        // count is the last column index; a store with no columns gives -1, the loop does not run
        // and ZERO is returned.
        long count = p.countColumns()-1;
        // Example: p = [1, 2, 3] at x = 2 gives ((0·2 + 1)·2 + 2)·2 + 3 = 11, which equals 1·4 +
        // 2·2 + 3.
        for (long i = 0; i <= count; i++)
            result = ComplexMath.ADD.invoke(p.get(0,i), ComplexMath.MULTIPLY.invoke(x, result));
        return result;
    }

    private FilterDataParam getFilterDataParam(FilterData filterData, String paramName) {
        // Returns the first parameter whose name equals paramName exactly, or null when none
        // matches; the callers in this file call getCurrentValue on the result straight away.
        return filterData.getParams().stream().filter(par -> par.getName().equals(paramName)).findFirst().orElse(null);
    }
    private boolean isFilterBypassed(FilterData filterData) {
        // Reads the Bypass parameter, so every filter that checks bypass must carry it.
        return getFilterParamBoolValue(filterData, "Bypass");
    }
    private boolean getFilterParamBoolValue(FilterData filterData, String paramName) {
        // The named parameter must exist, or getFilterDataParam returns null and this call throws
        // NullPointerException.
        Object value = getFilterDataParam(filterData, paramName).getCurrentValue();
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            // Any non-Boolean value is cast to Double, so 1.0 gives true and 0.0 gives false; a
            // null value fails when unboxed and other types throw ClassCastException.
            return (Double) value != 0.0;
        }
    }

    /**
     * Builds a PEQ filter carrying exactly the parameters the Linea Abs High Shelf branch of
     * calculateEQChannel reads: Type, Bypass, Frequency, Gain and Q.
     */
    private FilterData createLineaAbsHighShelfFilter(double frequency, double gain, double q) {
        FilterData filter = new FilterData();
        filter.setType("PEQ");

        List<FilterDataParam> params = new ArrayList<>();
        params.add(createFilterParam("Type", "Linea Abs High Shelf"));
        // A Boolean false makes isFilterBypassed return false, so the generated shelf is always
        // applied.
        params.add(createFilterParam("Bypass", false));
        // The double arguments are autoboxed to Double, which the (Double) casts in
        // calculateEQChannel require.
        params.add(createFilterParam("Frequency", frequency));
        params.add(createFilterParam("Gain", gain));
        params.add(createFilterParam("Q", q));

        filter.setParams(params);
        return filter;
    }

    /**
     * Creates a parameter holding only a name and a current value, enough for getFilterDataParam
     * and the casts in calculateEQChannel.
     */
    private FilterDataParam createFilterParam(String name, Object value) {

        FilterDataParam param = new FilterDataParam();
        param.setName(name);
        param.setCurrentValue(value);
        return param;
    }
}
