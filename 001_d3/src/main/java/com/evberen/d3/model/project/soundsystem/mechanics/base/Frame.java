/*
 * Exposes a frame's library id, editable name and external flag.
 */
package com.evberen.d3.model.project.soundsystem.mechanics.base;

public interface Frame {
    String getLibraryId();

    String getName();

    void setName(String name);

    boolean isExternal();
}
