/*
 * Stores one acoustic result as a grid string, a matrix carried as a string with its row and
 * column counts beside it, and the lowest and highest SPL values.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4AcousticResultType", propOrder = {
    "frequencyGrid",
    "splRows",
    "splCols",
    "splMatrixData",
    "minSpl",
    "maxSpl"
})
public class D4AcousticResultType {

    protected String frequencyGrid;
    // The counts are separate fields; nothing in this class ties them to the content of
    // splMatrixData, so the writer must keep them in step.
    protected int splRows;
    protected int splCols;
    protected String splMatrixData;
    // These and the counts are primitives: a missing element reads back as 0 or 0.0, not null, so
    // it cannot be told apart from a real zero.
    protected double minSpl;
    protected double maxSpl;
    public String getFrequencyGrid() {
        return frequencyGrid;
    }

    public void setFrequencyGrid(String value) {
        this.frequencyGrid = value;
    }

    public int getSplRows() {
        return splRows;
    }

    public void setSplRows(int value) {
        this.splRows = value;
    }

    public int getSplCols() {
        return splCols;
    }

    public void setSplCols(int value) {
        this.splCols = value;
    }

    public String getSplMatrixData() {
        return splMatrixData;
    }

    public void setSplMatrixData(String value) {
        this.splMatrixData = value;
    }

    public double getMinSpl() {
        return minSpl;
    }

    public void setMinSpl(double value) {
        this.minSpl = value;
    }

    public double getMaxSpl() {
        return maxSpl;
    }

    public void setMaxSpl(double value) {
        this.maxSpl = value;
    }

}
