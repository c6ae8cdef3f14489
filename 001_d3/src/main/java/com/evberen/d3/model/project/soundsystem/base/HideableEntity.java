package com.evberen.d3.model.project.soundsystem.base;

/**
 * 
 * A HideableEntity provides interface to hide or show itself on a visual
 * representation.
 *
 */
public interface HideableEntity {

	/**
	 * The visual representation reads this to decide whether to draw the entity.
	 */
	boolean isVisible();
	
	void setVisible(boolean visible);
	
}
