/*
 * Keeps a filter EQ chart in step with edits to filter parameters. followFilterSettings attaches a
 * listener to a group's parameter map. Each added or replaced parameter goes into
 * queuedFilterUpdates under a key built from the series name, the extra value's name and the
 * parameter key. A daemon worker thread wakes every 100 ms, drains that queue and hands each
 * change to the JavaFX application thread. There the value is copied into the extra value, the
 * single and total transfer functions are recomputed, and series names are appended to
 * pendingChartData for the chart to pick up. initialize must run before any follow, recalculate or
 * dispose call, since those use the service, model and processor it creates.
 */
package com.evberen.common.ui.components.filtereq.model;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParam;
import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamsExtraValue;
import com.evberen.common.core.components.charts.decorators.filtereq.FilterEQControlNode;
import com.evberen.common.core.components.charts.model.filtereq.FilterEQChartModel;
import com.evberen.common.core.config.types.charts.data.SeriesData;
import com.evberen.common.core.services.charts.filtereq.DefaultFilterEQChartService;
import com.evberen.common.core.services.charts.filtereq.DefaultFilterEQChartServiceFactory;
import com.evberen.common.core.services.charts.filtereq.FilterEQChartService;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.ui.components.charts.MultiAxesXYChart;
import com.evberen.common.utils.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterEQModel {
	private static final Logger LOGGER = LoggerFactory.getLogger(FilterEQModel.class);
	
	
	/**
	 * NO_LEGEND is the addLegend value for the total curve and for the two-argument
	 * followFilterSettings; NO_MATLAB is passed to both transfer function computations.
	 */
	public static final boolean NO_LEGEND = false;
	public static final boolean NO_MATLAB = false;
	
	/**
	 * Must be injected before initialize, which calls init on the factory before taking the chart
	 * service and chart model from it.
	 */
	@Inject
	private DefaultFilterEQChartServiceFactory chartServiceFactory;
	
	/**
	 * One listener per series name, kept so it can later be detached by unfollowFilterSettings, by
	 * a repeated followFilterSettings or by dispose; the worker thread never reads it.
	 */
	private Map<String, MapChangeListener<? super String, ? super FilterEQParam>> filterParamsListeners = new HashMap<>();
	/**
	 * Written by the params listeners and drained by the worker thread, so it is a concurrent map;
	 * the worker removes each entry as it takes it.
	 */
	private Map<String, FilterChangeDetails> queuedFilterUpdates = new ConcurrentHashMap<>();
	private FilterEQChartModel chartModel;
	private DefaultFilterEQChartService chartService;
	private FilterChangeProcessor filterChangeProcessor;
	
	
	private FilterSet activeFilterSet;
	/**
	 * These three settings may be set before initialize; they are held here and handed over when
	 * initialize creates the service and model, and the setters forward them directly once those
	 * exist.
	 */
	private Boolean bandwidthInQ;
	private FreqVector freqVector;
	private boolean showHiddenFilters;
	
	/**
	 * Each pair is a series name and whether its legend should be shown; entries come from the
	 * JavaFX thread for queued changes and from the caller's thread for direct recalculateTotal
	 * calls, hence the synchronized wrapper.
	 */
	private ObservableList<Pair<String,Boolean>> pendingChartData = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
	
	
	@Inject
	public FilterEQModel() {
	}
	
	/**
	 * The factory is initialised first, and the stored settings are applied before the processor
	 * starts, so the first queued change is computed with them.
	 */
	public void initialize() {
		chartServiceFactory.init();
		
		chartService = (DefaultFilterEQChartService) chartServiceFactory.getChartService();
		chartService.setBandwidthInQ(bandwidthInQ);
		if (freqVector != null) {
			chartService.setFreqVector(freqVector);
		}
		
		chartModel = chartServiceFactory.getChartModel();
		chartModel.setShowHiddenFilters(showHiddenFilters);
		
		filterChangeProcessor = new FilterChangeProcessor();
		filterChangeProcessor.start();
		
		chartModel.clearData();
	}
	
	/**
	 * stop only clears the running flag: the worker leaves its loop after its current sleep and
	 * drain pass, and is neither interrupted nor joined here.
	 */
	public void dispose() {
		filterChangeProcessor.stop();
		
		for (String seriesName : filterParamsListeners.keySet()) {
			MapChangeListener<? super String, ? super FilterEQParam> listener = filterParamsListeners.get(seriesName);
			// For each followed series the listener is detached from the params map of the group's
			// current extra data.
			FilterEQParamsExtraValue extraValue = chartModel.getGroupExtraData(seriesName);
			
			extraValue.getParams().removeListener(listener);
			
		}
	}
	
	public void setFilterSet(final FilterSet filterSet) {
		this.activeFilterSet = filterSet;
	}
	
	public FilterSet getFilterSet() {
		return activeFilterSet;
	}
	
	public void setBandwidthInQ(final boolean bandwidthInQ) {
		this.bandwidthInQ = bandwidthInQ;
		
		if (chartService != null) {
			chartService.setBandwidthInQ(bandwidthInQ);
		}
	}
	
	public void setShowHiddenFilters(final boolean showHiddenFilters) {
		this.showHiddenFilters = showHiddenFilters;
		
		if (chartModel != null) {
			chartModel.setShowHiddenFilters(showHiddenFilters);
		}
	}
	
	public void setFreqVector(final FreqVector freqVector) {
		this.freqVector = freqVector;
		
		if (chartService != null) {
			chartService.setFreqVector(freqVector);
		}
	}
	
	public FilterEQChartModel getChartModel() {
		return chartModel;
	}
	
	public FilterEQChartService getChartService() {
		return chartService;
	}
	
	public ObservableList<Pair<String, Boolean>> getPendingChartData() {
		return pendingChartData;
	}
	
	private void addChartData(final String seriesName, final boolean addLegend) {
		pendingChartData.add(new Pair<>(seriesName, addLegend));
	}
	
	public void recalculateTotal() {
		// The service computes the total over the active filter set and returns the name of the
		// series it produced; that name is queued without a legend.
		String filterName = chartService.computeTotalTransferFunction(activeFilterSet, NO_MATLAB);
		addChartData(filterName, NO_LEGEND);
	}
	
	/**
	 * The service first updates the filter from the series and extra value, so the transfer
	 * function is computed from the updated filter; the series name is queued only afterwards.
	 */
	private void recalculateSeries(final SeriesData<FilterEQParamsExtraValue> seriesData, final FilterEQParamsExtraValue extraValue, final boolean addLegend) {
		chartService.updateFilter(seriesData, extraValue);
		Filter filter = extraValue.getFilter();
		LOGGER.trace("Retrieved filter {} to compute transfer function", filter);
		chartService.computeSingleTransferFunction(filter, seriesData.getName(), extraValue, NO_MATLAB);
		
		addChartData(seriesData.getName(), addLegend);
	}
	
	/**
	 * A group that has no extra data is left as it is. A group that was never followed has no
	 * listener to remove.
	 */
	public void unfollowFilterSettings(final SeriesData<FilterEQParamsExtraValue> seriesData) {
		FilterEQParamsExtraValue extraValue = chartModel.getGroupExtraData(seriesData.getName());
		if (extraValue != null) {
			LOGGER.trace("Retrieved extra data for group {}: {}", seriesData.getName(), extraValue);
			MapChangeListener<? super String, ? super FilterEQParam> filterParamsListener = filterParamsListeners.get(seriesData.getName());
			if (filterParamsListener != null) {
				extraValue.getParams().removeListener(filterParamsListener);
			}
			filterParamsListeners.remove(seriesData.getName());
			LOGGER.trace("Removed listener {} to changes to filter params on group {}", filterParamsListener, seriesData.getName());
		}
	}
	
	/**
	 * Returns the group's extra data, or null when the model has none, in which case no listener
	 * is registered; following the same series again replaces its listener instead of adding a
	 * second.
	 */
	public FilterEQParamsExtraValue followFilterSettings(final MultiAxesXYChart<FilterEQParamsExtraValue> chart, final SeriesData<FilterEQParamsExtraValue> seriesData, final boolean addLegend) {
		FilterEQParamsExtraValue extraValue = chartModel.getGroupExtraData(seriesData.getName());
		if (extraValue != null) {
			LOGGER.trace("Retrieved extra data for group {}: {}", seriesData.getName(), extraValue);
			// Without detaching the earlier listener, one change would be queued twice, once with
			// stale chart and legend arguments.
			MapChangeListener<? super String, ? super FilterEQParam> previousListener = filterParamsListeners.remove(seriesData.getName());
			if (previousListener != null) {
				extraValue.getParams().removeListener(previousListener);
				LOGGER.trace("Removed superseded listener {} for group {}", previousListener, seriesData.getName());
			}
			
			// Runs on whichever thread changes the params map; it only queues the change, and all
			// computation happens later via the worker.
			MapChangeListener<? super String, ? super FilterEQParam> filterParamsListener = new MapChangeListener<String,FilterEQParam>() {
				
				@Override
				public void onChanged(Change<? extends String, ? extends FilterEQParam> change) {
					
					if (change.wasRemoved()) {
						
					}
					
					if (change.wasAdded()) {
						// For example series "EQ1", extra value name "Low" and parameter key
						// "Gain" give the queue key "EQ1_Low_Gain".
						FilterChangeDetails filterChangeDetails = new FilterChangeDetails(seriesData.getName()+"_"+extraValue.getName()+"_"+change.getKey(), chart, seriesData, addLegend, extraValue, change);
						// keyed per filter parameter, so a newer change replaces a still queued one
						queuedFilterUpdates.put(seriesData.getName()+"_"+extraValue.getName()+"_"+change.getKey(), filterChangeDetails);
						
						LOGGER.trace("Detected change to FilterEQParam - {}", change);
					}
				}
			};
			
			filterParamsListeners.put(seriesData.getName(), filterParamsListener);
			extraValue.getParams().addListener(filterParamsListener);
			LOGGER.trace("Added listener {} for group {} to changes to filter params for filter {}", filterParamsListener, seriesData.getName(), extraValue);
		}

		return extraValue;
	}
	
	/**
	 * Same as the three-argument form with addLegend false.
	 */
	public void followFilterSettings(final MultiAxesXYChart<FilterEQParamsExtraValue> chart, final SeriesData<FilterEQParamsExtraValue> seriesData) {
		followFilterSettings(chart, seriesData, NO_LEGEND);
	}
	
	/**
	 * Snapshot of one queued change with the chart, series and extra value it applies to; name
	 * holds the queue key and is read only by toString.
	 */
	private class FilterChangeDetails {
		private String name;
		private MultiAxesXYChart<FilterEQParamsExtraValue> chart;
		private SeriesData<FilterEQParamsExtraValue> seriesData;
		private boolean addLegend;
		private FilterEQParamsExtraValue extraValue;
		private MapChangeListener.Change<? extends String, ? extends FilterEQParam> change;
		
		public FilterChangeDetails(final String name,
				final MultiAxesXYChart<FilterEQParamsExtraValue> chart,
				final SeriesData<FilterEQParamsExtraValue> seriesData,
				final boolean addLegend,
				final FilterEQParamsExtraValue extraValue,
				final MapChangeListener.Change<? extends String, ? extends FilterEQParam> change) {
			this.name = name;
			this.chart = chart;
			this.seriesData = seriesData;
			this.addLegend = addLegend;
			this.extraValue = extraValue;
			this.change = change;
		}

		public MultiAxesXYChart<FilterEQParamsExtraValue> getChart() {
			return chart;
		}

		public SeriesData<FilterEQParamsExtraValue> getSeriesData() {
			return seriesData;
		}

		public boolean isAddLegend() {
			return addLegend;
		}

		public FilterEQParamsExtraValue getExtraValue() {
			return extraValue;
		}

		public MapChangeListener.Change<? extends String, ? extends FilterEQParam> getChange() {
			return change;
		}

		@Override
		public String toString() {
			return "FilterChangeDetails [name=" + name + ", chart=" + chart + ", seriesData=" + seriesData
					+ ", addLegend=" + addLegend + ", extraValue=" + extraValue + ", change=" + change + "]";
		}
		
	}
	
	private class FilterChangeProcessor implements Runnable {
		/**
		 * Besides the batching interval, this bounds how long stop takes to act, since the flag is
		 * checked only after each sleep and drain.
		 */
		private static final long THREAD_SLEEP_DURATION_MS = 100;
		
		private Thread worker;
		/**
		 * Set by run on the worker thread and cleared by stop from another thread; atomic so the
		 * loop sees the change.
		 */
		private final AtomicBoolean running = new AtomicBoolean(false);
		
		/**
		 * A hidden series is skipped entirely, total included; otherwise the series is recomputed
		 * before the total so the total includes its new value.
		 */
		private void updateFilter(final MultiAxesXYChart<FilterEQParamsExtraValue> chart, final SeriesData<FilterEQParamsExtraValue> seriesData, 
				final FilterEQParamsExtraValue extraValue, final boolean addLegend) {
			LOGGER.trace("Updating filter {} on chart {}", seriesData.getName(), chart);
			if (seriesData == null || !seriesData.isVisible()) {
			} else {
				recalculateSeries(seriesData, extraValue, addLegend);
				recalculateTotal();
			}
		}

		/**
		 * The current value is cast by parameter name: Boolean for Bypass, LineaFilterShape for
		 * Shape, Double for the rest, so a value of another type throws ClassCastException.
		 * Unknown names are only logged, and the caller still recalculates.
		 */
		private void updateExtraValueFromParams(final FilterEQParam filterEQParam, 
				final FilterEQParamsExtraValue extraValue,
				final String groupName) {
			switch(filterEQParam.getName()) {
			case "Bypass":
				extraValue.setBypass((Boolean)filterEQParam.getCurrentValue());
				break;
			case "Frequency":
				extraValue.setFrequency((Double)filterEQParam.getCurrentValue());
				break;
			case "Slope":
				extraValue.setSlope((Double)filterEQParam.getCurrentValue());
				break;
			case "Q":
				extraValue.setQ((Double)filterEQParam.getCurrentValue());
				break;
			case "Bandwidth":
				extraValue.setBandwidth((Double)filterEQParam.getCurrentValue());
				break;
			case "Gain":
				extraValue.setGain((Double)filterEQParam.getCurrentValue());
				break;
			case "Shape":
				extraValue.setShape((LineaFilterShape)filterEQParam.getCurrentValue());
				break;
			default:
				LOGGER.warn("Unknown parameter {} added to filter {}!", filterEQParam.getName(), groupName);
				break;
			}
		}
		
		/**
		 * Runs on the JavaFX thread via runLater. The value is copied into the extra value before
		 * recalculating so the computation sees it, and the tooltip is refreshed last so it shows
		 * the new value.
		 */
		private void processAddition(final FilterChangeDetails details) {
			FilterEQParamsExtraValue extraValue = details.getExtraValue();
			MapChangeListener.Change<? extends String, ? extends FilterEQParam> change = details.getChange();
			MultiAxesXYChart<FilterEQParamsExtraValue> chart = details.getChart();
			SeriesData<FilterEQParamsExtraValue> seriesData = details.getSeriesData();
			boolean addLegend = details.isAddLegend();
			
			FilterEQParam newParameterValue = change.getValueAdded();
			LOGGER.trace("{} notified of filter parameter {} for {} : added", toString(), newParameterValue, seriesData.getName());
			updateExtraValueFromParams(newParameterValue, extraValue, seriesData.getName());
			updateFilter(chart, seriesData, extraValue, addLegend);
			// Only a control node decoration has a tooltip to refresh.
			if (extraValue.getDecoration() != null && extraValue.getDecoration() instanceof FilterEQControlNode) {
				((FilterEQControlNode)(extraValue.getDecoration())).updateTooltip();
			}
		}
		
		@Override
		public void run() {
			running.set(true);
			
			while(running.get()) {
				try {
					// Changes are gathered for 100 ms before they are processed. A burst of edits
					// to the same filter parameter, as from dragging a control node, then leads
					// to one recalculation with its latest value instead of one per edit.
					Thread.sleep(THREAD_SLEEP_DURATION_MS);
				} catch (InterruptedException e) {
					// An interrupt is logged and the loop carries on; only the running flag ends
					// it.
					LOGGER.warn("Filter EQ processing thread interrupted", e);
				}
				// The key set view is weakly consistent: a change queued during this pass may or
				// may not be seen now, and one that is missed waits for the next pass.
				for (String key : queuedFilterUpdates.keySet()) {
					// Taking the entry out before processing means a change arriving after this
					// point is queued afresh rather than lost.
					FilterChangeDetails details = queuedFilterUpdates.remove(key);
					if (details != null) {
						MapChangeListener.Change<? extends String, ? extends FilterEQParam> change = details.getChange();
						
						if (change.wasRemoved()) {
						}
						if (change.wasAdded()) {
							try {
								// Model and chart updates therefore happen on the JavaFX thread;
								// the catch only sees failures in scheduling, such as the toolkit
								// not running, since processAddition itself runs later.
								Platform.runLater(() -> processAddition(details));
							} catch (Exception e) {
								LOGGER.error("Filter EQ processing thread caught an exception", e);
							}
						}
					}
					
				}
			}
		}
		
		public void start() {
			worker = new Thread(this);
			// As a daemon the worker does not keep the JVM alive if dispose is never called.
			worker.setDaemon(true);
			worker.start();
		}
		
		public void stop() {
			running.set(false);
		}
	}
}
