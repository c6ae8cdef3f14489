/*
 * Converts filter sets between the MATLAB and LINEA filter models, one filter at a time, keeping
 * the order and each filter's name. Both directions build a new set through CommonModelFactory and
 * fill it with new or cloned filters. The input set is never modified. Filters whose type has no
 * counterpart are cloned as they are. This lets MATLAB-typed filters ride inside a LINEA set and
 * be cloned back on the return trip. Filter shapes come from MatlabToLineaShapeConverter, and
 * bandwidth from LineaFilterConversionService.
 */
package com.evberen.common.model.services.conversions;

import com.evberen.common.model.factory.CommonModelFactory;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.base.FilterSetType;
import com.evberen.common.model.filters.linea.DelayFilter;
import com.evberen.common.model.filters.linea.FIRFilter;
import com.evberen.common.model.filters.linea.GainFilter;
import com.evberen.common.model.filters.linea.HighShelfFilter;
import com.evberen.common.model.filters.linea.LowShelfFilter;
import com.evberen.common.model.filters.linea.PeakFilter;
import com.evberen.common.model.filters.linea.PhaseFilter;
import com.evberen.common.model.filters.linea.base.LineaFIRSampleRate;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.model.filters.matlab.base.MatlabFilterParameter;
import com.evberen.common.model.filters.matlab.base.MatlabFilterType;
import com.evberen.common.model.filters.matlab.base.MatlabPEQType;
import com.evberen.common.model.services.CommonFilterService;
import com.evberen.common.utils.exceptions.ConversionException;

import javax.inject.Inject;

class MatlabFilterConversionService {

  @Inject
  private CommonModelFactory modelFactory;
  @Inject
  private CommonFilterService filterService;
  @Inject
  private LineaFilterConversionService lineaConversionService;
  @Inject
  private MatlabToLineaShapeConverter shapeConverter;

  public FilterSet convertToLineaFilterSet(final FilterSet filterSet) {
    // Rejects non-MATLAB sets up front, so the per-filter casts to MatlabFilterType below can rely
    // on the set's type.
    if (filterSet.getFilterSetType() != FilterSetType.MATLAB) {
      throw new ConversionException("ConvertToLineaFilterSet: Invalid filter set type: " + filterSet.getFilterSetType().name());
    }
    final FilterSet result = modelFactory.createFilterSet(FilterSetType.LINEA, filterSet.getName());
    for (final Filter mFilter: filterSet.getFilters()) {
      final Filter lFilter = convertToLineaFilter(mFilter);
      result.addFilter(lFilter);
    }
    return result;
  }

