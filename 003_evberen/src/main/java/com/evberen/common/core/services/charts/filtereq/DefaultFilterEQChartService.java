/*
 * Fills a FilterEQChartModel with one complex response curve per filter and a total curve. Before
 * any compute call, a chart model must be set (done by DefaultFilterEQChartServiceFactory.init)
 * and a frequency vector must be set. Each filter's response comes from DefaultEqChannelService,
 * run on a one-filter set over freqVector. Its parameters and ranges are packed into a
 * FilterEQParamsExtraValue for the editing controls. updateFilter takes edited values back into
 * the Filter, and computeSingleTransferFunction and computeTotalTransferFunction then recompute
 * the affected curves. Every compute method rejects useMatlab=true.
 */
package com.evberen.common.core.services.charts.filtereq;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParam;
import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamsExtraValue;
import com.evberen.common.core.components.charts.model.filtereq.FilterEQChartModel;
import com.evberen.common.core.config.types.charts.data.SeriesData;
import com.evberen.common.core.services.filter.DefaultEqChannelService;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterParameter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.base.FilterSetType;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.model.filters.matlab.base.MatlabFilterParameter;
import com.evberen.common.model.range.BoundedIntervalRange;
import com.evberen.common.model.range.NominalValueRange;
import com.evberen.common.model.range.Range;
import com.evberen.common.model.services.LineaFilterService;
import com.evberen.common.model.services.conversions.LineaFilterConversionService;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.utils.math.datasets.ComplexDataSet;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.math3.complex.Complex;
import org.ojalgo.matrix.store.MatrixStore;
import org.ojalgo.scalar.ComplexNumber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter EQ chart service computing the curves in Java (DefaultEqChannelService). Each filter
 * becomes a curve named after the filter, with its parameters as FilterEQParams; the
 * total is the product of the visible filter curves. With bandwidth shown as Q, a bandwidth
 * parameter is offered as "Q" and converted back when the filter is updated.
 */
