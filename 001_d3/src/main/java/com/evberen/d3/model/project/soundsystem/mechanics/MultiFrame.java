/*
 * Groups SingleFrame parts into one mechanical part, adding nothing to the inherited composite
 * behaviour.
 */
package com.evberen.d3.model.project.soundsystem.mechanics;

import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractCompositePart;

public class MultiFrame extends AbstractCompositePart<SingleFrame> {

    public MultiFrame(long id, String libraryId) {
        super(id, libraryId);
    }

}