  private Filter convertToLineaFilter(final Filter mFilter) {
    // Each filter's type must be a MatlabFilterType or this cast fails. The parameters read in
    // each case are unboxed directly, so each one must be present on the filter.
    final Filter result = switch ((MatlabFilterType)mFilter.getType()) {
      case GAIN -> {
        final GainFilter lFilter = (GainFilter)modelFactory.createFilter(LineaFilterType.GAIN);
        final double gain = (double)mFilter.getValue(MatlabFilterParameter.DB);
        lFilter.setGain(gain);
        copyBypassToLineaFilter(mFilter, lFilter);
        yield lFilter;
      }
      case PHASE -> {
        final PhaseFilter lFilter = (PhaseFilter)modelFactory.createFilter(LineaFilterType.PHASE);
        // A true POLARITY means normal polarity, so the LINEA inverted flag is its negation.
        final boolean normalPolarity = (boolean)mFilter.getValue(MatlabFilterParameter.POLARITY);
        lFilter.setInverted(!normalPolarity);
        copyBypassToLineaFilter(mFilter, lFilter);
        yield lFilter;
      }
      case DELAY -> {
        final DelayFilter lFilter = (DelayFilter)modelFactory.createFilter(LineaFilterType.DELAY);
        final double ms = (double)mFilter.getValue(MatlabFilterParameter.MS);
        lFilter.setTime(ms);
        copyBypassToLineaFilter(mFilter, lFilter);
        yield lFilter;
      }
      case HIGH_PASS, LOW_PASS -> {
        final Filter lFilter = mFilter.getType() == MatlabFilterType.HIGH_PASS
            ? modelFactory.createFilter(LineaFilterType.HIGH_PASS)
            : modelFactory.createFilter(LineaFilterType.LOW_PASS);
        final int mOrder = (int)mFilter.getValue(MatlabFilterParameter.ORDER);
        final String mShape = (String)mFilter.getValue(MatlabFilterParameter.SHAPE);
        // The lookup needs both shape name and order. For example, ("LR", 4) gives
        // LINKWITZ_RILEY_24. A pair with no map entry throws ConversionException.
        final LineaFilterShape lShape = shapeConverter .convertMatlabShapeToLineaShape(mShape, mOrder);
        lFilter.setValue(LineaFilterParameter.SHAPE, lShape);
        final double frequency = (double)mFilter.getValue(MatlabFilterParameter.FREQUENCY);
        lFilter.setValue(LineaFilterParameter.FREQUENCY, frequency);
        copyBypassToLineaFilter(mFilter, lFilter);
        yield lFilter;
      }
      case PEQ -> {
        final String mType = (String)mFilter.getValue(MatlabFilterParameter.TYPE);
        // FREQUENCY, GAIN and Q are read for every PEQ subtype, including those that are cloned
        // and ignore them.
        final MatlabPEQType mPEQType = MatlabPEQType.get(mType);
        final double frequency = (double)mFilter.getValue(MatlabFilterParameter.FREQUENCY);
        final double gain = (double)mFilter.getValue(MatlabFilterParameter.GAIN);
        final double q = (double)mFilter.getValue(MatlabFilterParameter.Q);
        // Only LINEA_PEAK uses this bandwidth; the shelf cases store Q directly as slope.
        final double bandwidth = lineaConversionService.convertLineaQToLineaBandwidth(q);
        final Filter lFilter = switch (mPEQType) {
          // These non-LINEA PEQ types keep their MATLAB form: the filter is cloned, and
          // convertToMatlabFilter clones it back later.
          case PEAK, LOW_SHELF, HIGH_SHELF, ABS_HIGH_SHELF -> filterService.cloneFilter(mFilter);
          case LINEA_PEAK -> {
            final PeakFilter res = (PeakFilter)modelFactory.createFilter(LineaFilterType.PEAK);
            res.setFrequency(frequency);
            res.setGain(gain);
            res.setBandwidth(bandwidth);
            yield res;
          }
          case LINEA_LOW_SHELF -> {
            final LowShelfFilter res = (LowShelfFilter)modelFactory.createFilter(LineaFilterType.LOW_SHELF);
            res.setFrequency(frequency);
            res.setGain(gain);
            res.setSlope(q);
            yield res;
          }
          // Both high-shelf variants produce the same HIGH_SHELF filter. Converting back always
          // writes LINEA_HIGH_SHELF, so the ABS variant does not survive a round trip.
          case LINEA_HIGH_SHELF, LINEA_ABS_HIGH_SHELF -> {
            final HighShelfFilter res = (HighShelfFilter)modelFactory.createFilter(LineaFilterType.HIGH_SHELF);
            res.setFrequency(frequency);
            res.setGain(gain);
            res.setSlope(q);
            yield res;
          }
        };
        // Runs after the inner switch, so the cloned PEQ types also pass through the bypass copy.
        copyBypassToLineaFilter(mFilter, lFilter);
        yield lFilter;
      }
      case FIR -> {
        final FIRFilter lFilter = (FIRFilter)modelFactory.createFilter(LineaFilterType.FIR);
        // FIR reads BYPASS unconditionally and maps it to ENABLED instead of calling
        // copyBypassToLineaFilter, so a MATLAB FIR filter must carry BYPASS.
        final boolean bypassed = (boolean)mFilter.getValue(MatlabFilterParameter.BYPASS);
        final float[] impulse = (float[])mFilter.getValue(MatlabFilterParameter.IMPULSE);
        final int length = (int)mFilter.getValue(MatlabFilterParameter.LENGTH);
        lFilter.setEnabled(!bypassed);
        lFilter.setLength(length);
        lFilter.setCoefficients(impulse);
        // SAMPLE_RATE is optional. Without it, the new FIR filter keeps whatever sample rate the
        // factory gave it.
        if (mFilter.hasValue(MatlabFilterParameter.SAMPLE_RATE)) {
          final double mSampleRate = (double)mFilter.getValue(MatlabFilterParameter.SAMPLE_RATE);
          final LineaFIRSampleRate lSampleRate = LineaFIRSampleRate.get(mSampleRate);
          lFilter.setSampleRate(lSampleRate);
        }
        yield lFilter;
      }
      // Any other MATLAB type is cloned unchanged, leaving a MATLAB-typed filter in the LINEA set.
      default -> filterService.cloneFilter(mFilter);
    };
    // The name is set after the switch, so every branch, clones included, ends up with the source
    // name.
    result.setName(mFilter.getName());
    return result;
  }

