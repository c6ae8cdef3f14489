/*
 * Computes the complex response of a filter set at each frequency of a FreqVector as the product
 * of its active filters' responses. The result is one row. For each frequency f, response picks a
 * formula by LINEA filter type, with s = j·f/f0, a frequency normalised to the filter's FREQUENCY.
 * The pass, shelf, peak and all-pass helpers are evaluated at that s. FIR and measured filters use
 * their stored arrays at f in Hz instead. Parameters a filter lacks fall back to defaults through
 * value and flag.
 */
package com.evberen.common.core.services.filter;

import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterParameter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.base.LineaFIRSampleRate;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.model.filters.matlab.base.MatlabFilterParameter;
import com.evberen.common.model.spl.FreqVector;

import org.apache.commons.math3.complex.Complex;
import org.ojalgo.matrix.store.GenericStore;
import org.ojalgo.matrix.store.MatrixStore;
import org.ojalgo.matrix.store.PhysicalStore;
import org.ojalgo.scalar.ComplexNumber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes the response of LINEA filter sets from analog prototypes: gain, delay, polarity and
 * mute; Butterworth and Linkwitz-Riley high and low passes; peak, shelf and all-pass filters
 * (bandwidth in octaves, shelf slope 6 or 12 dB/oct); FIR filters from their taps; measured
 * filters by interpolating their transfer function. Bypassed or disabled filters are left out.
 */
