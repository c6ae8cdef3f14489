/*
 * Wraps an edge and exposes its two end vertices; each call fetches the vertex from the native
 * edge and returns a new SkpVertex.
 */
package com.evberen.common.sketchup.model;

import org.bytedeco.javacpp.sketchup;

import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

public class SkpEdge extends SkpDrawingElement {
    private final SUEdgeRef suEdgeRef;

    SkpEdge(SUEdgeRef suEdgeRef) {
        this.suEdgeRef = new SUEdgeRef(suEdgeRef);
    }

    SUEdgeRef getSuEdgeRef() {
        return suEdgeRef;
    }

    @Override
    protected SUEntityRef getSuEntityRef() {
        return sketchup.SUEdgeToEntity(suEdgeRef);
    }

    @Override
    protected SUDrawingElementRef getSuDrawingElementRef() {
        return sketchup.SUEdgeToDrawingElement(suEdgeRef);
    }

    /**
     * Returns null instead of throwing when the native lookup fails; getEndVertex follows the same
     * rule.
     */
    public SkpVertex getStartVertex() {
        SkpVertex out = null;
        SUVertexRef startVertexRef = new SUVertexRef();
        if (isOK(sketchup.SUEdgeGetStartVertex(suEdgeRef, startVertexRef))) {
            out = new SkpVertex(startVertexRef);
        }
        return out;
    }

    public SkpVertex getEndVertex() {
        SkpVertex out = null;
        SUVertexRef endVertexRef = new SUVertexRef();
        if (isOK(sketchup.SUEdgeGetEndVertex(suEdgeRef, endVertexRef))) {
            out = new SkpVertex(endVertexRef);
        }
        return out;
    }
}