  /**
   * Stores bypass on the LINEA filter under the MATLAB parameter key. convertToMatlabFilter reads
   * back that same key, which lets the flag survive a round trip. Nothing is written when the
   * source has no BYPASS value.
   */
  private void copyBypassToLineaFilter(final Filter mFilter, final Filter lFilter) {
    if (mFilter.hasValue(MatlabFilterParameter.BYPASS)) {
      final boolean bypass = (boolean)mFilter.getValue(MatlabFilterParameter.BYPASS);
      lFilter.setValue(MatlabFilterParameter.BYPASS, bypass);
    }
  }

  /**
   * Mirrors convertToLineaFilterSet. The result can hold fewer filters than the input because
   * VXLIMITER entries are dropped.
   */
  public FilterSet convertToMatlabFilterSet(final FilterSet filterSet) {
    if (filterSet.getFilterSetType() != FilterSetType.LINEA) {
      throw new ConversionException("ConvertToMatlabFilterSet: invalid filter set type: " + filterSet.getFilterSetType().name());
    }
    final FilterSet result = modelFactory.createFilterSet(FilterSetType.MATLAB, filterSet.getName());
    for (final Filter lFilter: filterSet.getFilters()) {
      if (lFilter.getType() == LineaFilterType.VXLIMITER) {
        // VxLimiter filters have no Matlab counterpart and are skipped.
        continue;
      }
      final Filter mFilter = convertToMatlabFilter(lFilter);
      result.addFilter(mFilter);
    }
    return result;
  }