public class DefaultFilterEQChartService implements FilterEQChartService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultFilterEQChartService.class);

    public static final String TOTAL_GROUP_NAME = "Total";

    @Inject
    private DefaultEqChannelService eqChannelService;

    @Inject
    private LineaFilterService lineaFilterService;

    @Inject
    private LineaFilterConversionService conversionService;

    /**
     * Target of every push and update; it is read by computeTotalTransferFunction for the visible
     * groups and their data.
     */
    private FilterEQChartModel chartModel;

    /**
     * Frequencies, in the order of the model's data, at which every curve is computed; the total
     * and each filter curve have one point per entry.
     */
    private FreqVector freqVector;

    /**
     * Read only when an extra value is built, so changing it affects curves created afterwards.
     */
    private boolean bandwidthInQ;

    public void setChartModel(final FilterEQChartModel chartModel)
    {
        this.chartModel = chartModel;
    }

    public void setFreqVector(final FreqVector freqVector)
    {
        this.freqVector = freqVector;
    }

    /**
     * Null counts as false.
     */
    public void setBandwidthInQ(final Boolean bandwidthInQ)
    {
        this.bandwidthInQ = Boolean.TRUE.equals(bandwidthInQ);
    }

    @Override
    public List<String> computeTransferFunctions(final FilterSet filterSet, final boolean useMatlab)
    {
        // Checked before clearData, so a rejected call leaves the model's existing curves in
        // place.
        checkJava(useMatlab);
        chartModel.clearData();
        final List<String> names = new ArrayList<>();
        for (final Filter filter : filterSet.getFilters())
        {
            final String groupName = groupName(filter);
            // The fourth argument is false for filter curves and true only for the total curve
            // pushed in computeTotalTransferFunction.
            chartModel.pushGroup(groupName, response(filter), isEditable(filter), false, createExtraValue(groupName, filter));
            names.add(groupName);
        }
        // The total is computed after every filter group has been pushed, because it reads their
        // data back from the model.
        names.add(computeTotalTransferFunction(filterSet, useMatlab));
        return names;
    }

    /**
     * Recomputes the total curve from the visible filter curves and returns its name.
     */
    public String computeTotalTransferFunction(final FilterSet filterSet, final boolean useMatlab)
    {
        checkJava(useMatlab);
        // Starts at 1 for each frequency, the neutral value of a product, so with no visible
        // filters the total is flat.
        final List<ComplexDataSet> total = new ArrayList<>();
        for (int j = 0; j < freqVector.length(); j++)
            total.add(new ComplexDataSet(freqVector.getValue(j), Complex.ONE));
        for (final Filter filter : filterSet.getFilters())
        {
            final String groupName = groupName(filter);
            // A filter counts only if a visible group has its group name. A hidden curve leaves
            // the total unchanged at every frequency.
            final boolean visible = chartModel.getVisibleGroups().stream().anyMatch(g -> g.getGroupKey().equals(groupName));
            final List<ComplexDataSet> data = chartModel.getComplexData(groupName);
            if (visible && data != null)
            {
                // Point-by-point complex product up to the shorter of the two lists. For example,
                // values 2 and 0.5 at one frequency give a total of 1 there.
                for (int j = 0; j < total.size() && j < data.size(); j++)
                    total.set(j, new ComplexDataSet(total.get(j).getX(), total.get(j).getY().multiply(data.get(j).getY())));
            }
        }
        // An existing total keeps its extra value. A new total gets one with no filter, which
        // makes updateFilter return early for it.
        final FilterEQParamsExtraValue extraValue = chartModel.getGroupExtraData(TOTAL_GROUP_NAME);
        chartModel.pushGroup(TOTAL_GROUP_NAME, total, false, true,
                extraValue != null ? extraValue : new FilterEQParamsExtraValue(TOTAL_GROUP_NAME, null));
        return TOTAL_GROUP_NAME;
    }

    /**
     * Recomputes the curve of one filter into the group of that name.
     */
    public void computeSingleTransferFunction(final Filter filter, final String groupName,
            final FilterEQParamsExtraValue extraValue, final boolean useMatlab)
    {
        checkJava(useMatlab);
        // A group without extra data is taken as new and pushed whole. Otherwise only its data is
        // updated, and its extra value and editable flag stay as they are.
        if (chartModel.getGroupExtraData(groupName) == null)
            chartModel.pushGroup(groupName, response(filter), isEditable(filter), false, extraValue);
        else
            chartModel.updateComplexData(groupName, response(filter));
    }

    /**
     * Writes the current values of the curve's parameters into its filter (a Q back as bandwidth).
     * Parameters marked indeterminate on the filter are left as they are.
     */
    public void updateFilter(final SeriesData<FilterEQParamsExtraValue> seriesData, final FilterEQParamsExtraValue extraValue)
    {
        final Filter filter = extraValue.getFilter();
        // Curves without a filter, such as the total, have nothing to write back.
        if (filter == null)
            return;
        for (final FilterEQParam param : extraValue.getParams().values())
        {
            final FilterParameter parameter = param.getParameter();
            final Object value = param.getCurrentValue();
            // Q only exists on the chart side when bandwidth is shown as Q, so it is written to
            // the filter as BANDWIDTH.
            if (parameter == MatlabFilterParameter.Q && value instanceof Number q)
            {
                if (!filter.isIndeterminate(LineaFilterParameter.BANDWIDTH))
                    filter.setValue(LineaFilterParameter.BANDWIDTH, conversionService.convertLineaQToLineaBandwidth(q.doubleValue()));
            }
            else if (value != null && !filter.isIndeterminate(parameter))
            {
                filter.setValue(parameter, value);
            }
        }
        LOGGER.trace("Updated filter {} of curve {} from its parameters", filter.getName(), seriesData.getName());
    }

    private static void checkJava(final boolean useMatlab)
    {
        if (useMatlab)
            throw new UnsupportedOperationException("Filter EQ curves are computed in Java only");
    }

    /**
     * An FIR filter's taps and length are not edited with value controls (the taps are loaded
     * from a file), so its curve is not editable; every other filter's is.
     */
    private static boolean isEditable(final Filter filter)
    {
        return filter.getType() != LineaFilterType.FIR;
    }

    private static String groupName(final Filter filter)
    {
        // Unnamed filters are keyed by type name and id; for example, a type named X with id 3
        // gives "X 3".
        return filter.getName() != null ? filter.getName() : filter.getType().getTypeName() + " " + filter.getId();
    }

    private List<ComplexDataSet> response(final Filter filter)
    {
        // The set uses the filter's id and holds only this filter, so the curve is this filter's
        // response alone. A bypassed or disabled filter yields 1 at every frequency, because
        // DefaultEqChannelService leaves it out.
        final FilterSet single = new FilterSet(filter.getId(), FilterSetType.LINEA);
        single.addFilter(filter);
        final MatrixStore<ComplexNumber> tf = eqChannelService.calculateEQChannel(single, freqVector);
        final List<ComplexDataSet> result = new ArrayList<>(freqVector.length());
        for (int j = 0; j < freqVector.length(); j++)
        {
            // calculateEQChannel returns a single row; the value in column j is at frequency j. It
            // is converted from ojalgo's ComplexNumber to commons-math Complex.
            final ComplexNumber value = tf.get(0, j);
            result.add(new ComplexDataSet(freqVector.getValue(j), new Complex(value.getReal(), value.getImaginary())));
        }
        return result;
    }

    /**
     * The extra value of a filter curve: a parameter for each value of the filter that has a
     * range, plus its bypass state when it has one.
     */
    private FilterEQParamsExtraValue createExtraValue(final String groupName, final Filter filter)
    {
        final FilterEQParamsExtraValue extraValue = new FilterEQParamsExtraValue(groupName, filter);
        for (final FilterParameter parameter : filter.getParameters())
        {
            final Object value = filter.getValue(parameter);
            // Bypass is offered as a true/false choice whatever the filter's range service says.
            // Its value is cast to Boolean for the extra value's bypass state.
            if (parameter == MatlabFilterParameter.BYPASS)
            {
                extraValue.getParams().put(parameter.getName(), new FilterEQParam(parameter, new NominalValueRange<>(true, false), value));
                extraValue.setBypass((Boolean) value);
                continue;
            }
            final Range<Object> range = rangeOf(filter, parameter);
            if (range == null)
                continue;
            // Q is used only when the bandwidth range is a BoundedIntervalRange; any other range
            // keeps the bandwidth parameter as it is.
            if (parameter == LineaFilterParameter.BANDWIDTH && bandwidthInQ && range instanceof BoundedIntervalRange<?> bw)
            {
                // Q falls as the bandwidth grows, so the bounds swap.
                final double bandwidth = ((Number) value).doubleValue();
                final double q = conversionService.convertLineaBandwidthToLineaQ(bandwidth);
                final Range<Double> qRange = new BoundedIntervalRange<>(
                        conversionService.convertLineaBandwidthToLineaQ(bw.getMaxValue().doubleValue()),
                        conversionService.convertLineaBandwidthToLineaQ(bw.getMinValue().doubleValue()));
                // Stored under Q's name, with Q as the parameter, so updateFilter can recognise it
                // and convert it back. Both Q and the bandwidth are kept on the extra value.
                extraValue.getParams().put(MatlabFilterParameter.Q.getName(), new FilterEQParam(MatlabFilterParameter.Q, qRange, q));
                extraValue.setQ(q);
                extraValue.setBandwidth(bandwidth);
                continue;
            }
            extraValue.getParams().put(parameter.getName(), new FilterEQParam(parameter, range, value));
            // Besides the parameter map, the main values are also copied into typed fields of the
            // extra value; a non-Number value here would fail the cast.
            if (parameter == LineaFilterParameter.FREQUENCY)
                extraValue.setFrequency(((Number) value).doubleValue());
            else if (parameter == LineaFilterParameter.GAIN)
                extraValue.setGain(((Number) value).doubleValue());
            else if (parameter == LineaFilterParameter.BANDWIDTH)
                extraValue.setBandwidth(((Number) value).doubleValue());
            else if (parameter == LineaFilterParameter.SLOPE)
                extraValue.setSlope(((Number) value).doubleValue());
            else if (parameter == LineaFilterParameter.SHAPE)
                extraValue.setShape((LineaFilterShape) value);
        }
        return extraValue;
    }

    /**
     * The value range of the filter's parameter, or null when the parameter is not edited in the
     * filter EQ (it has no range).
     */
    private Range<Object> rangeOf(final Filter filter, final FilterParameter parameter)
    {
        try
        {
            // Any RuntimeException from the range lookup is read as "no range", so the parameter
            // is not shown in the filter EQ.
            return lineaFilterService.getRange(filter.getType(), parameter);
        }
        catch (RuntimeException e)
        {
            LOGGER.trace("No range for {} of {}: not shown", parameter, filter.getType());
            return null;
        }
    }
}
