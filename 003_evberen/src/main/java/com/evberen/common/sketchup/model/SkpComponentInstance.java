/*
 * Wraps a placed instance of a component definition and gives access to its definition, transform
 * and name. Each getter queries the native instance again and builds a new wrapper, so repeated
 * calls return distinct objects for the same native data.
 */
package com.evberen.common.sketchup.model;

import org.bytedeco.javacpp.sketchup;

import static com.evberen.common.sketchup.util.SketchupUtils.getString;
import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

public class SkpComponentInstance extends SkpDrawingElement {
    private final SUComponentInstanceRef suComponentInstanceRef;

    SkpComponentInstance(SUComponentInstanceRef suComponentInstanceRef) {
        this.suComponentInstanceRef = new SUComponentInstanceRef(suComponentInstanceRef);
    }

    SUComponentInstanceRef getSuComponentInstanceRef() {
        return suComponentInstanceRef;
    }

    @Override
    protected SUEntityRef getSuEntityRef() {
        return sketchup.SUComponentInstanceToEntity(suComponentInstanceRef);
    }

    @Override
    protected SUDrawingElementRef getSuDrawingElementRef() {
        return sketchup.SUComponentInstanceToDrawingElement(suComponentInstanceRef);
    }

    /**
     * Returns null rather than an Optional when the definition lookup fails, so callers must check
     * for null before using the result.
     */
    public SkpComponentDefinition getDefinition() {
        SUComponentDefinitionRef suComponentDefinitionRef = new SUComponentDefinitionRef();
        if (isOK(sketchup.SUComponentInstanceGetDefinition(suComponentInstanceRef, suComponentDefinitionRef))) {
            return new SkpComponentDefinition(suComponentDefinitionRef);
        } else {
            return null;
        }
    }

    /**
     * As with getDefinition, null means the lookup failed; on success the transform is wrapped in
     * a new SkpTransformation.
     */
    public SkpTransformation getTransformation() {
        SUTransformation suTransformation = new SUTransformation();
        if (isOK(sketchup.SUComponentInstanceGetTransform(suComponentInstanceRef, suTransformation))) {
            return new SkpTransformation(suTransformation);
        } else {
            return null;
        }
    }

    public String getName() {
        return getString(v -> sketchup.SUComponentInstanceGetName(suComponentInstanceRef, v));
    }

}
