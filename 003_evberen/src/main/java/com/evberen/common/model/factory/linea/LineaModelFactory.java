/*
 * Maps each Linea filter type to its concrete filter class, so callers holding a
 * CommonModelFactory get Linea-specific filters from createFilter. Every branch takes a fresh id
 * from getNextUniqueId, which draws from the injected id generator of AbstractModelFactory, so
 * each successful call consumes exactly one id. Only FIR filters get extra setup after
 * construction.
 */
package com.evberen.common.model.factory.linea;

import com.evberen.common.model.factory.CommonModelFactory;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterType;
import com.evberen.common.model.filters.linea.DelayFilter;
import com.evberen.common.model.filters.linea.FIRFilter;
import com.evberen.common.model.filters.linea.FIRHighShelfFilter;
import com.evberen.common.model.filters.linea.GainFilter;
import com.evberen.common.model.filters.linea.HighPassFilter;
import com.evberen.common.model.filters.linea.HighShelfFilter;
import com.evberen.common.model.filters.linea.InputSource;
import com.evberen.common.model.filters.linea.LowPassFilter;
import com.evberen.common.model.filters.linea.LowShelfFilter;
import com.evberen.common.model.filters.linea.MeasuredFilter;
import com.evberen.common.model.filters.linea.MuteFilter;
import com.evberen.common.model.filters.linea.OutputSource;
import com.evberen.common.model.filters.linea.PeakFilter;
import com.evberen.common.model.filters.linea.PhaseFilter;
import com.evberen.common.model.filters.linea.VXLimiterFilter;
import com.evberen.common.model.filters.linea.base.LineaFIRSampleRate;
import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class LineaModelFactory extends CommonModelFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Filter> T  createFilter(FilterType type) {
        LineaFilter filter;
        // The cast requires a LineaFilterType. Any other FilterType implementation fails here with
        // ClassCastException, and a null type fails with NullPointerException, both before any id
        // is consumed.
        switch ((LineaFilterType)type) {

            case MUTE:
                filter = new MuteFilter(getNextUniqueId());
                break;

            case GAIN:
                filter = new GainFilter(getNextUniqueId());
                break;

            case DELAY:
                filter = new DelayFilter(getNextUniqueId());
                break;

            case PHASE:
                filter = new PhaseFilter(getNextUniqueId());
                break;

            // PEAK and ALL_PASS both build a PeakFilter. The boolean constructor argument is the
            // only difference: false here, true for ALL_PASS.
            case PEAK:
                filter = new PeakFilter(getNextUniqueId(), false);
                break;

            case ALL_PASS:
                filter = new PeakFilter(getNextUniqueId(), true);
                break;

            case LOW_SHELF:
                filter = new LowShelfFilter(getNextUniqueId());
                break;

            case HIGH_SHELF:
                filter = new HighShelfFilter(getNextUniqueId());
                break;

            case FIR_HIGH_SHELF:
                filter = new FIRHighShelfFilter(getNextUniqueId());
                break;

            case LOW_PASS:
                filter = new LowPassFilter(getNextUniqueId());
                break;

            case HIGH_PASS:
                filter = new HighPassFilter(getNextUniqueId());
                break;

            // FIR is the only type configured after construction: its sample rate is set to
            // SR_48000 before the filter is returned.
            case FIR:
                FIRFilter fir = new FIRFilter(getNextUniqueId());
                fir.setSampleRate(LineaFIRSampleRate.SR_48000);     //use default
                filter = fir;
                break;

            case VXLIMITER:
                filter = new VXLimiterFilter(getNextUniqueId());
                break;

            case MEASURED:
                filter = new MeasuredFilter(getNextUniqueId());
                break;

            case INPUT_SOURCE:
                filter = new InputSource(getNextUniqueId());
                break;

            case OUTPUT_SOURCE:
                filter = new OutputSource(getNextUniqueId());
                break;

            // Reached for any LineaFilterType constant with no case above. A constant added to
            // that enum needs its own branch here, or creating it fails with
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("createFilter: missing Linea filter implementation for type " + type);
        }
        LineaFilter result = filter;
        // The cast is unchecked. If the caller's T is a different Filter subclass than the one
        // built, the ClassCastException surfaces at the caller's assignment, not here.
        return (T) result;
    }
}
