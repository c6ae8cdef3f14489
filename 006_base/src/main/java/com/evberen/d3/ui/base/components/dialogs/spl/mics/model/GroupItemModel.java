/*
 * Item model for a group; it adds one bindable flag, plotAverage, to the shared on, style, name
 * and total SPL state.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class GroupItemModel extends AbstractItemModel {

	private final BooleanProperty plotAverage = new SimpleBooleanProperty();

	public BooleanProperty plotAverageProperty() {
		return plotAverage;
	}

	public Boolean getPlotAverage() {
		return plotAverage.get();
	}

	public void setPlotAverage(Boolean plotAverage) {
		this.plotAverage.set(plotAverage);
	}

}
