package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GroupItemsModelType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="GroupItemsModelType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="elementalGroups" type="ElementalGroupsType"/>
 *         &lt;element name="inputGroups" type="SpeakerInputGroupsType"/>
 *         &lt;element name="outputGroups" type="SpeakerOutputGroupsType"/>
 *         &lt;element name="speakerLayouts" type="SpeakerLayoutsType"/>
 *         &lt;element name="favouriteGroups" type="FavouriteGroupsType" minOccurs="0"/>
 *         &lt;element name="lineBreakPos" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupItemsModelType", propOrder = {
        "elementalGroups",
        "inputGroups",
        "outputGroups",
        "speakerLayouts",
        "favouriteGroups",
        "lineBreakPos"
})
public class GroupItemsModelType {

    // The first four fields are required by the schema but are still plain references that may be
    // null.
    protected ElementalGroupsType elementalGroups;
    protected SpeakerInputGroupsType inputGroups;
    protected SpeakerOutputGroupsType outputGroups;
    protected SpeakerLayoutsType speakerLayouts;
    // favouriteGroups is optional and stays null when absent.
    protected FavouriteGroupsType favouriteGroups;
    // lineBreakPos uses the Integer wrapper so an omitted element reads as null rather than 0.
    // Callers must handle null before unboxing.
    protected Integer lineBreakPos;

    /**
     * Gets the value of the elementalGroups property.
     * 
     * @return
     *         possible object is
     *         {@link ElementalGroupsType }
     *         
     */
    public ElementalGroupsType getElementalGroups() {
        return elementalGroups;
    }

    /**
     * Sets the value of the elementalGroups property.
     * 
     * @param value
     *            allowed object is
     *            {@link ElementalGroupsType }
     *            
     */
    public void setElementalGroups(ElementalGroupsType value) {
        this.elementalGroups = value;
    }

    /**
     * Gets the value of the inputGroups property.
     * 
     * @return
     *         possible object is
     *         {@link SpeakerInputGroupsType }
     *         
     */
    public SpeakerInputGroupsType getInputGroups() {
        return inputGroups;
    }

    /**
     * Sets the value of the inputGroups property.
     * 
     * @param value
     *            allowed object is
     *            {@link SpeakerInputGroupsType }
     *            
     */
    public void setInputGroups(SpeakerInputGroupsType value) {
        this.inputGroups = value;
    }

    /**
     * Gets the value of the outputGroups property.
     * 
     * @return
     *         possible object is
     *         {@link SpeakerOutputGroupsType }
     *         
     */
    public SpeakerOutputGroupsType getOutputGroups() {
        return outputGroups;
    }

    /**
     * Sets the value of the outputGroups property.
     * 
     * @param value
     *            allowed object is
     *            {@link SpeakerOutputGroupsType }
     *            
     */
    public void setOutputGroups(SpeakerOutputGroupsType value) {
        this.outputGroups = value;
    }

    /**
     * Gets the value of the speakerLayouts property.
     * 
     * @return
     *         possible object is
     *         {@link SpeakerLayoutsType }
     *         
     */
    public SpeakerLayoutsType getSpeakerLayouts() {
        return speakerLayouts;
    }

    /**
     * Sets the value of the speakerLayouts property.
     * 
     * @param value
     *            allowed object is
     *            {@link SpeakerLayoutsType }
     *            
     */
    public void setSpeakerLayouts(SpeakerLayoutsType value) {
        this.speakerLayouts = value;
    }

    /**
     * Gets the value of the favouriteGroups property.
     * 
     * @return
     *         possible object is
     *         {@link FavouriteGroupsType }
     *         
     */
    public FavouriteGroupsType getFavouriteGroups() {
        return favouriteGroups;
    }

    /**
     * Sets the value of the favouriteGroups property.
     * 
     * @param value
     *            allowed object is
     *            {@link FavouriteGroupsType }
     *            
     */
    public void setFavouriteGroups(FavouriteGroupsType value) {
        this.favouriteGroups = value;
    }

    /**
     * Gets the value of the lineBreakPos property.
     * 
     * @return
     *         possible object is
     *         {@link Integer }
     *         
     */
    public Integer getLineBreakPos() {
        // May return null. Auto-unboxing into an int here would throw NullPointerException.
        return lineBreakPos;
    }

    /**
     * Sets the value of the lineBreakPos property.
     * 
     * @param value
     *            allowed object is
     *            {@link Integer }
     *            
     */
    public void setLineBreakPos(Integer value) {
        this.lineBreakPos = value;
    }

}
