/*
 * Computes per-source EQ transfer functions from filter sets, applies them to complex pressure
 * data, estimates amplifier headroom per source, and builds frequency weighting curves. A transfer
 * function matrix is a ComplexMatrix with one row per source and one column per frequency. It is
 * built through calculateEQChannel, which hands off to the injected DefaultEqChannelService, and
 * it is then consumed by applyTransferFunction and computeHeadroom. The two Auto methods choose
 * between computing here and calling optCoreService, based on a user config flag. computeHeadroom
 * also pulls a reference music spectrum from optCoreService and integrates it over frequency with
 * a trapezoid rule.
 */
package com.evberen.d3.core.optcore;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.evberen.common.core.services.filter.DefaultEqChannelService;
import com.evberen.common.core.services.filter.EqChannelService;
import com.evberen.common.model.factory.linea.LineaModelFactory;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.HighShelfFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.speaker.library.services.filter.FilterConversionService;
import com.evberen.common.speaker.library.services.filter.FilterService;
import com.evberen.common.speaker.library.xsd.SpeakerLibrarySchema;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.ComplexSpacialArray;
import com.evberen.common.utils.xml.XmlUtils;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.model.project.soundsystem.input.Weighting;

import jakarta.xml.bind.JAXBException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.ojalgo.function.ComplexFunction;
import org.ojalgo.function.PrimitiveFunction;
import org.ojalgo.function.constant.ComplexMath;
import org.ojalgo.function.constant.PrimitiveMath;
import org.ojalgo.matrix.store.ElementsSupplier;
import org.ojalgo.matrix.store.GenericStore;
import org.ojalgo.matrix.store.MatrixStore;
import org.ojalgo.matrix.store.PhysicalStore;
import org.ojalgo.matrix.store.Primitive64Store;
import org.ojalgo.scalar.ComplexNumber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements EqChannelService only by forwarding calculateEQChannel to the injected default
 * service; every other public method is extra to that interface.
 */
public class JOptCoreService implements EqChannelService {

    private final static Logger LOGGER = LoggerFactory.getLogger(JOptCoreService.class);
    /**
     * A separate named logger receives the elapsed-time debug lines, so timing output can be
     * enabled apart from the class logger.
     */
    private final static Logger PROFILE_LOGGER = LoggerFactory.getLogger("ProfileLogger");

    /**
     * Supplies the music spectrum table used by computeHeadroom, and it is also the non-Java path
     * for transfer function matrices in the Auto methods.
     */
    @Inject
    private OptCoreService optCoreService;

    /**
     * Only its javaTfCalculation flag is read here, to pick the path in the Auto methods.
     */
    @Inject
    private D3UserConfig userConfig;

    @Inject
    private DefaultEqChannelService eqChannelService;

    /**
     * Used only for cloneFilterSet, so the high-shelf filter is added to the returned set and not
     * directly to the caller's list element.
     */
    @Inject
    private FilterService filterService;

    @Inject
    private FilterConversionService filterConversionService;

    @Inject
    private LineaModelFactory modelFactory;


