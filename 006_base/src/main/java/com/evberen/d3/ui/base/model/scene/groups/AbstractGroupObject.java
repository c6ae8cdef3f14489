/*
 * Base for scene groups that stand for a model entity. It holds a Translate for placement, a set
 * of active render modes, an optional position marker and a list of physical child objects. Mode
 * changes on the group are pushed down to each AbstractPhysicalObject among its scene children,
 * and children added through addChildObject take on the modes already active. The position marker
 * is added and removed through callbacks supplied by the caller, and it is shown only while
 * SELECTED is active.
 */
package com.evberen.d3.ui.base.model.scene.groups;

import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.common.ui.components.positionmarker.PositionMarker;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.ui.base.model.scene.base.ExtraRenderedObject;
import com.evberen.d3.ui.base.model.scene.base.ModelRepresentation;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.scene.physical.AbstractPhysicalObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

public abstract class AbstractGroupObject<T extends AbstractEntity> extends Group implements ModelRepresentation<T>, ExtraRenderedObject {
	private T modelObject;
	private Translate position;
	private Set<RenderMode> renderModes;
	private PositionMarker positionMarker;
	/**
	 * Holds the children added through addChildObject; nodes added straight to getChildren are not
	 * in it.
	 */
	private List<AbstractPhysicalObject<?>> childrenObjects;
	/**
	 * Set by the last setPositionMarker call and used again by clearPositionMarker.
	 */
	private Consumer<PositionMarker> removeCallback;

	public AbstractGroupObject(T modelObject) {
		super();
		this.modelObject = modelObject;
		position = new Translate();

		// Installing the Translate as a transform lets setPosition move the whole group by editing
		// its coordinates.
		getTransforms().addAll(new Transform[] { position });

		renderModes = new HashSet<>();

		childrenObjects = new ArrayList<>();
	}

	@Override
	public T getModelObject() {
		return modelObject;
	}

	public Translate getPosition() {
		return position;
	}

	public void setPosition(Point3D position) {
		this.position.setX(position.getX());
		this.position.setY(position.getY());
		this.position.setZ(position.getZ());
	}

///////////////////////////////////////////////////////////////////////////
// RENDER MODES

	@Override
	public void addRenderMode(RenderMode renderMode) {
		// A mode that is already present returns early, so children are not asked to add it again.
		if (renderModes.contains(renderMode)) {
			return;
		}

		renderModes.add(renderMode);

		// Add for all children objects
		for (Node n : getChildren()) {
			// Walks getChildren rather than childrenObjects, so every AbstractPhysicalObject child
			// gets the mode, however it was added.
			if (n instanceof AbstractPhysicalObject<?>) {
				((AbstractPhysicalObject<?>) n).addRenderMode(renderMode);
			}
		}

		// Selection shows the marker only if the group itself is visible; other modes leave it
		// alone.
		if (positionMarker != null && renderMode == RenderMode.SELECTED) {
			FxUtils.toggleControl(positionMarker, isVisible());
		}
	}

	@Override
	public void removeRenderMode(RenderMode renderMode) {
		
		// There is no presence check, so children are told to drop the mode even if the group
		// never had it.
		renderModes.remove(renderMode);
		
		// Remove for all children objects
		for (Node n : getChildren()) {
			if (n instanceof AbstractPhysicalObject<?>) {
				((AbstractPhysicalObject<?>) n).removeRenderMode(renderMode);
			}
		}

		if (positionMarker != null && renderMode == RenderMode.SELECTED) {
			FxUtils.toggleControl(positionMarker, false);
		}
	}

	@Override
	public Set<RenderMode> getCurrentRenderModes() {
		// Returns the live set, so edits made through it skip propagation to children and to the
		// marker.
		return renderModes;
	}

//////////////////////////////////////////////////////////////////////////
// POSITION MARKER	

	public PositionMarker getPositionMarker() {
		return positionMarker;
	}

	/**
	 * The old marker goes to the removeCallback passed in this call, not to the stored one.
	 * Passing a null marker just removes the old marker and stores the callback.
	 */
	public void setPositionMarker(PositionMarker positionMarker, Consumer<PositionMarker> addCallback, Consumer<PositionMarker> removeCallback) {

		if (this.positionMarker != null) {

			removeCallback.accept(this.positionMarker);
		}

		this.positionMarker = positionMarker;

		this.removeCallback = removeCallback;

		if (this.positionMarker != null) {
			addCallback.accept(positionMarker);
		}
	}

	/**
	 * Relies on removeCallback having been stored whenever positionMarker is non-null.
	 */
	public void clearPositionMarker() {

		if (positionMarker != null) {
			positionMarker.dispose();

			removeCallback.accept(positionMarker);
		}

	}

///////////////////////////////////////////////////////////////////////////
// CHILDREN_OBJECT INTERNAL HANDLING

	public void addChildObject(AbstractPhysicalObject<?> childObject) {
		getChildren().add(childObject);
		childrenObjects.add(childObject);
		// The new child takes on every active mode; for example, a group holding SELECTED makes
		// the child SELECTED too.
		getCurrentRenderModes().forEach(childObject::addRenderMode);
	}

	public void addChildObject(int index, AbstractPhysicalObject<?> childObject) {
		// The same index is used for both the scene child list and childrenObjects.
		getChildren().add(index, childObject);
		childrenObjects.add(index, childObject);
		getCurrentRenderModes().forEach(childObject::addRenderMode);
	}

	public void removeChildObject(AbstractPhysicalObject<?> childObject) {
		getChildren().remove(childObject);
		childrenObjects.remove(childObject);
		// The group's modes are taken off the removed child, so it no longer renders as SELECTED,
		// for instance.
		getCurrentRenderModes().forEach(childObject::removeRenderMode);
	}

	public List<AbstractPhysicalObject<?>> getChildrenObjects() {
		return childrenObjects;
	}

	protected void layoutPositionMarker(Point3D markerPosition) {
		// Does nothing while no marker is set; the point becomes the marker's translate values.
		if (positionMarker != null) {
			positionMarker.setTranslateX(markerPosition.getX());
			positionMarker.setTranslateY(markerPosition.getY());
			positionMarker.setTranslateZ(markerPosition.getZ());
		}
	}
}
