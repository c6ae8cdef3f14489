/*
 * Implements the container operations over one native entities collection. Each list is fetched
 * from the native side on its first request and kept in a field, so later calls return the same
 * list object. The add methods write straight to the native collection and leave the kept lists
 * alone, so a list fetched before an add does not show the new element.
 */
package com.evberen.common.sketchup.model;

import java.util.List;

import org.bytedeco.javacpp.sketchup;

import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

public class SkpEntityContainerImpl implements SkpEntityContainer {
    private final SUEntitiesRef suEntitiesRef;

    /**
     * These stay null until the matching getter first runs; the null check in each getter is what
     * limits the fetch to one time.
     */
    private List<SkpFace> faces;
    private List<SkpGroup> groups;
    private List<SkpComponentInstance> componentInstances;

    public SkpEntityContainerImpl(SUEntitiesRef suEntitiesRef) {
        this.suEntitiesRef = suEntitiesRef;
    }

    @Override
    public List<SkpGroup> getGroups() {
        if(groups == null) {
            // getChildren gets a count query, an array factory sized by that count, and a fill
            // call. The fill call takes the count as capacity and writes the number it filled back
            // into size.
            groups = com.evberen.common.sketchup.util.SketchupUtils
                    .getChildren(
                            value -> sketchup.SUEntitiesGetNumGroups(suEntitiesRef, value)
                            , size -> new SUGroupRef(size.longValue())
                            , (size, childRefs) -> sketchup.SUEntitiesGetGroups(suEntitiesRef, size.get(), childRefs, size)
                            , SkpGroup.class
                    );
        }
        return groups;
    }

    @Override
    public void addGroup(SkpGroup group) {
        isOK(sketchup.SUEntitiesAddGroup(
                suEntitiesRef
                , group.getSuGroupRef()
        ));
    }

    @Override
    public List<SkpFace> getFaces() {
        if(faces == null) {
            faces = com.evberen.common.sketchup
                    .util.SketchupUtils
                    .getChildren(
                            value -> sketchup.SUEntitiesGetNumFaces(suEntitiesRef, value)
                            , size -> new SUFaceRef(size.longValue())
                            , (size, childrefs) -> sketchup.SUEntitiesGetFaces(suEntitiesRef, size.get(), childrefs, size)
                            , SkpFace.class);

        }
        return faces;
    }

    @Override
    public void addFace(SkpFace face) {
        // The count 1 makes the native call read exactly one face, treating the single reference
        // as a one-element array.
        isOK(sketchup.SUEntitiesAddFaces(
                suEntitiesRef
                , 1
                , face.getSuFaceRef()
                ));
    }

    @Override
    public List<SkpComponentInstance> getComponentInstances() {
        if(componentInstances == null) {
            componentInstances = com.evberen.common.sketchup
                    .util.SketchupUtils
                    .getChildren(
                            value -> sketchup.SUEntitiesGetNumInstances(suEntitiesRef, value)
                            , size -> new SUComponentInstanceRef(size.longValue())
                            , (size, childrefs) -> sketchup.SUEntitiesGetInstances(suEntitiesRef, size.get(), childrefs, size)
                            , SkpComponentInstance.class);

        }
        return componentInstances;
    }


}
