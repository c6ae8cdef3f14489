package com.evberen.d3.model.project.soundsystem.deployment;

public enum Support {
	
	FLOWN, 
	
	STACK,
	
	GROUND,
	
	POLE,
	
	BRACKET,
	
	YOKE,
	
	LIFTBAR,
	
	/**
	 * Used for a setup with no mounting support.
	 */
	FREE;

	/**
	 * True for deployments standing on the ground (stacked or ground placed).
	 */
	public boolean isGroundSupported() {
		return this == STACK || this == GROUND;
	}
}
