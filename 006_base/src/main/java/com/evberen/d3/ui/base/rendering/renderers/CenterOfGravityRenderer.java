/*
 * Draws, for the currently selected speaker setup, a cylinder from its center of gravity and a
 * green sphere at each external single frame's chosen pick point, inside its own FX group that is
 * added to the main viewer's scene list. The selection listener tears down the old setup's rigging
 * and builds the new one, and onActivationChanged does the same for the current selection. While a
 * setup is shown, listeners on the setup's properties, its frame structure and each frame's
 * pickPointIndex keep the nodes current. Nodes are cached by setup id (cylinder) and frame id
 * (sphere). setRootObject has to run before any of this, because it creates cogFxGroup.
 */
package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.common.javafx.utils.Fx3DUtils;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.utils.GeoMath;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.scene.groups.SpeakerSetupObject;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractRenderer;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.utils.ModelFactoryUIService;
import com.evberen.d3.ui.base.utils.Fx2ModelUtils;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Sphere;

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;

public class CenterOfGravityRenderer extends AbstractRenderer {

	/**
	 * This offset is added to or subtracted from the setup position's z to give the axis end
	 * point.
	 */
	public static final double DISTANCE_ABOVE_SPEAKER = 0.75;
	public static final double PICK_POINT_RADIUS = 0.015;

	@Inject
	private ModelFactoryUIService factoryUIService;
	@Inject
	private SelectionUIService selectionUIService;
	@Inject
	private DeviceLibraryService libraryService;

	private javafx.scene.Group cogFxGroup;

	/**
	 * While inactive, selection changes are ignored.
	 */
	private ChangeListener<Selectable> selectionChangeListener = (obs, oldValue, newValue) -> {
		if (!isActivated()) {
			return;
		}
		if (oldValue instanceof SpeakerSetupObject) {
			SpeakerSetupObject selectedSetupObject = (SpeakerSetupObject) oldValue;
			SpeakerSetup setup = selectedSetupObject.getModelObject();
			removeSpeakerRigging(setup);
		}
		if (newValue instanceof SpeakerSetupObject) {
			SpeakerSetupObject selectedSetupObject = (SpeakerSetupObject) newValue;
			SpeakerSetup setup = selectedSetupObject.getModelObject();
			createSpeakerRigging(setup);
		}
	};

	/**
	 * Only changes to these two properties redraw both the axis and the pick points.
	 */
	private PropertyChangedListener selectedSetupChangesListener = args -> {
		if (args.isChangedAny("centerOfGravity", "disabled")) {
			SpeakerSetup setup = (SpeakerSetup) args.getSource();
			updateRigging(setup);
		}
	};

