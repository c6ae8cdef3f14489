/*
 * Groups a sound system's setups with its optional input settings, group items model and symmetry
 * planes for XML binding. Only setups is declared mandatory, so a document read back may leave any
 * of the other three null, and code reading them must check for that. Field access and propOrder
 * fix the element order as listed.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SoundSystemType", propOrder = { "setups", "inputSettings", "groupItemsModel", "symmetryPlanes" })
public class SoundSystemType {

	@XmlElement(required = true)
	protected SetupsType setups;
	protected InputSettingsType inputSettings;
	protected GroupItemsModelType groupItemsModel;
	protected SymmetryConfigurationType symmetryPlanes;

	public SetupsType getSetups() {
		return setups;
	}

	public void setSetups(SetupsType value) {
		this.setups = value;
	}

	public InputSettingsType getInputSettings() {
		return inputSettings;
	}

	public void setInputSettings(InputSettingsType value) {
		this.inputSettings = value;
	}

	public GroupItemsModelType getGroupItemsModel() {
		return groupItemsModel;
	}

	public void setGroupItemsModel(GroupItemsModelType value) {
		this.groupItemsModel = value;
	}

	public SymmetryConfigurationType getSymmetryPlanes() {
		return symmetryPlanes;
	}

	public void setSymmetryPlanes(SymmetryConfigurationType value) {
		this.symmetryPlanes = value;
	}

}
