package com.evberen.common.speaker.library.services.filter;

import com.evberen.common.model.factory.CommonModelFactory;
import com.evberen.common.model.factory.linea.LineaModelFactory;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterParameter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.base.FilterSetType;
import com.evberen.common.model.filters.linea.base.LineaFIRSampleRate;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.model.filters.matlab.base.MatlabFilterParameter;
import com.evberen.common.model.filters.matlab.base.MatlabFilterType;
import com.evberen.common.speaker.library.matlab.FilterData;
import com.evberen.common.speaker.library.matlab.FilterDataParam;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;
import com.evberen.common.utils.exceptions.ConversionException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the filter descriptions of the speaker library (filter containers) and of the MATLAB
 * code (FilterData lists) into LINEA filter sets.
 */
public class FilterConversionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterConversionService.class);

    @Inject
    private LineaModelFactory lineaModelFactory;

    @Inject
    private CommonModelFactory modelFactory;

    @Inject
    private com.evberen.common.model.services.conversions.FilterConversionService conversionService;

    /**
     * The LINEA filter set of the given name in the container, or null if the container has no
     * set of that name. Filter types are LINEA XML spec ids, parameter names LINEA model
     * properties (see FilterContainer).
     */
    public FilterSet convertToLineaFilterSet(final FilterContainer filterContainer, final String filterSetName) {
        // Only the first set of that name is used; later sets with the same name are ignored.
        final FilterContainer.FilterSetType source = filterContainer.getFilterSet(filterSetName);
        if (source == null) {
            LOGGER.warn("Filter container has no filter set named '{}'", filterSetName);
            return null;
        }
        final FilterSet result = modelFactory.createFilterSet(FilterSetType.LINEA, filterSetName);
        for (final FilterContainer.FilterType sourceFilter : source.getFilters()) {
            final Filter filter = convertToLineaFilter(sourceFilter);
            // Names must be unique in a set, so a repeated name is dropped.
            if (filter.getName() != null && result.getFilter(filter.getName()) != null) {
                filter.setName(null);
            }
            // The filter is still added, so the set keeps every source filter in source order;
            // only the later duplicates lose their name.
            result.addFilter(filter);
        }
        return result;
    }

    /**
     * Converts one filter of a filter container (or preset) into a LINEA filter.
     */
    public Filter convertToLineaFilter(final FilterContainer.FilterType sourceFilter) {
        // The exact type name first (ALL_PASS has no XML spec id), then the XML spec id prefix.
        final LineaFilterType type = Arrays.stream(LineaFilterType.values())
                .filter(t -> t.name().equals(sourceFilter.getType()))
                .findFirst()
                .orElseGet(() -> LineaFilterType.getByXMLSpecID(sourceFilter.getType()));
        final Filter filter = lineaModelFactory.createFilter(type);
        filter.setName(sourceFilter.getName());
        for (final FilterContainer.ParameterType parameter : sourceFilter.getParameters().getParameters()) {
            // Parameter names must match a model property exactly; one unknown name throws and
            // aborts conversion of the whole set.
            final LineaFilterParameter lineaParameter = Arrays.stream(LineaFilterParameter.values())
                    .filter(p -> p.getModelProperty().equals(parameter.getName()))
                    .findFirst()
                    .orElseThrow(() -> new ConversionException("Unknown filter parameter '" + parameter.getName()
                            + "' of filter type " + sourceFilter.getType()));
            // Malformed text throws here (NumberFormatException, or ConversionException for an
            // unknown shape).
            filter.setValue(lineaParameter, parseLineaValue(lineaParameter, parameter.getValue()));
        }
        return filter;
    }

    /**
     * Converts a LINEA filter into the filter element of a filter container (or preset). Values of
     * parameters other than LINEA ones are not written.
     */
    public FilterContainer.FilterType convertToFilterType(final Filter filter) {
        final FilterContainer.FilterType result = new FilterContainer.FilterType();
        // Types without an XML spec id are written by enum name, which convertToLineaFilter tries
        // first, so they read back to the same type. The cast requires the type to be an enum.
        result.setType(filter.getType().getXmlSpecId() != null ? filter.getType().getXmlSpecId()
                : ((Enum<?>) filter.getType()).name());
        result.setName(filter.getName());
        for (final FilterParameter parameter : filter.getParameters()) {
            // Unset parameters are not written, so reading the element back leaves them unset too.
            if (parameter instanceof LineaFilterParameter && filter.hasValue(parameter)) {
                final FilterContainer.ParameterType value = new FilterContainer.ParameterType();
                value.setName(parameter.getModelProperty());
                value.setValue(formatLineaValue(filter.getValue(parameter)));
                result.getParameters().getParameters().add(value);
            }
        }
        return result;
    }

    /**
     * Converts the filters of a MATLAB filter set description into a LINEA filter set. Filters that
     * do not exist in the set are left out.
     */
    public FilterSet convertToLineaFilterSet(final List<FilterData> filterDataList) {
        // Filters are built in the MATLAB model first and converted to LINEA as a whole set at the
        // end.
        final FilterSet matlabSet = modelFactory.createFilterSet(FilterSetType.MATLAB);
        for (final FilterData filterData : filterDataList) {
            if (!filterData.isExist()) {
                continue;
            }
            final Filter filter = modelFactory.createFilter(MatlabFilterType.get(filterData.getType()));
            for (final FilterDataParam param : filterData.getParams()) {
                final MatlabFilterParameter parameter = MatlabFilterParameter.get(param.getName());
                // Only the current value is carried over.
                filter.setValue(parameter, toMatlabValue(parameter, param.getCurrentValue()));
            }
            // A BYPASS parameter from MATLAB wins over the state string; the state is used only
            // when that parameter is absent.
            if (!filter.hasValue(MatlabFilterParameter.BYPASS)) {
                filter.setValue(MatlabFilterParameter.BYPASS, isBypassState(filterData.getState()));
            }
            matlabSet.addFilter(filter);
        }
        return conversionService.convert(matlabSet, FilterSetType.LINEA);
    }

    private static boolean isBypassState(final String state) {
        // Case-insensitive; null, "on" and any other text mean not bypassed.
        return state != null && (state.equalsIgnoreCase("bypass") || state.equalsIgnoreCase("bypassed")
                || state.equalsIgnoreCase("off"));
    }

    /**
     * MATLAB gives numbers as Double (or double[]), logicals as Boolean and text as String; the
     * filter model expects int for orders and lengths, boolean for flags and float[] for impulses.
     */
    private static Object toMatlabValue(final MatlabFilterParameter parameter, final Object value) {
        return switch (parameter) {
            // intValue truncates toward zero: 4.7 becomes 4, -4.7 becomes -4.
            case ORDER, LENGTH -> value instanceof Number n ? Integer.valueOf(n.intValue()) : value;
            // Any nonzero number is true, including NaN; text is true only for "true" in any case,
            // so "1" gives false. Other types pass through unchanged.
            case BYPASS, POLARITY -> value instanceof Number n ? Boolean.valueOf(n.doubleValue() != 0)
                    : value instanceof String s ? Boolean.valueOf(s) : value;
            case IMPULSE -> {
                // Narrowing to float loses precision beyond about seven significant digits; a
                // single number becomes a one-sample impulse.
                if (value instanceof double[] d) {
                    final float[] f = new float[d.length];
                    for (int i = 0; i < d.length; i++) {
                        f[i] = (float) d[i];
                    }
                    yield f;
                }
                yield value instanceof Number n ? new float[] { n.floatValue() } : value;
            }
            default -> value;
        };
    }

    private static String formatLineaValue(final Object value) {
        if (value instanceof Double d) {
            // NaN and infinities become "NaN" and "Infinity", which Double.valueOf reads back;
            // finite values lose trailing zeros, so 1000.0 gives "1000" and 0.10 gives "0.1".
            // Other number types fall through to String.valueOf.
            return d.isNaN() || d.isInfinite() ? d.toString() : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        if (value instanceof float[] floats) {
            final StringJoiner joiner = new StringJoiner(" ");
            for (final float f : floats) {
                // Float.toString may use exponent form (1.0E-5), which Float.parseFloat accepts
                // when reading back.
                joiner.add(Float.toString(f));
            }
            return joiner.toString();
        }
        if (value instanceof Enum<?> e) {
            // Enum names read back: SHAPE accepts the name, SAMPLE_RATE accepts names starting
            // with "SR_".
            return e.name();
        }
        return String.valueOf(value);
    }

    private static Object parseLineaValue(final LineaFilterParameter parameter, final String text) {
        // Null becomes empty text: booleans then read as false, numbers throw
        // NumberFormatException.
        final String value = text == null ? "" : text.trim();
        return switch (parameter) {
            // Boolean.valueOf never throws; any text other than "true" in any case, including "1",
            // reads as false.
            case ENABLED, MUTED, INVERTED, HIDDEN, VX_ACTIVATED, HIDE_GAIN, HIDE_TIME, HIDE_INVERTED, HIDE_SHAPE,
                    HIDE_FREQUENCY, HIDE_BANDWIDTH, HIDE_SLOPE -> Boolean.valueOf(value);
            case SHAPE -> Arrays.stream(LineaFilterShape.values())
                    .filter(s -> s.name().equals(value) || s.getShortName().equals(value))
                    .findFirst()
                    .orElseThrow(() -> new ConversionException("Unknown filter shape '" + value + "'"));
            // Names starting with "SR_" go through valueOf, which throws IllegalArgumentException
            // if unknown; other text is a numeric rate.
            case SAMPLE_RATE -> value.startsWith("SR_") ? LineaFIRSampleRate.valueOf(value)
                    : LineaFIRSampleRate.get(Double.parseDouble(value));
            // Integer text only; "512.0" throws NumberFormatException.
            case LENGTH -> Integer.valueOf(value);
            case COEFFICIENTS -> {
                // Split on whitespace only, so comma-separated coefficients fail in parseFloat;
                // empty text gives no coefficients.
                final String[] parts = value.isEmpty() ? new String[0] : value.split("\\s+");
                final float[] coefficients = new float[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    coefficients[i] = Float.parseFloat(parts[i]);
                }
                yield coefficients;
            }
            // Every parameter not listed above is a Double.
            default -> Double.valueOf(value);
        };
    }
}
