package com.evberen.d3.ui.base.components.d3viewer.handlers;

import com.evberen.common.utils.ClassUtils;
import com.evberen.d3.ui.base.model.scene.base.ModelRepresentation;

import javafx.scene.Node;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Walks up the scene graph from a model representation looking for an object that matches any of
 * the lookup classes.
 */
final class HierarchyLookup {

	private Class[] lookupClasses;
	private ModelRepresentation<?> startObject;

	public HierarchyLookup(Class[] lookupClasses, ModelRepresentation<?> startObject) {
		this.lookupClasses = lookupClasses;
		this.startObject = startObject;
	}

	/**
	 * traverses up the object hierarchy (starting with the specified representation
	 * in the scene graph) and returns the first associated model that is of a specified
	 * type.
	 */
	@SuppressWarnings("unchecked")
	public Object findCorrespondingObject() {
		// An empty or null class list never matches, so the start object is not read.
		if ((lookupClasses == null) || (lookupClasses.length == 0)) {
			return null;
		}

		ModelRepresentation<?> current = startObject;

		// startObject must not be null; if its model object is null the loop never runs and null
		// is returned.
		Object currentModelObject = current.getModelObject();

		while (currentModelObject != null) {
			// An exact class match is checked alongside assignability, so either one counts.
			boolean hasModelClass = ArrayUtils.contains(lookupClasses, currentModelObject.getClass());
			boolean hasModelInterface = ClassUtils.isAssignableFrom(currentModelObject, lookupClasses);

			if (hasModelClass || hasModelInterface) {
				return currentModelObject;
			}

			// check whether the scene object itself matches one of the lookup types
			boolean hasInterface = ClassUtils.isAssignableFrom(current, lookupClasses);

			if (hasInterface) {
				return current;
			}

			// continue with the parent node while it is still a model representation
			Node node = (Node) current;
			if (!(node.getParent() instanceof ModelRepresentation)) {
				break;
			}

			current = (ModelRepresentation<?>) node.getParent();

			currentModelObject = current.getModelObject();
		}

		return null;
	}
	
	/**
	 * traverses up the object hierarchy (starting with the specified representation
	 * in the scene graph) and returns the first 3d representation associated with a matching model
	 * type.
	 */
	@SuppressWarnings("unchecked")
	public ModelRepresentation<?> findSceneObject() {
		if ((lookupClasses == null) || (lookupClasses.length == 0)) {
			return null;
		}

		ModelRepresentation<?> current = startObject;

		Object currentModelObject = current.getModelObject();

		while (currentModelObject != null) {
			boolean hasModelClass = ArrayUtils.contains(lookupClasses, currentModelObject.getClass());
			boolean hasModelInterface = ClassUtils.isAssignableFrom(currentModelObject, lookupClasses);
			boolean hasInterface = ClassUtils.isAssignableFrom(current, lookupClasses);

			if (hasInterface || hasModelClass || hasModelInterface) {
				return current;
			}

			// continue with the parent node while it is still a model representation
			Node node = (Node) current;
			if (!(node.getParent() instanceof ModelRepresentation)) {
				break;
			}

			current = (ModelRepresentation<?>) node.getParent();

			currentModelObject = current.getModelObject();
		}

		return null;
	}


}
