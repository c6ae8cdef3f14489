/*
 * Holds one chart curve: its style settings, a copy of its points as RealDataSets, and a JavaFX
 * Series that mirrors those points. The constructor stores the fields and then calls setData,
 * which copies the points and rebuilds the Series' data with extraValue attached to each
 * XYChart.Data. Later setData calls replace the points the same way. The min and max getters read
 * the copied list, and compareTo uses ORDER.
 */
package com.evberen.common.core.config.types.charts.data;

import com.evberen.common.core.config.types.charts.AxisKey;
import com.evberen.common.utils.math.datasets.RealDataSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.paint.Color;

/**
 * One named curve of a chart on one Y axis, with its style and its points. The JavaFX series is
 * built once; every point carries the series' extra value. Series are ordered by name, then axis.
 */
public class SeriesData<T extends ChartDataExtraValue> implements Comparable<SeriesData<T>>
{
    public static final double DEFAULT_STROKEWIDTH = 1.5d;

    /**
     * Null names, and then null axis keys, sort before non-null ones. For example, (null, PHS)
     * comes before ("A", MAG), and ("A", MAG) comes before ("A", PHS) because enum natural order
     * follows declaration order.
     */
    private static final Comparator<SeriesData<?>> ORDER = Comparator
            .comparing((SeriesData<?> s) -> s.getName(), Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(s -> s.getAxisKey(), Comparator.nullsFirst(Comparator.naturalOrder()));

    private final String name;

    private final AxisKey axisKey;

    private final Color color;

    private final boolean opaqueFill;

    private final double strokewidth;

    private final boolean editable;

    private final T extraValue;

    /**
     * Created once per SeriesData; only its data list is replaced afterwards, so a chart that
     * holds this Series sees the new points.
     */
    private final Series<Number, Number> series = new Series<>();

    private List<RealDataSet> data = new ArrayList<>();

    private boolean visible = true;

    public SeriesData(final String name, final AxisKey axisKey, final Color color, final boolean opaqueFill,
            final double strokewidth, final List<RealDataSet> data, final boolean editable, final T extraValue)
    {
        this.name = name;
        this.axisKey = axisKey;
        this.color = color;
        this.opaqueFill = opaqueFill;
        this.strokewidth = strokewidth;
        this.editable = editable;
        // Must be assigned before setData below, because setData copies extraValue into every
        // point it builds.
        this.extraValue = extraValue;
        series.setName(name);
        setData(data);
    }

    public String getName()
    {
        return name;
    }

    public AxisKey getAxisKey()
    {
        return axisKey;
    }

    public Color getColor()
    {
        return color;
    }

    public boolean isOpaqueFill()
    {
        return opaqueFill;
    }

    public double getStrokewidth()
    {
        return strokewidth;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public T getExtraValue()
    {
        return extraValue;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(final boolean visible)
    {
        this.visible = visible;
    }

    public Series<Number, Number> getSeries()
    {
        return series;
    }

    /**
     * Replaces the points of the series (x ascending, as given).
     */
    public void setData(final List<RealDataSet> data)
    {
        // The list is copied so that later changes to the caller's list do not reach this series;
        // null becomes an empty list.
        this.data = data == null ? new ArrayList<>() : new ArrayList<>(data);
        List<XYChart.Data<Number, Number>> points = new ArrayList<>(this.data.size());
        for (RealDataSet point : this.data)
            points.add(new XYChart.Data<>(point.getX(), point.getY(), extraValue));
        // setAll swaps the whole point list in one change instead of a clear followed by adds.
        series.getData().setAll(points);
    }

    public Number getMinX()
    {
        // An empty series reports 0 for each of the four bounds instead of an empty result.
        return data.stream().mapToDouble(p -> p.getX()).min().orElse(0d);
    }

    public Number getMaxX()
    {
        return data.stream().mapToDouble(p -> p.getX()).max().orElse(0d);
    }

    public Number getMinY()
    {
        return data.stream().mapToDouble(p -> p.getY()).min().orElse(0d);
    }

    public Number getMaxY()
    {
        return data.stream().mapToDouble(p -> p.getY()).max().orElse(0d);
    }

    @Override
    public int compareTo(final SeriesData<T> other)
    {
        return ORDER.compare(this, other);
    }

    @Override
    public String toString()
    {
        return "SeriesData [name=" + name + ", axisKey=" + axisKey + ", points=" + data.size() + ", visible="
                + visible + "]";
    }
}