    /**
     * Returns one headroom value in dB per source, equal to 20·log10(maxRmsVolts / driver RMS
     * voltage), so a positive value means the driver stays below its limit. Any missing or empty
     * input, and any mismatch between source count and frequency count, makes it return null
     * instead of throwing. It throws only through the spectrum lookup.
     */
    public double[] computeHeadroom(String musicType, FreqVector freqVector, ComplexMatrix tfMatrix, double inputLevel,
                                    double[] sourceLevels, double[] maxRmsVolts, double[] preAmpGains,
                                    double[] powerAmpGains) throws OptCoreException {
        if (freqVector == null || freqVector.length() == 0) {
            return null;
        }
        if (sourceLevels == null || sourceLevels.length == 0) {
            return null;
        }
        if (maxRmsVolts == null || maxRmsVolts.length == 0) {
            return null;
        }
        if (preAmpGains == null || preAmpGains.length == 0) {
            return null;
        }
        if (powerAmpGains == null || powerAmpGains.length == 0) {
            return null;
        }
        if (maxRmsVolts.length != preAmpGains.length) {
            return null;
        }
        if (powerAmpGains.length != preAmpGains.length) {
            return null;
        }
        if (tfMatrix == null) {
            return null;
        }
        // The matrix must have one row per source. Because maxRmsVolts was already found
        // non-empty, there is at least one row, so the [0] access in the next check cannot fail on
        // an empty array.
        if (tfMatrix.getReal().length != maxRmsVolts.length) {
            return null;
        }
        if (tfMatrix.getReal()[0].length != freqVector.length()) {
            return null;
        }

        // This is the dBu reference voltage. It scales the normalized spectrum and converts levels
        // back to volts below.
        double dBuRefV = 0.775;
        long nSrc = preAmpGains.length;
        long nFrq = freqVector.length();
        PhysicalStore.Factory<Double, Primitive64Store> doubleStoreFactory = Primitive64Store.FACTORY;
        MatrixStore<Double> freqVec = doubleStoreFactory.rows(new double[][]{freqVector.toDoubleArray()});
        MatrixStore<Double> preAmpGainVec = doubleStoreFactory.rows(new double[][]{preAmpGains});
        MatrixStore<Double> powerAmpGainVec = doubleStoreFactory.rows(new double[][]{powerAmpGains});
        MatrixStore<Double> maxRmsVoltsVec = doubleStoreFactory.rows(new double[][]{maxRmsVolts});
        MatrixStore<Double> asd0dBv = getInputPowerSpectrum(musicType, freqVec);
        // getInputPowerSpectrum returns a spectrum whose squared integral over frequency is 1.
        // After this scaling the integral's square root is 0.775 V, which is 0 dBu before any
        // gain.
        asd0dBv = asd0dBv.multiply(dBuRefV);

        // Source Level calculation follows the following steps:

        // Step 1: turn dB gains to linear coefficients

        MatrixStore<Double> mulLeft = preAmpGainVec.onAll((PrimitiveFunction.Unary) gain -> Math.pow(10d, gain / 20d));
        MatrixStore<Double> mulRight = powerAmpGainVec.onAll((PrimitiveFunction.Unary) gain -> Math.pow(10d, gain / 20d));

        // Multiplying the linear pre-amp and power-amp factors is the same as adding their dB
        // gains, giving one total gain per source.
        MatrixStore<Double> gainPrePowVec = mulLeft.onMatching(PrimitiveMath.MULTIPLY, mulRight).collect(doubleStoreFactory);

        // The transposed gain vector is an nSrc×1 column, and copying it into every column repeats
        // each source's gain across all frequencies, ready for the element-wise product below.
        Primitive64Store gainPrePowMat = doubleStoreFactory.make(nSrc, nFrq);
        MatrixStore<Double> gainPrePowVecTrans = gainPrePowVec.transpose();
        for (int c = 0; c < gainPrePowMat.countColumns(); c++) {
            gainPrePowMat.fillColumn(c, gainPrePowVecTrans);
        }

        // Step 2: Apply filters to input ASD power spectrum. (work directly with complex abs entries in
        // ojalgo)

        Primitive64Store outputEQMagx = doubleStoreFactory.make(nSrc, nFrq);
        // Takes |H| for each source and frequency from the real and imaginary parts. Phase is
        // dropped because only levels are needed.
        for (int r = 0; r < nSrc; r++) {
            for (int c = 0; c < nFrq; c++) {
                // are these really absolute values or are they already magnitudes?
                double abs = Math.sqrt(Math.pow(tfMatrix.getReal()[r][c], 2d) + Math.pow(tfMatrix.getImag()[r][c], 2d));
                outputEQMagx.set(r, c, abs);
            }
        }

        // Step 3: Scale by the input source levels - note: this is now a matrix of values so we
        // dont' need the broadcasting done in the MATLAB code

        Primitive64Store inputASDMatrix = doubleStoreFactory.make(nSrc, nFrq);
        // Row r is the shared spectrum raised by inputLevel + sourceLevels[r] dB. For example, -10
        // and +4 give -6 dB, which is a factor of about 0.501. sourceLevels is indexed by row, so
        // it needs at least nSrc entries.
        for (int c = 0; c < inputASDMatrix.countColumns(); c++) {
            for (int r = 0; r < inputASDMatrix.countRows(); r++) {
                double val = asd0dBv.get(0, c) * Math.pow(10d, (inputLevel + sourceLevels[r]) / 20d);
                inputASDMatrix.set(r, c, val);
            }
        }
        // The element-wise product of spectrum, EQ magnitude and amplifier gain is each driver's
        // amplitude spectral density over frequency.
        MatrixStore<Double> driverASDMatrix = inputASDMatrix.onMatching(PrimitiveMath.MULTIPLY, outputEQMagx).onMatching(PrimitiveMath.MULTIPLY, gainPrePowMat).collect(doubleStoreFactory);

        MatrixStore<Double> driverLevelVector = calcTotLevel(freqVec, driverASDMatrix, dBuRefV);
        // Turns the dBu level back into RMS volts. For example, 6 dBu gives 0.775·10^(0.3) ≈ 1.546
        // V.
        MatrixStore<Double> driverVoltage = driverLevelVector.onAll((PrimitiveFunction.Unary) v -> dBuRefV * Math.pow(10d, v / 20d));
        // For example, maxRmsVolts of 20 V against a driver voltage of 2 V gives 20·log10(10) = 20
        // dB of headroom.
        MatrixStore<Double> headroomLevels = maxRmsVoltsVec.onMatching(PrimitiveMath.DIVIDE, driverVoltage).collect(doubleStoreFactory).onAll((PrimitiveFunction.Unary) v -> 20d * Math.log10(v));
        return headroomLevels.toRawCopy1D();
    }

