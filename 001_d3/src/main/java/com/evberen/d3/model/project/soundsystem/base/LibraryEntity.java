package com.evberen.d3.model.project.soundsystem.base;

/**
 * Base interface for all entities contained in library
 *
 */
public interface LibraryEntity {

	/**
	 * Identifier to object in library
	 * 
	 */
	String getLibraryId();

}
