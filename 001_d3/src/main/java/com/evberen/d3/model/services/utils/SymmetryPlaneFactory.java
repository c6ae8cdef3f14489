/*
 * Builds a new symmetry plane with the next unique id and a default name from the inherited
 * "symmetryplanes" sequence, then sets it visible.
 */
package com.evberen.d3.model.services.utils;

import com.evberen.common.model.factory.AbstractModelFactory;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;

public final class SymmetryPlaneFactory extends AbstractModelFactory{

    public SymmetryPlane createSymmetryPlane() {
        SymmetryPlane result = new SymmetryPlane(getNextUniqueId());
        String name = nextDefaultName("symmetryplanes");
        result.setName(name);
        // A new plane starts at X and Y zero with direction zero.
        result.setStartPointX(0.0);
        result.setStartPointY(0.0);
        result.setDirection(0.0);
        result.setVisible(true);
        return result;
    }
}
