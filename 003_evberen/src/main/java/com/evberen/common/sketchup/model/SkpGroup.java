/*
 * Presents a SketchUp group as a drawing element and an entity container. Reads and additions of
 * groups, faces and component instances are passed to an SkpEntityContainerImpl, which is built
 * once from the group's entities when the group is constructed. The name and transform are read
 * through SDK calls on the stored group ref.
 */
package com.evberen.common.sketchup.model;

import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

import com.evberen.common.sketchup.util.SketchupUtils;

import java.util.List;

import org.bytedeco.javacpp.sketchup;

public class SkpGroup extends SkpDrawingElement implements SkpEntityContainer {

	private final SUGroupRef suGroupRef;

	/**
	 * Built once in the constructor from the entities ref, so each container call works on that
	 * ref.
	 */
	private final SkpEntityContainer entityContainer;

	SkpGroup(SUGroupRef suGroupRef) {
		this.suGroupRef = new SUGroupRef(suGroupRef);
		// getSuEntitiesRef must run after suGroupRef is set, which is why the field assignment
		// comes first.
		this.entityContainer = new SkpEntityContainerImpl(getSuEntitiesRef());
	}
	
	SUGroupRef getSuGroupRef() {
		return suGroupRef;
	}

	@Override
	protected SUEntityRef getSuEntityRef() {
		return SUGroupToEntity(suGroupRef);
	}
	
	@Override
	protected SUDrawingElementRef getSuDrawingElementRef() {
		return SUGroupToDrawingElement(suGroupRef);
	}
	
	/**
	 * The isOK result is not used, so the entities ref is returned whatever the status.
	 */
	protected SUEntitiesRef getSuEntitiesRef() {
		SUEntitiesRef suEntitiesRef = new SUEntitiesRef();
		SketchupUtils.isOK(SUGroupGetEntities(suGroupRef, suEntitiesRef));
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
	
	public String getName() {
		return SketchupUtils.getString(suStringRef -> SUGroupGetName(suGroupRef, suStringRef));
	}

	/**
	 * Returns null when the SDK cannot read the transform.
	 */
	public SkpTransformation getTransformation() {
		sketchup.SUTransformation suTransformation = new sketchup.SUTransformation();
		if (isOK(SUGroupGetTransform(suGroupRef, suTransformation))) {
			return new SkpTransformation(suTransformation);
		}
		return null;
	}
}
