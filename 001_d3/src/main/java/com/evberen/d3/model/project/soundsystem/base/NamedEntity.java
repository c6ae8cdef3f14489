/*
 * Contract for entities whose name can be read and changed.
 */
package com.evberen.d3.model.project.soundsystem.base;

public interface NamedEntity {

	String getName();
	void setName(String name);

}
