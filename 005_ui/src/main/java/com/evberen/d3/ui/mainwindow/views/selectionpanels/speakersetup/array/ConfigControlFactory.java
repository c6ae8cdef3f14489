/*
 * Chooses the row control class for a cabinet: cabinets whose library id belongs to the MLA2
 * family get MLA2CabinetConfigControl, and all others get the base control. Instances come from
 * the Guice injector, so their @Inject fields are filled, but the caller must still call init.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.array;

import com.google.inject.Injector;
import com.evberen.common.speaker.library.SystemId;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;

import javax.inject.Inject;

public class ConfigControlFactory
{
	@Inject
	private Injector injector;
	
	public CabinetConfigControl createCabinetConfigControl(Cabinet cabinet) 
	{
		if (SystemId.SystemFamilyId.MLA2.getLibraryIds().contains(cabinet.getLibraryId()))
		{
			return injector.getInstance(MLA2CabinetConfigControl.class);
		}
		else
		{
			return injector.getInstance(CabinetConfigControl.class);
		}
	}

	public InputConfigControl createInputConfigControl() 
	{
		return injector.getInstance(InputConfigControl.class);
	}
	
}