    /**
     * The spectrum table row 0 holds the frequencies and row 1 the levels in dB, and the levels
     * are linearly interpolated at each requested frequency. The result is an amplitude spectrum
     * scaled so that the trapezoid integral of its square over frVec equals 1.
     */
    private MatrixStore<Double> getInputPowerSpectrum(String musicType, MatrixStore<Double> frqVec) throws OptCoreException {
        PhysicalStore.Factory<Double, Primitive64Store> doubleStoreFactory = Primitive64Store.FACTORY;
        float[][] spectr = optCoreService.getThirdOctSpectrumValues(musicType);

        PolynomialSplineFunction interpFunction = new LinearInterpolator().interpolate(Doubles.toArray(Floats.asList(spectr[0])), Doubles.toArray(Floats.asList(spectr[1])));
        Primitive64Store spectrumVec = doubleStoreFactory.make(frqVec);
        // This is a one-element array so the lambda below can update the running minimum, since a
        // captured local must be effectively final.
        double[] minVal = {Double.MAX_VALUE};

        frqVec
                .onAll((PrimitiveFunction.Unary) (double fr) -> {
                    // Frequencies outside the table's range get NaN here. The next pass replaces
                    // them with the smallest level interpolated inside the range.
                    if (interpFunction.isValidPoint(fr)) {
                        double val = interpFunction.value(fr);
                        if (val < minVal[0]) {
                            minVal[0] = val;
                        }
                        return val;
                    } else {
                        return Double.NaN;
                    }
                })
                .supplyTo(spectrumVec);
        spectrumVec.modifyAll((PrimitiveFunction.Unary) val -> {
            if (Double.isNaN(val)) {
                return minVal[0];
            } else {
                return val;
            }
        });
        // 10^(dB/20) turns each level into a linear amplitude. It is then divided by
        // sqrt(0.2315·f), which for f = 1000 is sqrt(231.5) ≈ 15.2.
        ElementsSupplier<Double> left = spectrumVec.onAll(PrimitiveMath.DIVIDE, 20.0).onAll(10.0, PrimitiveMath.POW);
        ElementsSupplier<Double> right = frqVec.onAll(PrimitiveMath.MULTIPLY, 0.2315).onAll(PrimitiveMath.SQRT);
        ElementsSupplier<Double> amplitudeSpectrum = left.onMatching(PrimitiveMath.DIVIDE, right.collect(doubleStoreFactory));

        // The square root of the integral of the squared amplitude gives the RMS amplitude.
        // Dividing by it normalizes the spectrum to unit RMS.
        double rmsAmplitude = Math.sqrt(trapz(frqVec, amplitudeSpectrum.onAll(PrimitiveMath.POW, 2.0).collect(doubleStoreFactory)).get(0L, 0L));
        return amplitudeSpectrum.onAll(PrimitiveMath.MULTIPLY, 1.0 / rmsAmplitude).collect(doubleStoreFactory);
    }

