/*
 * Supplies, for one filter family, the allowed value range of each parameter per filter type and
 * the initial values of a newly created filter. getRange dispatches first on filter type and then
 * on parameter, and it builds each range through the injected factory. The typed getters delegate
 * to it and cast the result. setFilterDefaults picks values by the concrete filter class. Filters
 * or parameters outside the family are logged as errors and not thrown, while gaps inside the
 * family throw.
 */
package com.evberen.common.model.services;

import com.evberen.common.model.factory.CommonModelFactory;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterParameter;
import com.evberen.common.model.filters.base.FilterType;
import com.evberen.common.model.filters.linea.DelayFilter;
import com.evberen.common.model.filters.linea.FIRFilter;
import com.evberen.common.model.filters.linea.GainFilter;
import com.evberen.common.model.filters.linea.HighPassFilter;
import com.evberen.common.model.filters.linea.HighShelfFilter;
import com.evberen.common.model.filters.linea.LowPassFilter;
import com.evberen.common.model.filters.linea.LowShelfFilter;
import com.evberen.common.model.filters.linea.MuteFilter;
import com.evberen.common.model.filters.linea.PeakFilter;
import com.evberen.common.model.filters.linea.PhaseFilter;
import com.evberen.common.model.filters.linea.VXLimiterFilter;
import com.evberen.common.model.filters.linea.base.LineaFIRSampleRate;
import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.model.range.BoundedIntervalRange;
import com.evberen.common.model.range.NominalValueRange;
import com.evberen.common.model.range.Range;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for helping interfaces views for specific type of filters
 * The values displayed or read values are dependent on the individual valid ranges for each type of value.
 */
public class LineaFilterService extends CommonFilterService {

	private static final Logger LOGGER = LoggerFactory.getLogger(LineaFilterService.class);

	/**
	 * Builds every range that getRange returns, so it must be injected before getRange is called.
	 */
	@Inject
	private CommonModelFactory factory;

	/**
	 * Returns the value range of a parameter for the type of the given filter
	 */
	public <T> Range<T> getRange(Filter filter, FilterParameter parameter) {
		// Resolves by the filter's type alone, so two filters of the same type get equal ranges.
		return getRange(filter.getType(), parameter);
	}

	/**
	 * Returns the value range of a parameter for the type of the given filter, as a bounded interval
	 */
	public <T extends Number> BoundedIntervalRange<T> getBoundedIntervalRange(
	        Filter filter, FilterParameter parameter) {

		Range<T> range = getRange(filter.getType(), parameter);
        // Unchecked raw cast: the range for this type and parameter must be a
        // BoundedIntervalRange, or a ClassCastException is thrown here. A null from an unsupported
        // pair passes through as null.
        BoundedIntervalRange<T> result = (BoundedIntervalRange)range;
        return result;
	}

	public <T> NominalValueRange<T> getNominalValueRange(Filter filter, FilterParameter parameter) {
        Range<T> range =  getRange(filter.getType(), parameter);
        // Same pattern for set-valued parameters such as shapes or sample rates, where a bounded
        // interval here would throw ClassCastException.
        NominalValueRange<T> result = (NominalValueRange) range;
        return result;
    }


