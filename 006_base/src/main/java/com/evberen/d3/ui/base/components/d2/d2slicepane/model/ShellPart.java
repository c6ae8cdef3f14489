/*
 * Holds one point of a slice outline as JavaFX properties: its 2D position, a Marker category, a
 * numeric offset and a selection flag. Each value has a getter, a setter and its property, so
 * views can bind to it or listen on it. SliceEdge, for example, binds its own selected state to
 * this flag and restyles itself when the marker changes.
 */
package com.evberen.d3.ui.base.components.d2.d2slicepane.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;

public class ShellPart
{
	private ObjectProperty<Point2D> point;

	private ObjectProperty<Marker> marker;

	private DoubleProperty offset;

	private BooleanProperty selected;

	public ShellPart(Point2D point, Marker marker, double offset)
	{
		this.point = new SimpleObjectProperty<>(point);
		this.marker = new SimpleObjectProperty<>(marker);
		this.offset = new SimpleDoubleProperty(offset);
		// Selection starts false and is the only value not taken from the constructor arguments.
		selected = new SimpleBooleanProperty();
	}

	public Point2D getPoint()
	{
		return point.get();
	}

	public ObjectProperty<Point2D> pointProperty()
	{
		return point;
	}

	public void setPoint(Point2D point)
	{
		this.point.set(point);
	}

	public Marker getMarker()
	{
		return marker.get();
	}

	public ObjectProperty<Marker> markerProperty()
	{
		return marker;
	}

	public void setMarker(Marker marker)
	{
		this.marker.set(marker);
	}

	public double getOffset()
	{
		return offset.get();
	}

	public DoubleProperty offsetProperty()
	{
		return offset;
	}

	public void setOffset(double offset)
	{
		this.offset.set(offset);
	}

	public boolean isSelected()
	{
		return selected.get();
	}

	public BooleanProperty selectedProperty()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected.set(selected);
	}
}
