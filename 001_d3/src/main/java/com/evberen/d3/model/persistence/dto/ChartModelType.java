package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ChartModelType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ChartModelType", propOrder = { "ready", "chartDataModel" } )
public class ChartModelType
{

    // Defaults to false when the element is missing.
    protected boolean ready;
    protected ChartDataModelType chartDataModel;

    /**
     * Gets the value of the ready property.
     * 
     */
    public boolean isReady() { return ready; }

    /**
     * Sets the value of the ready property.
     * 
     */
    public void setReady( boolean value ) { this.ready = value; }

    /**
     * Gets the value of the chartDataModel property.
     * 
     * @return possible object is {@link ChartDataModelType }
     * 
     */
    public ChartDataModelType getChartDataModel() { return chartDataModel; }

    /**
     * Sets the value of the chartDataModel property.
     * 
     * @param value allowed object is {@link ChartDataModelType }
     * 
     */
    public void setChartDataModel( ChartDataModelType value ) { this.chartDataModel = value; }

}