	/**
	 * Frames that join the setup get the pickPointIndex listener, and frames that leave lose both
	 * the listener and their sphere; a MultiFrame is handled through each of its sub-parts.
	 */
	private TreeStructureChangedListener setupStructureListener = new TreeStructureChangedListener() {

		@Override
		public void handleChildAddedEvent(StructureChangedArgs<?> args) {
			if (args.getEntity() instanceof MultiFrame) {
				MultiFrame multiFrame = (MultiFrame) args.getEntity();
				for (SingleFrame frame : multiFrame.getSubParts()) {
					frame.addEntityChangedListener(framesChangesListener);
				}
			} else if (args.getEntity() instanceof SingleFrame) {
				SingleFrame singleFrame = (SingleFrame) args.getEntity();
				singleFrame.addEntityChangedListener(framesChangesListener);
			}
		}

		@Override
		public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
			if (args.getEntity() instanceof MultiFrame) {
				MultiFrame multiFrame = (MultiFrame) args.getEntity();
				for (SingleFrame frame : multiFrame.getSubParts()) {
					frame.removeEntityChangedListener(framesChangesListener);
					removePickPoint(frame);
				}
			} else if (args.getEntity() instanceof SingleFrame) {
				SingleFrame singleFrame = (SingleFrame) args.getEntity();
				singleFrame.removeEntityChangedListener(framesChangesListener);
				removePickPoint(singleFrame);
			}
		}

	};

	/**
	 * This positions the spheres of whatever setup is selected now, not necessarily the frame's
	 * own setup; a null selection is ignored by updatePickPoint.
	 */
	private PropertyChangedListener framesChangesListener = (args) -> {
		String propertyName = args.getPropertyName();
		if (propertyName.equals("pickPointIndex")) {
			SpeakerSetup selectedSetup = selectionUIService.getSelectedModelObject(SpeakerSetup.class);
			updatePickPoint(selectedSetup);
		}
	};

	public CenterOfGravityRenderer() {
		super("rigging-renderer");
	}

	@Override
	public void setRootObject(Project project) {
		// A new group is created and added to the scene on each call.
		cogFxGroup = new javafx.scene.Group();
		uiModel.getMainViewerModel().getSceneGroupList().add(cogFxGroup);
		if (isActivated()) {
			createSpeakerRigging(selectionUIService.getSelectedModelObject(SpeakerSetup.class));
		}
		uiModel.selectionProperty().addListener(selectionChangeListener);
	}

	@Override
	public void clear() {
		uiModel.selectionProperty().removeListener(selectionChangeListener);
		// The current selection's rigging is removed before the group is dropped from the scene.
		removeSpeakerRigging(selectionUIService.getSelectedModelObject(SpeakerSetup.class));
		uiModel.getMainViewerModel().getSceneGroupList().remove(cogFxGroup);
		cogFxGroup = null;
	}

	private void createSpeakerRigging(SpeakerSetup setup) {
		// Sub arrays and an empty selection get no rigging.
		if (setup != null && setup.getType() != SpeakerType.SUB_ARRAY) {
			this.registerListeners(setup);
			updateRigging(setup);
		}
	}

	private void removeSpeakerRigging(SpeakerSetup setup) {
		if (setup != null) {
			unregisterListeners(setup);
			// After the cache entries are dropped, every child of the group is cleared, whichever
			// setup it belonged to.
			getCache().stopCaching(setup.getId());
			SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
			for (SingleFrame frame : wrapper.getExternalSingleFrames()) {
				getCache().stopCaching(frame.getId());
			}
			cogFxGroup.getChildren().clear();
		}
	}

	@Override
	protected void onActivationChanged(boolean activated) {
		if (activated) {
			createSpeakerRigging(selectionUIService.getSelectedModelObject(SpeakerSetup.class));
		} else {
			removeSpeakerRigging(selectionUIService.getSelectedModelObject(SpeakerSetup.class));
		}
	}

	private void registerListeners(SpeakerSetup setup) {
		setup.addEntityChangedListener(selectedSetupChangesListener);
		setup.addStructureListener(setupStructureListener);
		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		for (SingleFrame frame : wrapper.getExternalSingleFrames()) {
			frame.addEntityChangedListener(framesChangesListener);
		}
	}

	private void unregisterListeners(SpeakerSetup setup) {
		setup.removeEntityChangedListener(selectedSetupChangesListener);
		setup.removeStructureListener(setupStructureListener);
		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		for (SingleFrame frame : wrapper.getExternalSingleFrames()) {
			frame.removeEntityChangedListener(framesChangesListener);
		}
	}

	private void updateRigging(SpeakerSetup setup) {
		updateCoG(setup);
		updatePickPoint(setup);
	}

	private void updateCoG(SpeakerSetup setup) {
		// The cylinder is created once per setup and reused on later updates.
		Cylinder cogCylinder = (Cylinder) getCache().findCached(setup.getId());
		if (cogCylinder == null) {
			cogCylinder = factoryUIService.createCoGAxis();
			getCache().startCaching(setup.getId(), cogCylinder);
			cogFxGroup.getChildren().add(cogCylinder);
		}
		// A disabled setup keeps its cached cylinder but hides it.
		if (setup.isDisabled()) {
			cogCylinder.setVisible(false);
		} else {
			cogCylinder.setVisible(true);
			Point centerOfGravity = setup.getCenterOfGravity();
			// The start point is the center of gravity mapped through the setup matrix, and the
			// end point keeps the same x and y so that the axis is vertical. For example, with
			// position z = 10 and a center-of-gravity z of -0.3, endZ = 10 + 0.75 = 10.75.
			RealMatrix setupMatrix = GeoMath.createSpeakerSetupMatrix(setup);
			Point3D startPoint = Fx2ModelUtils.toPoint3D(GeoMath.multiply(setupMatrix, centerOfGravity));
			double signedOffset = centerOfGravity.getZ() < 0 ? DISTANCE_ABOVE_SPEAKER : -DISTANCE_ABOVE_SPEAKER;
			double endZ = setup.getPosition().getZ() + signedOffset;
			Point3D endPoint = new Point3D(startPoint.getX(), startPoint.getY(), endZ);
			Fx3DUtils.updateCylinder(startPoint, endPoint, cogCylinder);
		}
	}

	private void updatePickPoint(SpeakerSetup setup) {
		if (setup != null) {
			SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
			for (SingleFrame frame : wrapper.getExternalSingleFrames()) {
				// A missing pick point index or a disabled setup removes the frame's sphere
				// instead of positioning it.
				if (frame.getPickPointIndex() == null || setup.isDisabled()) {
					removePickPoint(frame);
				} else {
					Sphere pickPointSphere = (Sphere) getCache().findCached(frame.getId());
					if (pickPointSphere == null) {
						pickPointSphere = fx3DFactoryService.createPoint(Color.GREEN);
						pickPointSphere.setRadius(PICK_POINT_RADIUS);
						getCache().startCaching(frame.getId(), pickPointSphere);
						cogFxGroup.getChildren().add(pickPointSphere);
					}
					List<Point> framePickPoints = libraryService.getFramePickPoints(
							setup.getLibraryId(), frame.getLibraryId());
					// The index selects directly from the library's pick point list for this setup
					// and frame.
					Point pickPoint = framePickPoints.get(frame.getPickPointIndex());
					// Transforming the origin by the combined pick point translation and frame
					// absolute matrix yields the sphere's world position.
					RealMatrix pickPointMatrix = GeoMath.createTranslate(pickPoint).multiply(frame.getAbsolutePositionMatrix());
					Point absolutePosition = GeoMath.multiply(pickPointMatrix, new Point(0,0,0));
					pickPointSphere.setTranslateX(absolutePosition.getX());
					pickPointSphere.setTranslateY(absolutePosition.getY());
					pickPointSphere.setTranslateZ(absolutePosition.getZ());
				}
			}
		}
	}

	private void removePickPoint(SingleFrame frame) {
		Sphere sphere = (Sphere) getCache().stopCaching(frame.getId());
		cogFxGroup.getChildren().remove(sphere);
	}

	/**
	 * Only this renderer's axis and pick points follow the activation; the shared cache also holds
	 * the trim height renderer's markers, which keep their own visibility.
	 */
	@Override
	protected boolean isCacheNodeVisible(Node node) {
		// Ownership is judged by the node's current scene parent, so a node outside cogFxGroup,
		// including a detached one, reports its own flag.
		return node.getParent() == cogFxGroup ? super.isCacheNodeVisible(node) : node.isVisible();
	}

	@Override
	protected ObjectsLookupCache getCache() {
		// This cache is shared under the CENTER_OF_GRAVITY key, so ids from other users of the
		// same cache share the key space.
		return lookupCachesUIService.findCache(Object3DGroup.CENTER_OF_GRAVITY);
	}

}