    /**
     * For each row, integrates the squared spectral density over frequency, takes the square root
     * to get RMS volts, and expresses that in dB against dBuRefV. For example, an integral of
     * 0.600625 gives sqrt = 0.775, which is 0 dB.
     */
    private MatrixStore<Double> calcTotLevel(MatrixStore<Double> frqs, MatrixStore<Double> driverASD, double dBuRefV) {
        Primitive64Store trapzM = trapz(frqs, driverASD.onAll(PrimitiveMath.POW, 2.0).collect(Primitive64Store.FACTORY));
        return trapzM.onAll((PrimitiveFunction.Unary) v -> 20d * Math.log10(Math.sqrt(v) / dBuRefV));
    }

    /**
     * Applies the trapezoid rule along each row of y, reading x by linear index, so x is one row
     * whose length must match y's columns. Example: x = [100, 200, 400] and y = [1, 1, 2] give
     * (2·100)/2 + (3·200)/2 = 400. A single frequency gives 0, and the result is nRows×1.
     */
    private Primitive64Store trapz(MatrixStore<Double> x, MatrixStore<Double> y) {
        PhysicalStore.Factory<Double, Primitive64Store> doubleStoreFactory = Primitive64Store.FACTORY;
        long nRows = y.countRows();
        Primitive64Store resultM = doubleStoreFactory.make(nRows, 1);
        long steps = x.countColumns() - 1;
        for (int r = 0; r < nRows; r++) {
            double result = 0;
            for (int i = 0; i < steps; i++) {
                result += ((y.get(r, i) + y.get(r, i + 1)) * (x.get(i + 1) - x.get(i))) / 2.0;
            }
            resultM.set(r, 0, result);
        }
        return resultM;
    }

    /**
     * Multiplies each pressure value, indexed by (receiver, frequency, source), by that source's
     * complex transfer function at that frequency. It writes back into cmplPress and returns the
     * same instance. Results are narrowed to float when stored.
     */
    public ComplexSpacialArray applyTransferFunction(ComplexSpacialArray cmplPress,
                                                     ComplexMatrix tfMatrix) throws OptCoreException {
        final long startTime = System.currentTimeMillis();
        int numRec = cmplPress.getDimensionX();
        int numFrq = cmplPress.getDimensionY();
        int numSrc = cmplPress.getDimensionZ();
        int tfDim1 = tfMatrix.getReal().length;
        int tfDim2 = tfMatrix.getReal()[0].length;

        // A size mismatch is logged and thrown rather than returned as null, unlike
        // computeHeadroom.
        if (tfDim1 != numSrc || tfDim2 != numFrq) {
            String errorMsg = String.format("Transfer function matrix dimensions [%d][%d] do not match " +
                    "complex pressure dimensions: sources=%d, frequencies=%d", tfDim1, tfDim2, numSrc, numFrq);
            LOGGER.error(errorMsg);
            throw new OptCoreException(errorMsg);
        }

        for (int s = 0; s < numSrc; s++) {
            for (int f = 0; f < numFrq; f++) {
                // The transfer value depends only on source and frequency, so it is built once and
                // reused across all receivers.
                ComplexNumber tfCmpl = ComplexNumber.of(tfMatrix.getReal()[s][f], tfMatrix.getImag()[s][f]);
                for (int r = 0; r < numRec; r++) {
                    ComplexNumber res = tfCmpl.multiply(ComplexNumber.of(cmplPress.getRealValue(r, f, s),
                            cmplPress.getImagValue(r, f, s)));
                    cmplPress.setRealValue(r, f, s, (float) res.getReal());
                    cmplPress.setImagValue(r, f, s, (float) res.getImaginary());
                }
            }
        }
        final long endTime = System.currentTimeMillis();
        //TODO improve this, make dependent on SPL logging
        PROFILE_LOGGER.debug("[CPU-SPL] Transfer Function applied to acquire Complex Pressure completed in {} ms", endTime - startTime);
        return cmplPress;
    }

