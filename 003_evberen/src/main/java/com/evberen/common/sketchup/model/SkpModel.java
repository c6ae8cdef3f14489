/*
 * Presents a SketchUp model as an entity container and gives access to its layers, attribute
 * dictionaries and component definitions. Top-level groups, faces and component instances go
 * through an SkpEntityContainerImpl built once from the model's entities at construction. List
 * getters use SketchupUtils.getChildren. dispose releases the native model and should be the last
 * call made on an instance.
 */
package com.evberen.common.sketchup.model;

import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

import com.evberen.common.sketchup.util.SketchupUtils;

import java.util.List;

public class SkpModel implements SkpEntityContainer {

	private final SUModelRef suModelRef;

	private final SkpEntityContainer entityContainer;

	/**
	 * The entity container is built in the constructor from the model's entities, after suModelRef
	 * is assigned, so it depends on the stored ref.
	 */
	SkpModel(SUModelRef suModelRef) {
		assert suModelRef != null;
		this.suModelRef = new SUModelRef(suModelRef);
		this.entityContainer = new SkpEntityContainerImpl(getSuEntitiesRef());
	}

	/**
	 * Releases the native model through SUModelRelease. Wrappers obtained from this model still
	 * point into it afterwards, so dispose is meant to come after all other use.
	 */
	public void dispose() {
		if (suModelRef != null) {
			SUModelRelease(suModelRef);
		}
	}

	public SUModelRef getSuModelRef() {
		return suModelRef;
	}

	/**
	 * The status is not checked, so the entities ref is returned even if the SDK call failed.
	 */
	protected SUEntitiesRef getSuEntitiesRef() {
		SUEntitiesRef suEntitiesRef = new SUEntitiesRef();
		SketchupUtils.isOK(SUModelGetEntities(suModelRef, suEntitiesRef));
		return suEntitiesRef;
	}

	public String getName() {
		return SketchupUtils.getString(suStringRef -> SUModelGetName(suModelRef, suStringRef));
	}

	public List<SkpLayer> getLayers() {
		// The first lambda reads the count, the second allocates that many native refs, and the
		// third fills them. The third passes size.get() as capacity and lets the SDK write the
		// retrieved count back into the same pointer.
		return SketchupUtils.getChildren(
				tSizePointer -> SUModelGetNumLayers(suModelRef, tSizePointer),
				size -> new SULayerRef(size.longValue()),
				(size, childRefs) -> SUModelGetLayers(suModelRef, size.get(), childRefs, size), SkpLayer.class);
	}

	public void addLayer(SkpLayer layer) {
		// Adds exactly one layer by passing count 1 with the single layer ref as the array.
		SketchupUtils.isOK(SUModelAddLayers(suModelRef, 1, layer.getSuLayerRef()));
	}

	/**
	 * Returns null when the SDK reports an error for this name.
	 */
	public SkpAttributeDictionary getAttributeDictionary(String name) {
		SkpAttributeDictionary attribDict = null;
		SUAttributeDictionaryRef suAttribDictRef = new SUAttributeDictionaryRef();
		if (isOK(SUModelGetAttributeDictionary(suModelRef, name, suAttribDictRef))) {
			attribDict = new SkpAttributeDictionary(suAttribDictRef);
		}
		return attribDict;
	}

	public List<SkpAttributeDictionary> getAttributeDictionaries() {
		return SketchupUtils.getChildren(
				tSizePointer -> SUModelGetNumAttributeDictionaries(suModelRef, tSizePointer),
				size -> new SUAttributeDictionaryRef(size.longValue()),
				(size, childRefs) -> SUModelGetAttributeDictionaries(suModelRef, size.get(), childRefs, size), SkpAttributeDictionary.class);
	}

	public List<SkpComponentDefinition> getComponentDefinitions() {
		return SketchupUtils.getChildren(
				tSizePointer -> SUModelGetNumComponentDefinitions(suModelRef, tSizePointer),
				size -> new SUComponentDefinitionRef(size.longValue()),
				(size, childRefs) -> SUModelGetComponentDefinitions(suModelRef, size.get(), childRefs, size), SkpComponentDefinition.class);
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
}
