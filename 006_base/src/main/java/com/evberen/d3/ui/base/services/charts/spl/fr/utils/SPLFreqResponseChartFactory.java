/*
 * Builds and refreshes JavaFX frequency-response charts for microphones. Complex responses first
 * go through chartService for compensation with the speed of sound. Magnitude data is then
 * smoothed, and ChartModel turns it into decibel moduli. Phase data skips smoothing and becomes
 * arguments in degrees. Each result is wrapped in a SeriesData styled from the microphone and
 * placed on an overlay chart keyed by AxisKey over a logarithmic frequency axis. The injected
 * chartService and the optional freqVector are shared by every method, and freqVector fixes the
 * x-axis bounds of charts built after it is set.
 */
package com.evberen.d3.ui.base.services.charts.spl.fr.utils;

import com.google.inject.Inject;
import com.evberen.common.core.config.types.charts.AxisKey;
import com.evberen.common.core.config.types.charts.RangeOptions;
import com.evberen.common.core.config.types.charts.data.SeriesData;
import com.evberen.common.core.config.types.charts.data.VoidChartDataExtraValue;
import com.evberen.common.core.config.types.charts.fr.SPLFreqResponseChartType;
import com.evberen.common.core.config.types.charts.fr.SmoothingMethod;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.ui.components.charts.ConfigurableRangingNumberAxis;
import com.evberen.common.ui.components.charts.LogarithmicAxis;
import com.evberen.common.ui.components.charts.MultiAxesAreaChart;
import com.evberen.common.ui.components.charts.MultiAxesLineChart;
import com.evberen.common.ui.components.charts.MultiAxesXYChart;
import com.evberen.common.ui.components.charts.factories.MiniChartOverlayChartFactory;
import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.common.utils.math.datasets.RealDataSet;
import com.evberen.d3.core.components.charts.model.spl.fr.ChartModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ItemStyleAttributes;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.MicrophoneItemModel;
import com.evberen.d3.ui.base.services.charts.spl.fr.SPLFreqResponseChartService;

import java.util.List;
import java.util.Map;

