/*
 * Wraps a component definition, which is both a drawing element and a container of entities.
 * Container calls are forwarded to one SkpEntityContainerImpl, built in the constructor from the
 * definition's entities. Any list that container keeps after its first fetch is therefore shared
 * by later calls on the same definition. The name, by contrast, is read fresh on each call.
 */
package com.evberen.common.sketchup.model;

import java.util.List;

import org.bytedeco.javacpp.sketchup;

import static com.evberen.common.sketchup.util.SketchupUtils.getString;
import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

public class SkpComponentDefinition extends SkpDrawingElement implements SkpEntityContainer {
    private final SUComponentDefinitionRef suComponentDefinitionRef;
    private final SkpEntityContainer entityContainer;

    SkpComponentDefinition(SUComponentDefinitionRef suComponentDefinitionRef) {
        this.suComponentDefinitionRef = new SUComponentDefinitionRef(suComponentDefinitionRef);
        // This line must run after the field assignment above, because getSuEntitiesRef reads
        // suComponentDefinitionRef.
        entityContainer = new SkpEntityContainerImpl(getSuEntitiesRef());
    }

    SUComponentDefinitionRef getSuComponentDefinitionRef() {
        return suComponentDefinitionRef;
    }

    @Override
    protected SUEntityRef getSuEntityRef() {
        return sketchup.SUComponentDefinitionToEntity(suComponentDefinitionRef);
    }

    @Override
    protected SUDrawingElementRef getSuDrawingElementRef() {
        return sketchup.SUComponentDefinitionToDrawingElement(suComponentDefinitionRef);
    }

    protected SUEntitiesRef getSuEntitiesRef() {
        SUEntitiesRef suEntitiesRef = new SUEntitiesRef();
        // The status is not returned, so if the lookup fails, the new and unfilled reference is
        // still handed back.
        isOK(sketchup.SUComponentDefinitionGetEntities(suComponentDefinitionRef, suEntitiesRef));
        return suEntitiesRef;
    }

    @Override
    public List<SkpGroup> getGroups() {
        return entityContainer.getGroups();
    }

    @Override
    public void addGroup(SkpGroup group) {
        entityContainer.addGroup(group);
    }

    @Override
    public List<SkpFace> getFaces() {
        return entityContainer.getFaces();
    }

    @Override
    public void addFace(SkpFace face) {
        entityContainer.addFace(face);
    }

    @Override
    public List<SkpComponentInstance> getComponentInstances() {
        return entityContainer.getComponentInstances();
    }

    /**
     * Reads the name again on each call through the shared string helper.
     */
    public String getName() {
        return getString(v -> sketchup.SUComponentDefinitionGetName(suComponentDefinitionRef, v));
    }
}