	public <T> Range<T> getRange(FilterType filterType, FilterParameter parameter) {
		// The type and the parameter must both belong to this filter family; otherwise the method
		// logs and returns null instead of throwing.
		if(filterType instanceof LineaFilterType && parameter instanceof LineaFilterParameter) {
            LineaFilterType lineaFilterType = (LineaFilterType)filterType;
            LineaFilterParameter lineaParameter = (LineaFilterParameter)parameter;
            // Two-level switch, outer on filter type and inner on parameter. For PEAK with GAIN,
            // the inner switch yields a range from -15 to 15. For MUTE with FREQUENCY, the inner
            // default yields null, which the check below turns into an exception.
            Range<?> result = switch (lineaFilterType) {
                // These four types share one inner table, so a GAIN-type filter asked for TIME
                // gets the delay range of 0 to 997.7.
                case MUTE, GAIN, DELAY, PHASE -> switch (lineaParameter) {
                    // Boolean parameters are given as the two values true and false.
                    case MUTED -> factory.createRange(true, false);
                    case GAIN -> factory.createRange(-40d, 20d);
                    case TIME -> factory.createRange(0d, 997.7d);
                    case INVERTED -> factory.createRange(true, false);
                    default -> null;
                };
                case PEAK, LOW_SHELF, HIGH_SHELF, ALL_PASS  -> switch(lineaParameter){
                    case GAIN -> factory.createRange(-15d, 15d);
                    case FREQUENCY -> factory.createRange(10d, 25590d);
                    case BANDWIDTH -> factory.createRange(0.102d, 5.25d);
                    case SLOPE -> factory.createRange(6d, 12d);
                    default -> null;
                };
                case LOW_PASS, HIGH_PASS -> switch (lineaParameter) {
                    case FREQUENCY -> factory.createRange(20d, 25590d);
                    // Every filter shape is allowed for both low-pass and high-pass filters.
                    case SHAPE -> factory.createRange((Object[]) LineaFilterShape.values());
                    default -> null;
                };
                case FIR_HIGH_SHELF -> switch(lineaParameter) {
                    case GAIN -> factory.createRange(-10d, 15d);
                    case FREQUENCY -> factory.createRange(2000d, 20000d);
                    case ENABLED -> factory.createRange(true, false);
                    default -> null;
                };
                case FIR -> switch (lineaParameter) {
                    case ENABLED -> factory.createRange(true, false);
                    // The interval spans the full float range, negative and zero values included.
                    case COEFFICIENTS -> factory.createRange(-Float.MAX_VALUE, Float.MAX_VALUE);
                    // The bounds are int literals, boxed as Integer, unlike the double bounds
                    // elsewhere.
                    case LENGTH -> factory.createRange(0, 1000);
                    case SAMPLE_RATE -> factory.createRange((Object[])LineaFIRSampleRate.values());
                    default -> null;
                };
                case VXLIMITER -> switch(lineaParameter) {
                    case VX_ACTIVATED -> factory.createRange(true, false);
                    case VX_THRESHOLD -> factory.createRange(-40d, 20d);
                    case VX_THRESHOLD_VOLTS -> factory.createRange(1d, 233.35d);
                    case VX_OVERSHOOT -> factory.createRange(2d, 12d);
                    case VX_FREQUENCY -> factory.createRange(240d, 12001.9d);
                    case VX_THRESHOLD_HIGH -> factory.createRange(-20d, 20d);
                    case VX_OVERSHOOT_HIGH -> factory.createRange(2d, 12d);
                    case TMAX_THRESHOLD -> factory.createRange(1d, 208.93d);
                    case TMAX_ATTACK -> factory.createRange(0d, 34.36d);
                    case TMAX_RELEASE -> factory.createRange(1d, 16.45d);
                    case XMAX_THRESHOLD -> factory.createRange(1d, 208.93d);
                    case XMAX_FREQUENCY -> factory.createRange(10d, 1000d);
                    case XMAX_MIN_FREQUENCY -> factory.createRange(1d, 1000d);
                    default -> null;
                };
                // Any filter type without its own case lands here with no range.
                default -> null;
            };
            // A null means the pair belongs to the family but has no entry, for example PEAK asked
            // for SHAPE. It is thrown with both names in the message rather than logged.
            if(result == null) {
                throw new RuntimeException("Missing value range for filter parameter " + lineaFilterType + "->" + lineaParameter);
            }
            // Unchecked cast: the caller's T must match what the factory built, or a
            // ClassCastException surfaces later, where a value is used.
            return (Range<T>)result;
        }
        LOGGER.error("Unsupported filter type/parameter: {}/{}", filterType, parameter);
        return null;
    }

