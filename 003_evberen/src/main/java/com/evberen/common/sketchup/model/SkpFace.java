/*
 * Wraps a face and exposes its boundary edges and vertices, its inner loops, its area and a mesh
 * helper. The edge, vertex and loop lists all come from getChildren, which gets a count query, an
 * array factory and a fill call. The outer-loop methods first fetch the face's outer loop and
 * return an empty list if that fails. Nothing is kept between calls, so each call queries the
 * native face again.
 */
package com.evberen.common.sketchup.model;

import com.evberen.common.sketchup.util.SketchupUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.bytedeco.javacpp.sketchup;

import static com.evberen.common.sketchup.util.SketchupUtils.getChildren;
import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

public class SkpFace extends SkpDrawingElement {
    private final SUFaceRef suFaceRef;

    SkpFace(SUFaceRef suFaceRef) {
        this.suFaceRef = new SUFaceRef(suFaceRef);
    }

    SUFaceRef getSuFaceRef() {
        return suFaceRef;
    }

    @Override
    protected SUEntityRef getSuEntityRef() {
        return sketchup.SUFaceToEntity(suFaceRef);
    }

    @Override
    protected SUDrawingElementRef getSuDrawingElementRef() {
        return sketchup.SUFaceToDrawingElement(suFaceRef);
    }

    /**
     * Unlike getOuterEdges, this asks the face itself for its edges rather than going through a
     * loop.
     */
    public List<SkpEdge> getEdges() {
        return getChildren(
                (SizeTPointer tSizePointer) -> sketchup.SUFaceGetNumEdges(suFaceRef, tSizePointer)
                , size ->  new SUEdgeRef(size.longValue())
                , (size, childRefs) -> sketchup.SUFaceGetEdges(suFaceRef, size.get(), childRefs, size)
                , SkpEdge.class
        );
    }

    public List<SkpEdge> getOuterEdges() {
        SULoopRef suLoopRef = new SULoopRef();
        if(isOK(sketchup.SUFaceGetOuterLoop(suFaceRef, suLoopRef))) {
            // a closed loop has as many edges as vertices
            return getChildren(
                    (SizeTPointer tSizePointer) -> sketchup.SULoopGetNumVertices(suLoopRef, tSizePointer)
                    , size -> new SUEdgeRef(size.longValue())
                    , (size, childRefs) -> sketchup.SULoopGetEdges(suLoopRef, size.get(), childRefs, size)
                    , SkpEdge.class
            );
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Uses the same outer loop as getOuterEdges, so a square face gives four vertices here and
     * four edges there.
     */
    public List<SkpVertex> getOuterVertices() {
        SULoopRef suLoopRef = new SULoopRef();
        if(isOK(sketchup.SUFaceGetOuterLoop(suFaceRef, suLoopRef))) {
            return SketchupUtils.getChildren(
                    (SizeTPointer tSizePointer) -> sketchup.SULoopGetNumVertices(suLoopRef, tSizePointer)
                    , size -> new SUVertexRef(size.longValue())
                    , (size, childRefs) -> sketchup.SULoopGetVertices(suLoopRef, size.get(), childRefs, size)
                    , SkpVertex.class
            );
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Each inner loop, such as a hole cut through the face, comes back as its own SkpLoop.
     */
    public List<SkpLoop> getInnerLoops() {
            return SketchupUtils.getChildren(
                    (SizeTPointer tSizePointer) -> sketchup.SUFaceGetNumInnerLoops(suFaceRef, tSizePointer)
                    , size -> new SULoopRef(size.longValue())
                    , (size, childRefs) -> sketchup.SUFaceGetInnerLoops(suFaceRef, size.get(), childRefs, size)
                    , SkpLoop.class
            );
    }

    /**
     * Only counts the loops and builds no wrappers. A failed count also returns false, the same
     * answer as for a face with no inner loops.
     */
    public boolean hasInnerLoops() {
        SizeTPointer count = new SizeTPointer(0);
        if (isOK(sketchup.SUFaceGetNumInnerLoops(suFaceRef, count))) {
            return (count.get() > 0);
        } else {
            return false;
        }

    }

    /**
     * Returns null if the helper cannot be created; on success the new helper reference goes to
     * SkpPolygonMesh.
     */
    public SkpPolygonMesh getMesh() {
        SkpPolygonMesh polygonMesh = null;
        SUMeshHelperRef suMeshHelperRef = new SUMeshHelperRef();
        if (isOK(sketchup.SUMeshHelperCreate(suMeshHelperRef, suFaceRef))) {
            polygonMesh = new SkpPolygonMesh(suMeshHelperRef);
        }
        return polygonMesh;
    }

    /**
     * Empty only when the native area query fails; a face whose area is zero still returns
     * Optional.of(0.0).
     */
    public Optional<Double> getArea() {
        DoublePointer result = new DoublePointer(0);
        if(isOK(sketchup.SUFaceGetArea(suFaceRef, result))) {
            return Optional.of(result.get());
        }
        return Optional.empty();
    }

}
