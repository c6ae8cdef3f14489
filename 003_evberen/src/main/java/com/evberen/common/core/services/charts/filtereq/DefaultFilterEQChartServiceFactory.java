package com.evberen.common.core.services.charts.filtereq;

import com.evberen.common.core.components.charts.model.filtereq.FilterEQChartModel;

import javax.inject.Inject;

import com.google.inject.Injector;

/**
 * Creates the chart model and chart service of one filter EQ, wired together.
 */
public class DefaultFilterEQChartServiceFactory
{
    @Inject
    private Injector injector;

    private FilterEQChartModel chartModel;

    private DefaultFilterEQChartService chartService;

    /**
     * Creates a new, empty chart model and a chart service that computes into it.
     */
    public void init()
    {
        // Each init makes a fresh model and service. Earlier ones are dropped, not reused.
        chartModel = new FilterEQChartModel();
        // Taken from the injector so that its injected services are filled in. The model is then
        // set by hand.
        chartService = injector.getInstance(DefaultFilterEQChartService.class);
        chartService.setChartModel(chartModel);
    }

    /**
     * Null until init has been called.
     */
    public FilterEQChartService getChartService()
    {
        return chartService;
    }

    public FilterEQChartModel getChartModel()
    {
        return chartModel;
    }
}
