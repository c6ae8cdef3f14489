package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

/**
 * A measured filter model class.
 * The filter represents measurements.
 *
 */
public class MeasuredFilter extends LineaFilter {

    /**
     * Instantiates a new Measured filter.
     *
     * @param id the id
     */
    public MeasuredFilter(long id) {
        // The type is fixed at construction, and the subclass never changes it afterwards.
        super(id, LineaFilterType.MEASURED);
    }

    /**
     * Sets enabled.
     *
     * @param enabled the enabled
     */
    public void setEnabled(boolean enabled) {
        setValue(LineaFilterParameter.ENABLED, enabled);
    }

    /**
     * Is enabled boolean.
     *
     * @return the boolean
     */
    public boolean isEnabled() {
        // The cast unboxes the stored value, so it throws if ENABLED holds null or a non-Boolean,
        // for example before it was ever set.
        return (boolean) getValue(LineaFilterParameter.ENABLED);
    }

    /**
     * Sets frequencies.
     *
     * @param frequencies the frequencies
     */
    public void setFrequencies(float[] frequencies) {
        // The array is passed to setValue as given; whether it is copied depends on the base
        // class.
        setValue(LineaFilterParameter.FREQUENCIES, frequencies);
    }

    /**
     * Get frequencies float [ ].
     *
     * @return the float [ ]
     */
    public float[] getFrequencies() {
        // Casts the stored object back to float[]; a value of another type stored under this key
        // fails here with a ClassCastException.
        return (float[]) getValue(LineaFilterParameter.FREQUENCIES);
    }

    /**
     * Sets real tf.
     *
     * @param realTf the real tf
     */
    public void setRealTf(float[] realTf) {
        setValue(LineaFilterParameter.REAL_TF, realTf);
    }

    /**
     * Get real tf float [ ].
     *
     * @return the float [ ]
     */
    public float[] getRealTf() {
        return (float[]) getValue(LineaFilterParameter.REAL_TF);
    }

    /**
     * Sets imaginary tf.
     *
     * @param imagTf the imaginary tf
     */
    public void setImagTf(float[] imagTf) {
        // The imaginary parts pair with the real parts from setRealTf; this class does not check
        // that the two arrays match in length.
        setValue(LineaFilterParameter.IMAG_TF, imagTf);
    }

    /**
     * Get imaginary tf float [ ].
     *
     * @return the float [ ]
     */
    public float[] getImagTf() {
        return (float[]) getValue(LineaFilterParameter.IMAG_TF);
    }
}