public class DefaultEqChannelService implements EqChannelService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultEqChannelService.class);

    /**
     * Bessel shapes are not modelled (they are computed as Butterworth of the same order).
     */
    public static boolean isShapeModelled(final LineaFilterShape shape)
    {
        return shape != null && shape.getType() != LineaFilterShape.Type.BESSEL;
    }

    @Override
    public MatrixStore<ComplexNumber> calculateEQChannel(final FilterSet filterSet, final FreqVector freqVector)
    {
        final int numFreqs = freqVector.length();
        // One row and one column per frequency; callers read row 0.
        final PhysicalStore<ComplexNumber> result = GenericStore.C128.make(1, numFreqs);
        for (int j = 0; j < numFreqs; j++)
        {
            final double f = freqVector.getValue(j);
            // An empty set, or a set with no active filters, gives 1 at that frequency.
            Complex h = Complex.ONE;
            for (final Filter filter : filterSet.getFilters())
            {
                if (isActive(filter))
                    h = h.multiply(response(filter, f));
            }
            result.set(0, j, ComplexNumber.of(h.getReal(), h.getImaginary()));
        }
        return result;
    }

    private static boolean isActive(final Filter filter)
    {
        // A filter is off when BYPASS is TRUE. Without an ENABLED value it counts as enabled; with
        // one, only TRUE keeps it on.
        if (filter.hasValue(MatlabFilterParameter.BYPASS) && Boolean.TRUE.equals(filter.getValue(MatlabFilterParameter.BYPASS)))
            return false;
        return !filter.hasValue(LineaFilterParameter.ENABLED) || Boolean.TRUE.equals(filter.getValue(LineaFilterParameter.ENABLED));
    }

    private static double value(final Filter filter, final FilterParameter parameter, final double defaultValue)
    {
        // The stored value must be a Number; the default is used only when the parameter is
        // absent.
        return filter.hasValue(parameter) ? ((Number) filter.getValue(parameter)).doubleValue() : defaultValue;
    }

    private static boolean flag(final Filter filter, final FilterParameter parameter)
    {
        return filter.hasValue(parameter) && Boolean.TRUE.equals(filter.getValue(parameter));
    }

    /**
     * Response of one filter at frequency f (Hz); types without an audio response give 1.
     */
    private static Complex response(final Filter filter, final double f)
    {
        if (!(filter.getType() instanceof LineaFilterType type))
        {
            LOGGER.warn("Filter {} of type {} has no LINEA response; it is left out", filter.getName(), filter.getType());
            return Complex.ONE;
        }
        // Without a FREQUENCY value f0 is 1000 Hz, so s = j at 1000 Hz.
        final double f0 = value(filter, LineaFilterParameter.FREQUENCY, 1000d);
        final Complex s = new Complex(0, f / f0);
        final double gainDb = value(filter, LineaFilterParameter.GAIN, 0d);
        return switch (type)
        {
            case MUTE -> flag(filter, LineaFilterParameter.MUTED) ? Complex.ZERO : Complex.ONE;
            case GAIN -> new Complex(Math.pow(10, gainDb / 20));
            // TIME is taken in milliseconds, hence /1000. For example, 1 ms at 250 Hz gives
            // e^(−jπ/2), a quarter turn of phase lag with magnitude 1.
            case DELAY -> new Complex(0, -2 * Math.PI * f * value(filter, LineaFilterParameter.TIME, 0d) / 1000).exp();
            case PHASE -> flag(filter, LineaFilterParameter.INVERTED) ? Complex.ONE.negate() : Complex.ONE;
            case HIGH_PASS, LOW_PASS -> pass(filter, s, type == LineaFilterType.HIGH_PASS);
            case PEAK -> peak(s, gainDb, q(filter));
            case ALL_PASS -> allPass(s, q(filter));
            case LOW_SHELF -> shelf(s, gainDb, value(filter, LineaFilterParameter.SLOPE, 12d), false);
            case HIGH_SHELF -> shelf(s, gainDb, value(filter, LineaFilterParameter.SLOPE, 12d), true);
            // A linear phase FIR shelf: the magnitude of the analog shelf with no phase.
            case FIR_HIGH_SHELF -> new Complex(shelf(s, gainDb, 12d, true).abs());
            case FIR -> fir(filter, f);
            case MEASURED -> measured(filter, f);
            default -> Complex.ONE;
        };
    }

    /**
     * Q of a bandwidth in octaves.
     */
    private static double q(final Filter filter)
    {
        final double bw = value(filter, LineaFilterParameter.BANDWIDTH, 1d);
        // For example, 1 octave gives √2/(2−1) ≈ 1.414, and 2 octaves give 2/(4−1) ≈ 0.667.
        return Math.pow(2.0, bw / 2.0) / (Math.pow(2.0, bw) - 1.0);
    }

    private static Complex pass(final Filter filter, final Complex s, final boolean highPass)
    {
        // Without a SHAPE value the filter is taken as LINKWITZ_RILEY_24.
        final LineaFilterShape shape = filter.hasValue(LineaFilterParameter.SHAPE)
                ? filter.getValue(LineaFilterParameter.SHAPE) : LineaFilterShape.LINKWITZ_RILEY_24;
        // A high pass is the low pass of 1/s.
        final Complex p = highPass ? Complex.ONE.divide(s) : s;
        if (shape.getType() == LineaFilterShape.Type.LINKWITZ_RILE)
        {
            // Linkwitz-Riley is a Butterworth of half the order squared, so at f0 the magnitude is
            // 1/2 (−6 dB) instead of 1/√2. The order is halved by integer division.
            final Complex half = butterworth(p, shape.getOrder() / 2);
            return half.multiply(half);
        }
        return butterworth(p, shape.getOrder());
    }

    /**
     * Butterworth low pass of order n at normalised frequency p: 1 / prod(p - pk), poles on the
     * left half of the unit circle.
     */
    private static Complex butterworth(final Complex p, final int n)
    {
        Complex denominator = Complex.ONE;
        for (int k = 1; k <= n; k++)
        {
            // For n = 2 the angles are 3π/4 and 5π/4, so the poles are −0.707 ± 0.707j. At p = j
            // the denominator's magnitude is about 1.414, giving |H| ≈ 0.707 (−3 dB).
            final double angle = Math.PI * (2 * k + n - 1) / (2 * n);
            denominator = denominator.multiply(p.subtract(new Complex(Math.cos(angle), Math.sin(angle))));
        }
        return Complex.ONE.divide(denominator);
    }

    private static Complex peak(final Complex s, final double gainDb, final double q)
    {
        // At s = j both s² + 1 terms cancel, so the ratio is a², which is 10^(gainDb/20). For
        // example, 6 dB gives about 1.995 at f0; far from f0 the ratio tends to 1.
        final double a = Math.pow(10, gainDb / 40);
        final Complex s2 = s.multiply(s);
        return s2.add(s.multiply(a / q)).add(1).divide(s2.add(s.divide(a * q)).add(1));
    }

    private static Complex allPass(final Complex s, final double q)
    {
        final Complex s2 = s.multiply(s);
        // Numerator and denominator are conjugates at every s = jω, so the magnitude is 1. At f0
        // the value is −1, a 180° phase shift.
        return s2.subtract(s.divide(q)).add(1).divide(s2.add(s.divide(q)).add(1));
    }

    /**
     * Shelf with the gain below (low shelf) or above (high shelf) f0: first order for slopes up
     * to 6 dB/oct, second order (Q = 1/sqrt(2)) above.
     */
    private static Complex shelf(final Complex s, final double gainDb, final double slope, final boolean high)
    {
        final Complex p = high ? Complex.ONE.divide(s) : s;
        // Any slope up to 6 selects the first-order form, and anything above it selects the
        // second-order form.
        if (slope <= 6)
        {
            final double g = Math.sqrt(Math.pow(10, gainDb / 20));
            // As p tends to 0 the value tends to g² = 10^(gainDb/20), and as p grows it tends to
            // 1. For a high shelf p = 1/s, so the gain applies far above f0.
            return p.add(g).divide(p.add(1 / g));
        }
        final double a = Math.pow(10, gainDb / 40);
        final double k = Math.sqrt(a) * Math.sqrt(2);
        final Complex p2 = p.multiply(p);
        // As p tends to 0 this tends to a·a = 10^(gainDb/20), and as p grows it tends to a/a = 1.
        // This gives the same end gains as the first-order form.
        return p2.add(p.multiply(k)).add(a).multiply(a).divide(p2.multiply(a).add(p.multiply(k)).add(1));
    }

    private static Complex fir(final Filter filter, final double f)
    {
        // Without taps the filter passes unchanged; without a SAMPLE_RATE value, SR_48000 is used.
        if (!filter.hasValue(LineaFilterParameter.COEFFICIENTS))
            return Complex.ONE;
        final float[] taps = filter.getValue(LineaFilterParameter.COEFFICIENTS);
        final LineaFIRSampleRate rate = filter.hasValue(LineaFilterParameter.SAMPLE_RATE)
                ? filter.getValue(LineaFilterParameter.SAMPLE_RATE) : LineaFIRSampleRate.SR_48000;
        double re = 0;
        double im = 0;
        for (int n = 0; n < taps.length; n++)
        {
            // The taps' discrete-time Fourier transform at f. For example, taps [0.5, 0.5] give 1
            // at 0 Hz and 0 at half the sample rate.
            final double phi = -2 * Math.PI * f * n / rate.getValue();
            re += taps[n] * Math.cos(phi);
            im += taps[n] * Math.sin(phi);
        }
        return new Complex(re, im);
    }

    /**
     * Linear interpolation of the measured transfer function; the end values hold outside it.
     */
    private static Complex measured(final Filter filter, final double f)
    {
        // Unless all three arrays are present, the filter passes unchanged. Only the first n
        // entries common to all three arrays are used.
        if (!filter.hasValue(LineaFilterParameter.FREQUENCIES) || !filter.hasValue(LineaFilterParameter.REAL_TF)
                || !filter.hasValue(LineaFilterParameter.IMAG_TF))
            return Complex.ONE;
        final float[] freqs = filter.getValue(LineaFilterParameter.FREQUENCIES);
        final float[] re = filter.getValue(LineaFilterParameter.REAL_TF);
        final float[] im = filter.getValue(LineaFilterParameter.IMAG_TF);
        final int n = Math.min(freqs.length, Math.min(re.length, im.length));
        if (n == 0)
            return Complex.ONE;
        if (f <= freqs[0])
            return new Complex(re[0], im[0]);
        // Takes freqs as ascending and finds the first point at or above f. For example, freqs
        // [100, 200] and re [1, 3] give t = 0.5 and re = 2 at 150 Hz.
        for (int i = 1; i < n; i++)
        {
            if (f <= freqs[i])
            {
                final double t = (f - freqs[i - 1]) / (freqs[i] - freqs[i - 1]);
                return new Complex(re[i - 1] + t * (re[i] - re[i - 1]), im[i - 1] + t * (im[i] - im[i - 1]));
            }
        }
        return new Complex(re[n - 1], im[n - 1]);
    }
}
