package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for CameraPresetsType complex type.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "CameraPresetsType", propOrder = { "cameraPreset" } )
public class CameraPresetsType
{

    protected List<CameraPresetType> cameraPreset;

    /**
     * Gets the value of the cameraPreset property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list
     * will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the cameraPreset property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getCameraPreset().add( newItem );
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link CameraPresetType }
     * 
     * 
     */
    public List<CameraPresetType> getCameraPreset()
    {
        // Created lazily, so the getter never returns null.
        if ( cameraPreset == null )
        {
            cameraPreset = new ArrayList<CameraPresetType>();
        }
        return this.cameraPreset;
    }

}