    /**
     * Here is where the default values for creating a new filter are defined
     */
    public void setFilterDefaults(Filter filter) {
        // Only filters of this family get defaults; any other filter is logged and left unchanged.
        if(filter instanceof LineaFilter) {
            // Dispatch is on the concrete class, tested in this order, and the first matching
            // instanceof wins.
            if(filter instanceof MuteFilter muteFilter) {
                muteFilter.setMuted(false);
            }else if(filter instanceof GainFilter gainFilter) {
                gainFilter.setGain(0d);
            }else if(filter instanceof DelayFilter delayFilter) {
                delayFilter.setTime(0d);
            }else if(filter instanceof PhaseFilter phaseFilter) {
                phaseFilter.setInverted(false);
            }else if(filter instanceof PeakFilter peakFilter) {
                // A frequency of 1000 and a bandwidth of 1 sit inside the ranges of 10 to 25590
                // and 0.102 to 5.25 given for peak-type filters.
                peakFilter.setFrequency(1000d);
                peakFilter.setBandwidth(1d);
                // A peak filter of ALL_PASS type gets no gain default; every other peak filter
                // starts at gain 0.
                if(peakFilter.getType() != LineaFilterType.ALL_PASS) {
                    peakFilter.setGain(0d);
                }
            }else if(filter instanceof LowShelfFilter lsFilter) {
                lsFilter.setFrequency(50d);
                // A slope of 12 is the upper end of the 6 to 12 slope range.
                lsFilter.setSlope(12d);
                lsFilter.setGain(0d);
            }else if(filter instanceof HighShelfFilter hsFilter) {
                hsFilter.setFrequency(15000d);
                hsFilter.setSlope(12d);
                hsFilter.setGain(0d);
            }else if(filter instanceof LowPassFilter lpFilter) {
                // 25000 is just under the 25590 upper frequency bound given for low-pass and
                // high-pass filters.
                lpFilter.setFrequency(25000d);
                lpFilter.setShape(LineaFilterShape.LINKWITZ_RILEY_24);
            }else if(filter instanceof HighPassFilter hpFilter) {
                hpFilter.setFrequency(50d);
                hpFilter.setShape(LineaFilterShape.LINKWITZ_RILEY_24);
            }else if(filter instanceof FIRFilter firFilter) {
                // A single coefficient of 1 with length 1 keeps the coefficient count equal to the
                // length; the filter starts disabled at SR_48000.
                firFilter.setCoefficients(new float[]{1f});
                firFilter.setEnabled(false);
                firFilter.setLength(1);
                firFilter.setSampleRate(LineaFIRSampleRate.SR_48000);
            }else if(filter instanceof VXLimiterFilter limFilter) {
                limFilter.setVxActivated(false);
                // 200 lies inside the volts threshold range of 1 to 233.35. The Tmax and Xmax
                // thresholds below are set exactly to their 208.93 upper bound.
                limFilter.setVxThresholdVolts(200d);
                limFilter.setVxOvershoot(8d);
                limFilter.setVxFrequency(1000d);
                limFilter.setVxThresholdHigh(0d);
                limFilter.setVxOvershootHigh(8d);
                limFilter.setTmaxThreshold(208.93d);
                limFilter.setTmaxAttack(1d);
                limFilter.setTmaxRelease(1d);
                limFilter.setXmaxThreshold(208.93d);
                limFilter.setXmaxFrequency(50d);
                limFilter.setXmaxMinFrequency(5d);
            }else if(filter instanceof FIRFilter firFilter) {
                firFilter.setEnabled(false);
                firFilter.setCoefficients(new float[]{});
                firFilter.setLength(0);
                firFilter.setSampleRate(LineaFIRSampleRate.SR_48000);
            }else {
                // A filter of this family that matches none of the branches above throws, naming
                // its type.
                throw new RuntimeException("Missing defaults for filter type " + filter.getType());
            }
        }else {
            // Leaves the filter untouched and throws no exception.
            LOGGER.error("Unsupported filter type: {}", filter.getType());
        }

    }

}
