/*
 * Holds the colour and stroke width used to draw an item, as bindable JavaFX properties.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics.model;

import com.evberen.common.core.config.types.charts.data.SeriesData;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

public class ItemStyleAttributes {

	/**
	 * Package-private like strokewidth, so classes in this package can reach the property
	 * directly; it is null until a colour is set.
	 */
	ObjectProperty<Color> colour = new SimpleObjectProperty<>();
	/**
	 * Defaults to double the SeriesData default stroke width.
	 */
	DoubleProperty strokewidth = new SimpleDoubleProperty(
			SeriesData.DEFAULT_STROKEWIDTH * 2d);

	public ObjectProperty<Color> colourProperty() {
		return colour;
	}

	public Color getColour() {
		return colour.get();
	}

	public void setColour(Color colour) {
		this.colour.set(colour);
	}

	public DoubleProperty strokewidthProperty() {
		return strokewidth;
	}

	public Double getStrokewidth() {
		return strokewidth.get();
	}

	/**
	 * The argument is unboxed, so null throws NullPointerException.
	 */
	public void setStrokewidth(Double strokewidth) {
		this.strokewidth.set(strokewidth);
	}

	@Override
	public String toString() {
		return "ItemStyleAttributes [colour=" + colour + ", strokewidth="
				+ strokewidth + "]";
	}

}