    /**
     * Builds one row per filter set, with hfGains read in parallel by index, so hfGains needs at
     * least as many entries as filterSets.
     */
    public ComplexMatrix computeTransferFunction(List<FilterSet> filterSets, List<Double> hfGains, FreqVector
            freqVector) {
        int numSources = filterSets.size();
        int numFreqs = freqVector.length();
        ComplexMatrix result = new ComplexMatrix(numSources, numFreqs);

        for (int i = 0; i < numSources; i++) {
            double hfGain = hfGains.get(i);
            FilterSet filterSet = filterSets.get(i);
            // A zero gain leaves the set as given. Any other value adds a high-shelf filter at
            // 2000 Hz with slope 6.0 and the given gain before the EQ is evaluated.
            if (hfGain != 0) {
                filterSet = filterService.cloneFilterSet(filterSet);
                HighShelfFilter highShelf = (HighShelfFilter) modelFactory.createFilter(LineaFilterType.HIGH_SHELF);
                highShelf.setFrequency(2000.0);
                highShelf.setGain(hfGain);
                highShelf.setSlope(6.0);
                filterSet.addFilter(highShelf);
            }

            ElementsSupplier<ComplexNumber> eqSup = calculateEQChannel(filterSet, freqVector);
            // The EQ supplier is collected into a complex store, and only row 0 is read below, one
            // value per frequency.
            MatrixStore<ComplexNumber> eqMat = eqSup.collect(GenericStore.COMPLEX);

            for (int j = 0; j < numFreqs; j++) {
                result.getReal()[i][j] = (float) eqMat.get(0, j).getReal();
                result.getImag()[i][j] = (float) eqMat.get(0, j).getImaginary();
            }
        }

        return result;
    }