import javafx.geometry.Side;
import javafx.scene.chart.ValueAxis;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPLFreqResponseChartFactory {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(SPLFreqResponseChartFactory.class);
	
	
	/**
	 * Label given to the x-axis of every chart this class creates.
	 */
	private static final String ABSCISSA_LABEL = "Frequency (Hz)";
	
	/**
	 * Filled in by Guice injection; every public method except setFreqVector and removeSeries
	 * calls it, so an instance built with plain new cannot render anything.
	 */
	@Inject
	private SPLFreqResponseChartService chartService;
	
	/**
	 * Optional; while null, each chart's x-axis bounds are taken from its own series instead of
	 * this vector.
	 */
	private FreqVector freqVector;
	
	/**
	 * Only axes created after this call see the new vector; charts already built keep their axes.
	 */
	public void setFreqVector(FreqVector freqVector) {
		this.freqVector = freqVector;
	}
	
	
	/**
	 * Shortcut for a series with transparent fill that cannot be edited, which is what every
	 * caller except getMiniChart needs.
	 */
	private SeriesData<VoidChartDataExtraValue> createSeries(MicrophoneItemModel microphone, AxisKey axisKey,
			List<RealDataSet> realData) {
		return createSeries(microphone, axisKey, realData, false, false);
	}
	
	
	
	
	private SeriesData<VoidChartDataExtraValue> createSeries(MicrophoneItemModel microphone, AxisKey axisKey,
			List<RealDataSet> realData,
			boolean isOpaqueFill, boolean isEditable) {
		// When the microphone has no style attributes, the series gets a null colour and the
		// default stroke width.
		Color colour = null;
		double strokewidth = SeriesData.DEFAULT_STROKEWIDTH;
		
		ItemStyleAttributes itemStyleAttributes = microphone.getItemStyleAttributes();
		
		if (itemStyleAttributes != null) {
			colour = itemStyleAttributes.getColour();
			strokewidth = itemStyleAttributes.getStrokewidth();
		}
		
		// The series is named after the microphone, and the redraw methods later use that name to
		// fetch the complex data back from ChartModel, so names must match the model's keys.
		SeriesData<VoidChartDataExtraValue> seriesData = new SeriesData<>(microphone.getName(), axisKey, colour, isOpaqueFill, strokewidth, realData, isEditable, null);
		LOGGER.trace("Created series for microphone {}", microphone);
		return seriesData;
	}
	
	private LogarithmicAxis getLogarithmicXAxis(SeriesData<VoidChartDataExtraValue> seriesData) {
		// Bounds come from the first and last elements of freqVector, so it must be non-empty and
		// in ascending order; otherwise they come from the series extremes.
		double minFreq = freqVector != null ? freqVector.getValue(0) : seriesData.getMinX().doubleValue();
		double maxFreq = freqVector != null ? freqVector.getValue(freqVector.length() - 1) : seriesData.getMaxX().doubleValue();
		
		// Floor and ceil widen the range to whole hertz so both end points stay inside the axis,
		// e.g. data from 19.6 to 20012.3 Hz gives an axis from 19 to 20013.
		LogarithmicAxis xAxis = new LogarithmicAxis(Math.floor(minFreq), Math.ceil(maxFreq));
		xAxis.setLabel(ABSCISSA_LABEL);
		
		return xAxis;
	}
	
	/**
	 * Returns a fresh axis on every call, so each overlay gets its own axis node rather than
	 * sharing one.
	 */
	private ValueAxis<Number> getYAxis() {
		return new ConfigurableRangingNumberAxis();
	}
	
	/**
	 * Recomputes every MAG series in the given charts from the complex data that ChartModel holds
	 * under the series name, applying the new smoothing method and speed of sound. PHS series are
	 * left untouched.
	 */
	public void redrawMagnitude(List<MultiAxesXYChart<VoidChartDataExtraValue>> charts, ChartModel chartModel,
			SmoothingMethod currentSmoothingMethod, double speedOfSound) {
		for (MultiAxesXYChart<VoidChartDataExtraValue> chart : charts) {
			List<SeriesData<VoidChartDataExtraValue>> seriesList = chart.getSeriesList();
			for (SeriesData<VoidChartDataExtraValue> seriesData : seriesList) {
				if (seriesData.getAxisKey() == AxisKey.MAG) {
					// The series is taken off its overlay before its data is replaced and is added
					// back afterwards.
					removeSeries(AxisKey.MAG, chart, seriesData);
			
					List<ComplexDataSet> compensatedResponses = chartService.compensateResponses(chartModel.getComplexData(seriesData.getName()), 0,
							speedOfSound);
					List<ComplexDataSet> smoothedCompensatedResponses = chartService.smooth(compensatedResponses, currentSmoothingMethod);
			
					// Smoothing runs before the moduli are taken, and each modulus is converted to
					// decibels by chartService.
					List<RealDataSet> magnitudeData = chartModel.getModuli(smoothedCompensatedResponses, r -> chartService.toDecibels(r));
					seriesData.setData(magnitudeData);
					
					addSeries(AxisKey.MAG, chart, seriesData);
				}
			}
			
		}
	}
	
	/**
	 * Same remove, recompute and re-add cycle as redrawMagnitude, but only for PHS series and with
	 * no smoothing step.
	 */
	public void redrawPhase(List<MultiAxesXYChart<VoidChartDataExtraValue>> charts, ChartModel chartModel,
			double speedOfSound) {
		for (MultiAxesXYChart<VoidChartDataExtraValue> chart : charts) {
			List<SeriesData<VoidChartDataExtraValue>> seriesList = chart.getSeriesList();
			for (SeriesData<VoidChartDataExtraValue> seriesData : seriesList) {
				if (seriesData.getAxisKey() == AxisKey.PHS) {
					removeSeries(AxisKey.PHS, chart, seriesData);
			
					List<ComplexDataSet> compensatedResponses = chartService.compensateResponses(chartModel.getComplexData(seriesData.getName()), 0,
							speedOfSound);
			
					// Phase comes from the compensated but unsmoothed responses, and angles are
					// converted to degrees.
					List<RealDataSet> phaseData = chartModel.getArguments(compensatedResponses, theta -> chartService.toDegrees(theta));
					seriesData.setData(phaseData);
					
					addSeries(AxisKey.PHS, chart, seriesData);
				}
			}
			
		}
	}
	
	private void addOverlayChart(AxisKey axisKey, MultiAxesXYChart<VoidChartDataExtraValue> chart, SeriesData<VoidChartDataExtraValue> seriesData,
			ValueAxis<Number> yAxis, LogarithmicAxis xAxis, Side side) {
		chart.addOverlayChart(axisKey, seriesData, xAxis, yAxis, side);
	}
	
	/**
	 * Creates a line chart that holds one overlay; callers attach further overlays to the chart it
	 * returns.
	 */
	private MultiAxesXYChart<VoidChartDataExtraValue> createChart(AxisKey axisKey,
			SeriesData<VoidChartDataExtraValue> seriesData,
			ValueAxis<Number> yAxis, LogarithmicAxis xAxis, Side side) {
		MultiAxesXYChart<VoidChartDataExtraValue> chart = new MultiAxesLineChart<>(SeriesData.DEFAULT_STROKEWIDTH);
		chart.addOverlayChart(axisKey, seriesData, xAxis, yAxis, side);
		
		return chart;
	}
	
	
	/**
	 * Area-chart variant whose overlays are built by MiniChartOverlayChartFactory.
	 */
	private MultiAxesXYChart<VoidChartDataExtraValue> createMiniAreaChart(AxisKey axisKey,
			SeriesData<VoidChartDataExtraValue> seriesData,
			ValueAxis<Number> yAxis, LogarithmicAxis xAxis, Side side) {
		MultiAxesAreaChart<VoidChartDataExtraValue> chart = new MultiAxesAreaChart<>(SeriesData.DEFAULT_STROKEWIDTH, new MiniChartOverlayChartFactory());
		chart.addOverlayChart(axisKey, seriesData, xAxis, yAxis, side);
		
		return chart;
	}
	
	/**
	 * Finds the overlay registered for axisKey on this chart and detaches the series from it.
	 */
	public void removeSeries(AxisKey axisKey, MultiAxesXYChart<VoidChartDataExtraValue> chart, SeriesData<VoidChartDataExtraValue> seriesData) {
		chart.removeSeries(chart.getOverlayChart(axisKey), seriesData);
	}
	
	private void addSeries(AxisKey axisKey, MultiAxesXYChart<VoidChartDataExtraValue> chart, SeriesData<VoidChartDataExtraValue> seriesData) {
		chart.addSeries(chart.getOverlayChart(axisKey), seriesData);
	}
	
	/**
	 * Adds one microphone's curves to charts that already exist. The selected chart type decides
	 * which charts and overlays receive magnitude and phase.
	 */
	public void addChartData(List<MultiAxesXYChart<VoidChartDataExtraValue>> charts, ChartModel chartModel,
			MicrophoneItemModel microphone,
			List<ComplexDataSet> dataSet, SPLFreqResponseChartType selectedChartType, SmoothingMethod currentSmoothingMethod,
			double speedOfSound) {
		LOGGER.trace(String.format("Adding chart data for microphone %s", microphone));
		
		// Compensation and smoothing are computed once here and reused by every case below.
		List<ComplexDataSet> compensatedResponses = chartService.compensateResponses(dataSet, 0, speedOfSound);
		
		List<ComplexDataSet> smoothedCompensatedResponses = chartService.smooth(compensatedResponses, currentSmoothingMethod);
		
		// The switch has no default branch, so any other chart type adds nothing.
		switch(selectedChartType) {
		
		// Only magnitude is shown, and it goes to the first chart in the list.
		case NO_PHASE:
		{
			SeriesData<VoidChartDataExtraValue> magSeriesData = createSeries(microphone, AxisKey.MAG, chartModel.getModuli(smoothedCompensatedResponses, r -> chartService.toDecibels(r)));
			MultiAxesXYChart<VoidChartDataExtraValue> chart = charts.get(0);
			addSeries(AxisKey.MAG, chart, magSeriesData);
			break;
		}
		// Magnitude and phase share the first chart but sit on separate overlays, one per AxisKey.
		case OVER_PLOT:
		{
			SeriesData<VoidChartDataExtraValue> magSeriesData = createSeries(microphone, AxisKey.MAG, chartModel.getModuli(smoothedCompensatedResponses, r -> chartService.toDecibels(r)));
			MultiAxesXYChart<VoidChartDataExtraValue> chart = charts.get(0);
			addSeries(AxisKey.MAG, chart, magSeriesData);
			
			SeriesData<VoidChartDataExtraValue> phsSeriesData = createSeries(microphone, AxisKey.PHS, chartModel.getArguments(compensatedResponses, theta -> chartService.toDegrees(theta)));
			chart = charts.get(0);
			addSeries(AxisKey.PHS, chart, phsSeriesData);
			break;
		}
		// Charts alternate by position: even indices get magnitude and odd ones get phase. With
		// [A, B, C, D], A and C get magnitude while B and D get phase. Each chart receives its own
		// newly created series.
		case DUAL_PLOT:
		{
			for (MultiAxesXYChart<VoidChartDataExtraValue> currentChart : charts) {
				if (charts.indexOf(currentChart) % 2 == 0) {
					SeriesData<VoidChartDataExtraValue> magSeriesData = createSeries(microphone, AxisKey.MAG, chartModel.getModuli(smoothedCompensatedResponses, r -> chartService.toDecibels(r)));
					addSeries(AxisKey.MAG, currentChart, magSeriesData);
				}
				else {
					SeriesData<VoidChartDataExtraValue> phsSeriesData = createSeries(microphone, AxisKey.PHS, chartModel.getArguments(compensatedResponses, theta -> chartService.toDegrees(theta)));
					addSeries(AxisKey.PHS, currentChart, phsSeriesData);
				}
			}
			break;
		}
		}
	}
	
	
	/**
	 * Builds one chart with magnitude on the left axis and phase on an overlay with its own right
	 * axis. Each overlay gets its own x-axis, bounded by freqVector or by that overlay's series.
	 */
	public MultiAxesXYChart<VoidChartDataExtraValue> getMagAndPhaseOverPlotChart(ChartModel chartModel, MicrophoneItemModel microphone,
			List<ComplexDataSet> dataSet, SmoothingMethod smoothingMethod, double speedOfSound,
			Map<AxisKey, RangeOptions> axisRangeOptions) {
		List<ComplexDataSet> compensatedResponses = chartService.compensateResponses(dataSet, 0, speedOfSound);
		List<ComplexDataSet> smoothedCompensatedResponses = chartService.smooth(compensatedResponses, smoothingMethod);
		
		List<RealDataSet> magnitudeData = chartModel.getModuli(smoothedCompensatedResponses, r -> chartService.toDecibels(r));
		SeriesData<VoidChartDataExtraValue> magSeriesData = createSeries(microphone, AxisKey.MAG, magnitudeData);
		
		List<RealDataSet> phaseData = chartModel.getArguments(compensatedResponses, theta -> chartService.toDegrees(theta));
		SeriesData<VoidChartDataExtraValue> phsSeriesData = createSeries(microphone, AxisKey.PHS, phaseData);
		
		MultiAxesXYChart<VoidChartDataExtraValue> chart = createChart(AxisKey.MAG, magSeriesData,
				getYAxis(), getLogarithmicXAxis(magSeriesData), Side.LEFT);
		
		addOverlayChart(AxisKey.PHS, chart,
				phsSeriesData,
				getYAxis(), getLogarithmicXAxis(phsSeriesData), Side.RIGHT);
		
		// Range options are looked up for each axis key; a key missing from the map passes null.
		chart.setRangeOptions(axisRangeOptions.get(AxisKey.MAG));
		chart.setRangeOptions(axisRangeOptions.get(AxisKey.PHS));
		
		return chart;
	}
	/**
	 * Compensates the raw responses and hands them to the overload below, which smooths them and
	 * builds the chart.
	 */
	public MultiAxesXYChart<VoidChartDataExtraValue> getMagnitudeChart(ChartModel chartModel, MicrophoneItemModel microphone, List<ComplexDataSet> dataSet,
			SmoothingMethod smoothingMethod, double speedOfSound, Map<AxisKey, RangeOptions> axisRangeOptions) {
		List<ComplexDataSet> compensatedResponses = chartService.compensateResponses(dataSet, 0,
				speedOfSound);
		
		return getMagnitudeChart(chartModel, microphone, compensatedResponses, smoothingMethod, axisRangeOptions);
	}
	
	
	/**
	 * Expects responses that are already compensated; it only smooths them, converts them to
	 * decibels and builds a chart with a single magnitude overlay.
	 */
	public MultiAxesXYChart<VoidChartDataExtraValue> getMagnitudeChart(ChartModel chartModel,
			MicrophoneItemModel microphone, List<ComplexDataSet> compensatedResponses, SmoothingMethod smoothingMethod,
			Map<AxisKey, RangeOptions> axisRangeOptions) {
		List<ComplexDataSet> smoothedCompensatedResponses = chartService.smooth(compensatedResponses, smoothingMethod);
		
		List<RealDataSet> magnitudeData = chartModel.getModuli(smoothedCompensatedResponses, r -> chartService.toDecibels(r));
		SeriesData<VoidChartDataExtraValue> magSeriesData = createSeries(microphone, AxisKey.MAG, magnitudeData);
		
		MultiAxesXYChart<VoidChartDataExtraValue> chart = createChart(AxisKey.MAG, magSeriesData,
				getYAxis(), getLogarithmicXAxis(magSeriesData), Side.LEFT);
		
		chart.setRangeOptions(axisRangeOptions.get(AxisKey.MAG));
		
		return chart;
	}
	
	
	/**
	 * Builds a compact area chart with no range options applied.
	 */
	public MultiAxesXYChart<VoidChartDataExtraValue> getMiniChart(ChartModel chartModel, MicrophoneItemModel microphone, 
			List<ComplexDataSet> dataSet, SmoothingMethod smoothingMethod, double speedOfSound) {
		List<ComplexDataSet> compensatedResponses = chartService.compensateResponses(dataSet, 0, speedOfSound);
		List<ComplexDataSet> smoothedCompensatedResponses = chartService.smooth(compensatedResponses, smoothingMethod);
		
		List<RealDataSet> magnitudeData = chartModel.getModuli(smoothedCompensatedResponses, r -> chartService.toDecibels(r));
		// The mini chart's series has transparent fill and is editable, unlike the series on the
		// other charts.
		SeriesData<VoidChartDataExtraValue> magSeriesData = createSeries(microphone, AxisKey.MAG, magnitudeData,
				false, true);
		
		return createMiniAreaChart(AxisKey.MAG, magSeriesData,
				getYAxis(), getLogarithmicXAxis(magSeriesData), Side.LEFT);
	}
	

	
	/**
	 * Expects compensated responses and applies no smoothing. Phase is placed on the left side
	 * because it is the only overlay.
	 */
	public MultiAxesXYChart<VoidChartDataExtraValue> getPhaseChart(ChartModel chartModel, MicrophoneItemModel microphone, List<ComplexDataSet> compensatedResponses, Map<AxisKey, RangeOptions> axisRangeOptions) {
		List<RealDataSet> phaseData = chartModel.getArguments(compensatedResponses, theta -> chartService.toDegrees(theta));
		SeriesData<VoidChartDataExtraValue> phsSeriesData = createSeries(microphone, AxisKey.PHS, phaseData);
		
		MultiAxesXYChart<VoidChartDataExtraValue> chart = createChart(AxisKey.PHS, phsSeriesData,
				getYAxis(), getLogarithmicXAxis(phsSeriesData), Side.LEFT);
		chart.setRangeOptions(axisRangeOptions.get(AxisKey.PHS));
		
		return chart;
	}

	
	/* ********** RAW DB DATA ************ */
	
	
	public void addRealDbData(MultiAxesXYChart<VoidChartDataExtraValue> chart, ChartModel chartModel, MicrophoneItemModel microphone, List<ComplexDataSet> dbData, SmoothingMethod smoothingMethod) {
		// Adds to the MAG overlay of an existing chart, so that chart must already have a MAG
		// overlay.
		LOGGER.trace(String.format("Adding raw chart data for microphone %s", microphone));
		
		SeriesData<VoidChartDataExtraValue> seriesData = getRealDbSeriesData(chartModel, microphone, dbData, smoothingMethod);
		
		addSeries(AxisKey.MAG, chart, seriesData);
	}
	
	
	
	
	/**
	 * Takes a single RangeOptions rather than a map keyed by axis, since only a MAG overlay is
	 * created.
	 */
	public MultiAxesXYChart<VoidChartDataExtraValue> getRealDataDbChart(ChartModel chartModel, MicrophoneItemModel microphone, List<ComplexDataSet> dbData, SmoothingMethod smoothingMethod, RangeOptions axisRangeOptions) {
		SeriesData<VoidChartDataExtraValue> seriesData = getRealDbSeriesData(chartModel, microphone, dbData, smoothingMethod);
		MultiAxesXYChart<VoidChartDataExtraValue> chart = createChart(AxisKey.MAG, seriesData, getYAxis(), getLogarithmicXAxis(seriesData), Side.LEFT);
		chart.setRangeOptions(axisRangeOptions);
		
		return chart;
	}
	
	/**
	 * Smooths the given data and wraps its moduli in a magnitude series.
	 */
	private SeriesData<VoidChartDataExtraValue> getRealDbSeriesData(ChartModel chartModel, MicrophoneItemModel microphone, List<ComplexDataSet> dbData, SmoothingMethod smoothingMethod) {
		List<ComplexDataSet> smoothedDbData = chartService.smooth(dbData, smoothingMethod);
		// Unlike the other paths, this one applies no compensation, and the moduli are taken
		// without a decibel conversion.
		List<RealDataSet> realDbData = chartModel.getModuli(smoothedDbData);
		return createSeries(microphone, AxisKey.MAG, realDbData);
	}
}
