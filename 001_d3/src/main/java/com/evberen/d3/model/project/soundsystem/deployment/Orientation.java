/*
 * Deployment orientation, with NONE when neither vertical nor horizontal applies.
 */
package com.evberen.d3.model.project.soundsystem.deployment;

public enum Orientation {
	
	NONE, 
	
	VERTICAL, 
	
	HORIZONTAL;
}