    /**
     * Parses the XML against the FILTER schema and builds one row per entry of filterMap, which
     * names the filter set for each source. Every invalid input throws OptCoreException instead of
     * returning null.
     */
    public ComplexMatrix computeTFMatrixFromXML(String filterContainerXml, String[] filterMap,
                                                double[] freqVector) throws OptCoreException {
        if (filterContainerXml == null || filterContainerXml.isEmpty()) {
            throw new OptCoreException("Error computing TFMatrix: FilterContainer XML is null or empty");
        }
        if (filterMap == null || filterMap.length == 0) {
            throw new OptCoreException("Error computing TFMatrix: Filter map is null or empty");
        }
        if (freqVector == null || freqVector.length == 0) {
            throw new OptCoreException("Error computing TFMatrix: Frequency vector is null or empty");
        }

        try {
            XmlUtils xmlUtils = new XmlUtils(SpeakerLibrarySchema.FILTER);
            FilterContainer filterContainer = xmlUtils.unmarshalFromString(filterContainerXml, FilterContainer.class);
            FreqVector freqVec = new FreqVector(freqVector);

            int numSources = filterMap.length;
            int numFreqs = freqVector.length;

            // Each distinct name is converted and evaluated once. For example, the map ["A", "B",
            // "A"] computes two EQ curves, and rows 0 and 2 come out identical.
            Map<String, MatrixStore<ComplexNumber>> eqCache = new HashMap<>();

            for (String name : filterMap) {
                if (!eqCache.containsKey(name)) {
                    FilterSet filterSet = filterConversionService.convertToLineaFilterSet(filterContainer, name);
                    ElementsSupplier<ComplexNumber> eqSup = calculateEQChannel(filterSet, freqVec);
                    eqCache.put(name, eqSup.collect(GenericStore.COMPLEX));
                }
            }

            ComplexMatrix result = new ComplexMatrix(numSources, numFreqs);
            for (int i = 0; i < numSources; i++) {
                MatrixStore<ComplexNumber> eqMat = eqCache.get(filterMap[i]);
                for (int j = 0; j < numFreqs; j++) {
                    result.getReal()[i][j] = (float) eqMat.get(0, j).getReal();
                    result.getImag()[i][j] = (float) eqMat.get(0, j).getImaginary();
                }
            }

            LOGGER.trace("Computed TFMatrix from XML: {} sources x {} frequencies", numSources, numFreqs);
            return result;
        } catch (JAXBException e) {
            throw new OptCoreException("Failed to parse FilterContainer XML: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new OptCoreException("Failed to compute TFMatrix from XML: " + e.getMessage(), e);
        }
    }

    /**
     * Works the same way as computeTFMatrixFromXML but takes an already parsed container. Every
     * exception inside the try is wrapped in one OptCoreException.
     */
    public ComplexMatrix computeTFMatrixFromFilterContainer(FilterContainer filterContainer, String[] filterMap, double[] freqVector) throws OptCoreException {
        if (filterContainer == null) {
            throw new OptCoreException("Error computing TFMatrix: FilterContainer is null");
        }
        if (filterMap == null || filterMap.length == 0) {
            throw new OptCoreException("Error computing TFMatrix: Filter map is null or empty");
        }
        if (freqVector == null || freqVector.length == 0) {
            throw new OptCoreException("Error computing TFMatrix: Frequency vector is null or empty");
        }

        try {
            FreqVector freqVec = new FreqVector(freqVector);
            int numSources = filterMap.length;
            int numFreqs = freqVector.length;

            Map<String, MatrixStore<ComplexNumber>> eqCache = new HashMap<>();

            for (String name : filterMap) {
                if (!eqCache.containsKey(name)) {
                    FilterSet filterSet = filterConversionService.convertToLineaFilterSet(filterContainer, name);
                    ElementsSupplier<ComplexNumber> eqSup = calculateEQChannel(filterSet, freqVec);
                    eqCache.put(name, eqSup.collect(GenericStore.COMPLEX));
                }
            }

            ComplexMatrix result = new ComplexMatrix(numSources, numFreqs);
            for (int i = 0; i < numSources; i++) {
                MatrixStore<ComplexNumber> eqMat = eqCache.get(filterMap[i]);
                for (int j = 0; j < numFreqs; j++) {
                    result.getReal()[i][j] = (float) eqMat.get(0, j).getReal();
                    result.getImag()[i][j] = (float) eqMat.get(0, j).getImaginary();
                }
            }

            LOGGER.trace("Computed TFMatrix from FilterContainer: {} sources x {} frequencies", numSources, numFreqs);
            return result;
        } catch (Exception e) {
            throw new OptCoreException("Failed to compute TFMatrix from FilterContainer: " + e.getMessage(), e);
        }
    }

    /**
     * When the flag is set the parsed container is used here. Otherwise the XML string goes to
     * optCoreService and the container argument is ignored, so both arguments must describe the
     * same filters.
     */
    public ComplexMatrix computeTFMatrixFromFilterContainerAuto(FilterContainer filterContainer, String filterContainerXml, String[] filterMap, double[] freqVector) throws OptCoreException {
        if (userConfig.javaTfCalculation()) {
            return computeTFMatrixFromFilterContainer(filterContainer, filterMap, freqVector);
        } else {
            return optCoreService.computeTFMatrixFromXML(filterContainerXml, filterMap, freqVector);
        }
    }

    /**
     * Uses the same flag as the method above, with the XML string passed to either path.
     */
    public ComplexMatrix computeTFMatrixFromXMLAuto(String filterContainerXml, String[] filterMap, double[] freqVector) throws OptCoreException {
        if (userConfig.javaTfCalculation()) {
            return computeTFMatrixFromXML(filterContainerXml, filterMap, freqVector);
        } else {
            return optCoreService.computeTFMatrixFromXML(filterContainerXml, filterMap, freqVector);
        }
    }


    @Override
    public ElementsSupplier<ComplexNumber> calculateEQChannel(FilterSet filterSet, FreqVector frqVec) {
        return eqChannelService.calculateEQChannel(filterSet, frqVec);
    }

    /**
     * Computes a vector of weights that transform the frequency response data to the corresponding
     * data of human hearing using a defined weighting scheme.
     *
     * @param weighting the actual weighting scheme object
     * @param frqVec    the frequency vector based on the acoustic calculation
     * @return a vector containing the weights for each frequency bin
     */
    public MatrixStore<ComplexNumber> computeWeightingVector(Weighting weighting, FreqVector frqVec) {
        // Builds s = j·2πf for each frequency and evaluates the chosen weighting's analog transfer
        // function at s. The complex result keeps both magnitude and phase. For example, f = 1000
        // gives s ≈ 6283.19i.
        final long startTime = System.currentTimeMillis();
        MatrixStore<ComplexNumber> result;
        PhysicalStore.Factory<ComplexNumber, GenericStore<ComplexNumber>> complexStoreFactory = GenericStore.COMPLEX;
        int numFreqs = frqVec.length();
        GenericStore<ComplexNumber> sMat = complexStoreFactory.make(1, numFreqs);
        for (int i = 0; i < numFreqs; i++) {
            sMat.set(0, i, ComplexNumber.of(0d, 2d * Math.PI * frqVec.getValue(i)));
        }

        // Switching on an enum throws NullPointerException when weighting is null.
        switch (weighting) {
            case A:
                // The A weighting puts s⁴ over the squared (s+129.4) factor, the two single
                // factors and the squared (s+76655) factor, matching the formula in the comment
                // inside.
                result = sMat.onAll((ComplexFunction.Unary) s -> {
                    // (7.39705*1e9*s.^4)./( (s+129.4).^2 .* (s+676.7) .* (s+4636) .* ((s+76655).^2));
                    return ComplexMath.DIVIDE.invoke(ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(7.39705 * 1.0e9), ComplexMath.POW.invoke(s, ComplexNumber.valueOf(PrimitiveMath.FOUR))),
                            ComplexMath.MULTIPLY.invoke(ComplexMath.MULTIPLY.invoke(ComplexMath.MULTIPLY.invoke(ComplexMath.POW.invoke(ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(129.4)), ComplexNumber.TWO),
                                    ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(676.7))),
                                    ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(4636))),
                                    ComplexMath.POW.invoke(ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(76655)), ComplexNumber.TWO)));
                });
                break;
            case B:
                // The B weighting is the cubic form, with a single (s+995.9) factor between the
                // two squared factors.
                result = sMat.onAll((ComplexFunction.Unary) s -> {
                    // (5.99185*1e9*s.^3)./( (s+129.4).^2 .* (s+995.9) .* ((s+76655).^2));
                    return ComplexMath.DIVIDE.invoke(ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(5.99185 * 1.0e9), ComplexMath.POW.invoke(s, ComplexNumber.valueOf(PrimitiveMath.THREE))),
                            ComplexMath.MULTIPLY.invoke(ComplexMath.MULTIPLY.invoke(ComplexMath.POW.invoke(ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(129.4)), ComplexNumber.TWO),
                                    ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(995.9))),
                                    ComplexMath.POW.invoke(ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(76655)), ComplexNumber.TWO)));
                });
                break;
            case C:
                // The C weighting keeps only the two squared factors over s², so it has the
                // flattest response of the three.
                result = sMat.onAll((ComplexFunction.Unary) s -> {
                    // (5.91797*1e9*s.^2)./( (s+129.4).^2 .* ((s+76655).^2));
                    return ComplexMath.DIVIDE.invoke(ComplexMath.MULTIPLY.invoke(ComplexNumber.valueOf(5.91797 * 1.0e9), ComplexMath.POW.invoke(s, ComplexNumber.TWO)),
                            ComplexMath.MULTIPLY.invoke(ComplexMath.POW.invoke(ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(129.4)), ComplexNumber.TWO),
                                    ComplexMath.POW.invoke(ComplexMath.ADD.invoke(s, ComplexNumber.valueOf(76655)), ComplexNumber.TWO)));
                });
                break;
            // Any weighting other than A, B or C yields a row of ones, so multiplying by it leaves
            // the data unchanged.
            default: // none
                result = complexStoreFactory.make(1, numFreqs);
                result = result.onAll((ComplexFunction.Unary) v -> ComplexNumber.ONE);
                break;
        }
        // Only the debug timing is logged, on the profile logger, and the returned store is the
        // one chosen by the switch.
        final long endTime = System.currentTimeMillis();
        //TODO improve this, make dependent on SPL logging
        PROFILE_LOGGER.debug("[SPL] Computed Weighting Vector for Weighting {} completed in {} ms", weighting, endTime - startTime);
        return result;
    }
}
