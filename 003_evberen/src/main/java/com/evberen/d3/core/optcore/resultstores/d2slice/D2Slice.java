/*
 * Stores one named 2-D slice as three parallel lists, with a point, an offset and a type per
 * entry, along with an attached D2Array and a mat-file path and index. Within the class, addPoint
 * is the only method that adds entries, and it appends to all three lists together, so entry i of
 * each list describes the same point.
 */
package com.evberen.d3.core.optcore.resultstores.d2slice;

import com.evberen.common.utils.math.Point2D;

import java.util.ArrayList;
import java.util.List;

public class D2Slice {
    public enum Type {
        AVOID,
        SPECIAL_AVOID,
        AUDIENCE,
        STAGE;
    }

    private String name;
    private List<Point2D> points = new ArrayList<>();
    private List<Type> types;
    private List<Double> offsets = new ArrayList<>();

    private D2Array d2Array;

    private String matFilePath;
    private int matFileIndex;

    public D2Slice() {
        this.types = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Appending to all three lists in one call keeps them the same length and aligned by index.
     */
    public void addPoint(double x, double y, double offset, Type type) {
        Point2D point = new Point2D(x, y);
        points.add(point);
        this.offsets.add(offset);
        this.types.add(type);
    }

    /**
     * Returns the live list, not a copy, so adding or removing through it breaks the alignment
     * with offsets and types.
     */
    public List<Point2D> getPoints() {
        return points;
    }

    public List<Double> getOffsets() {
        return offsets;
    }

    public List<Type> getTypes() {
        return types;
    }

    public D2Array getD2Array() {
        return d2Array;
    }

    public void setD2Array(D2Array d2Array) {
        this.d2Array = d2Array;
    }

    public void setMatFilePath(String matFilePath) {
        this.matFilePath = matFilePath;
    }

    public String getMatFilePath() {
        return matFilePath;
    }

    public void setMatFileIndex(int matFileIndex) {
        this.matFileIndex = matFileIndex;
    }

    public int getMatFileIndex() {
        return matFileIndex;
    }
}
