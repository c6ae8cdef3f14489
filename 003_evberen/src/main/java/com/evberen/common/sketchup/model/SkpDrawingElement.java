/*
 * Adds layer access to entities that are also drawing elements. Subclasses supply the
 * drawing-element form of their reference, and each method here fetches that form again.
 */
package com.evberen.common.sketchup.model;

import org.bytedeco.javacpp.sketchup;

import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

public abstract class SkpDrawingElement extends SkpEntity {
    protected abstract SUDrawingElementRef getSuDrawingElementRef();

    public SkpLayer getLayer() {
        SULayerRef suLayerRef = new SULayerRef();
        if (isOK(sketchup.SUDrawingElementGetLayer(getSuDrawingElementRef(), suLayerRef))) {
            return new SkpLayer(suLayerRef);
        } else {
            return null;
        }
    }

    public void setLayer(SkpLayer layer) {
        // layer must not be null, because its reference is read before the call. The setter's
        // status is not returned.
        isOK(sketchup.SUDrawingElementSetLayer(getSuDrawingElementRef(), layer.getSuLayerRef()));
    }
}
