/*
 * Contract for setup parts told to turn highlighting on or off.
 */
package com.evberen.d3.model.project.soundsystem.base;

public interface SpeakerSetupComponent {
	
	void invokeHighlighted(boolean highlighted);

}