  private Filter convertToMatlabFilter(final Filter lFilter) {
    final Filter result;
    // Three paths: LINEA types are converted, MATLAB types carried over from an earlier conversion
    // are cloned, and anything else throws.
    if (lFilter.getType() instanceof final LineaFilterType lFilterType) {
      result = switch (lFilterType) {
        case PEAK, LOW_SHELF, HIGH_SHELF -> {
          // All three LINEA equalizer types become one PEQ filter. The TYPE string set below
          // records which one, so convertToLineaFilter can pick the matching LINEA class again.
          final Filter mFilter = modelFactory.createFilter(MatlabFilterType.PEQ);
          final double frequency = (double)lFilter.getValue(LineaFilterParameter.FREQUENCY);
          mFilter.setValue(MatlabFilterParameter.FREQUENCY, frequency);
          final double gain = (double)lFilter.getValue(LineaFilterParameter.GAIN);
          mFilter.setValue(MatlabFilterParameter.GAIN, gain);
          // The outer case already limits lFilterType to these three values, so exactly one branch
          // runs.
          switch (lFilterType) {
            case PEAK -> {
              final double bandWidth = (double)lFilter.getValue(LineaFilterParameter.BANDWIDTH);
              // Turns bandwidth into Q. For example, a bandwidth of 1 octave stores Q ≈ 1.414, and
              // converting back yields 1 again.
              final double q = lineaConversionService.convertLineaBandwidthToLineaQ(bandWidth);
              mFilter.setValue(MatlabFilterParameter.Q, q);
              mFilter.setValue(MatlabFilterParameter.TYPE, MatlabPEQType.LINEA_PEAK.getName());
            }
            case LOW_SHELF -> {
              final double slope = (double)lFilter.getValue(LineaFilterParameter.SLOPE);
              // Shelf slope is copied as Q without conversion, matching how convertToLineaFilter
              // sets the slope straight from Q.
              mFilter.setValue(MatlabFilterParameter.Q, slope);
              mFilter.setValue(MatlabFilterParameter.TYPE, MatlabPEQType.LINEA_LOW_SHELF.getName());
            }
            case HIGH_SHELF -> {
              final double slope = (double)lFilter.getValue(LineaFilterParameter.SLOPE);
              mFilter.setValue(MatlabFilterParameter.Q, slope);
              mFilter.setValue(MatlabFilterParameter.TYPE, MatlabPEQType.LINEA_HIGH_SHELF.getName());
            }
          }
          yield mFilter;
        }
        case GAIN -> {
          final Filter mFilter = modelFactory.createFilter(MatlabFilterType.GAIN);
          final double gain = ((GainFilter)lFilter).getGain();
          mFilter.setValue(MatlabFilterParameter.DB, gain);
          yield mFilter;
        }
        case PHASE -> {
          final Filter mFilter = modelFactory.createFilter(MatlabFilterType.PHASE);
          final boolean invertedPolarity = ((PhaseFilter)lFilter).isInverted();
          mFilter.setValue(MatlabFilterParameter.POLARITY, !invertedPolarity);
          yield mFilter;
        }
        case DELAY -> {
          final Filter mFilter = modelFactory.createFilter(MatlabFilterType.DELAY);
          final double time = ((DelayFilter)lFilter).getTime();
          mFilter.setValue(MatlabFilterParameter.MS, time);
          yield mFilter;
        }
        case HIGH_PASS, LOW_PASS -> {
          final Filter mFilter = lFilter.getType() == LineaFilterType.HIGH_PASS
              ? modelFactory.createFilter(MatlabFilterType.HIGH_PASS)
              : modelFactory.createFilter(MatlabFilterType.LOW_PASS);
          final LineaFilterShape shape = (LineaFilterShape)lFilter.getValue(LineaFilterParameter.SHAPE);
          // Order and shape name come from the same map entry. For example, BUTTERWORTH_24 gives
          // order 4 and "Butterworth".
          final int mOrder = shapeConverter.convertLineaShapeToMatlabOrder(shape);
          mFilter.setValue(MatlabFilterParameter.ORDER, mOrder);
          final String mShape = shapeConverter.convertLineaShapeToMatlabShape(shape);
          mFilter.setValue(MatlabFilterParameter.SHAPE, mShape);
          final double frequency = (double)lFilter.getValue(LineaFilterParameter.FREQUENCY);
          mFilter.setValue(MatlabFilterParameter.FREQUENCY, frequency);
          yield mFilter;
        }
        case FIR -> {
          final Filter mFilter = modelFactory.createFilter(MatlabFilterType.FIR);
          final boolean enabled = (boolean)lFilter.getValue(LineaFilterParameter.ENABLED);
          // MATLAB stores bypass while LINEA stores enabled, so the flag is negated.
          mFilter.setValue(MatlabFilterParameter.BYPASS, !enabled);
          // Sample rate is optional here; when absent the MATLAB filter gets no SAMPLE_RATE, and
          // converting it back keeps the default sample rate of the new LINEA filter.
          if (lFilter.hasValue(LineaFilterParameter.SAMPLE_RATE)) {
            final LineaFIRSampleRate sampleRate = (LineaFIRSampleRate)lFilter.getValue(LineaFilterParameter.SAMPLE_RATE);
            mFilter.setValue(MatlabFilterParameter.SAMPLE_RATE, sampleRate.getValue());
          }
          final int length = (int)lFilter.getValue(LineaFilterParameter.LENGTH);
          mFilter.setValue(MatlabFilterParameter.LENGTH, length);
          final float[] coefficients = (float[])lFilter.getValue(LineaFilterParameter.COEFFICIENTS);
          mFilter.setValue(MatlabFilterParameter.IMPULSE, coefficients);
          yield mFilter;
        }
        // Any LINEA type without a case, VXLIMITER included, throws here. The set conversion skips
        // VXLIMITER before calling this method.
        default -> throw new ConversionException("Unexpected linea filter type: " + lFilterType);
      };
      // Runs after the switch, so a BYPASS value carried on the LINEA filter overwrites the one
      // the FIR case derived from ENABLED.
      if (lFilter.hasValue(MatlabFilterParameter.BYPASS)) {
        result.setValue(MatlabFilterParameter.BYPASS, lFilter.getValue(MatlabFilterParameter.BYPASS));
      }
    } else if (lFilter.getType() instanceof MatlabFilterType) {
      result = filterService.cloneFilter(lFilter);
    } else {
      throw new ConversionException("Unexpected filter type: " + lFilter.getType());
    }
    result.setName(lFilter.getName());
    return result;
  }

}
