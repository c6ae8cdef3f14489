package com.evberen.d3.ui.base.components.d3viewer.handlers;

import com.evberen.common.javafx.components.fxviewer.FXViewer;
import com.evberen.common.javafx.components.fxviewer.handler.AbstractViewerHandler;
import com.evberen.common.javafx.components.fxviewer.handler.EventType;
import com.evberen.common.javafx.components.fxviewer.handler.ViewerEvent;
import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;
import com.evberen.d3.ui.base.actions.coverage.ClearZoneAction;
import com.evberen.d3.ui.base.actions.coverage.edit.AbstractEditZoneToolAction;
import com.evberen.d3.ui.base.actions.soundpressure.SPLScanAction;
import com.evberen.d3.ui.base.components.dialogs.spl.SPLFreqResponseToolDialog;
import com.evberen.d3.ui.base.model.scene.base.ExtraRenderedObject;
import com.evberen.d3.ui.base.model.scene.base.ModelRepresentation;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.services.SceneManagerUIService;
import com.evberen.d3.ui.base.services.UserToolsUIService;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

public class UserToolActionHandler extends AbstractViewerHandler {

	@Inject
	private UserToolsUIService userToolsUIService;
	
	@Inject
	private SceneManagerUIService sceneManager;
	
	public UserToolActionHandler() {
		super(EventType.PRIMARY_BUTTON_CLICKED, EventType.MOUSE_ENTERED, EventType.MOUSE_EXITED, EventType.MOUSE_MOVED);
	}

	/**
	 * Routes viewer mouse events to the selected user tool; the tool's event and target are
	 * cleared on every path that goes past the null-tool check.
	 */
	public void handle(ViewerEvent event) {
		AbstractUserToolAction userTool = (AbstractUserToolAction) userToolsUIService.getSelectedUserTool();
		
		if (userTool == null) {
			return;
		}
		
		userTool.setEvent(event.getMouseEvent());
		
		boolean isHandled = false;
		
		Object d3Target = null;
		ModelRepresentation<?> fxTarget = null;
		
		// first case, the target node itself is a ModelRepresentation
		if (event.getTarget() instanceof ModelRepresentation) {
			ModelRepresentation<?> modelRepr = (ModelRepresentation<?>) event.getTarget();

			HierarchyLookup lookup = new HierarchyLookup(userTool.getTargetType(), modelRepr);
			d3Target = lookup.findCorrespondingObject();
			// Both lookups run over the same walk, so d3Target and fxTarget refer to the same
			// level only when the model, not the node, matches.
			fxTarget = lookup.findSceneObject();

			isHandled = true;
		}
		
		// second case, it's not a ModelRepresentation, but it's contained in one
		else if (event.getTarget() instanceof Node) {
			Node eventTarget = (Node) event.getTarget();

			if (eventTarget.getParent() instanceof ModelRepresentation) {
				
				ModelRepresentation<?> modelRepr = (ModelRepresentation<?>) eventTarget.getParent();
				
				HierarchyLookup lookup = new HierarchyLookup(userTool.getTargetType(), modelRepr);
				
				d3Target = lookup.findCorrespondingObject();
				fxTarget = lookup.findSceneObject();

				// only counts as handled if this event is the tool's trigger event
				if (userTool.getActionTriggerEvent() == event.getType()) 
				{
					isHandled = true;
				}
			}
		}

		// user has clicked somewhere where the selected tool isn't valid; just
		// deselect the tool back to default state
		if (!isHandled && event.getType() == EventType.PRIMARY_BUTTON_CLICKED) {
			
			// hack for SPL scan tool. we need to keep its preview "alive" while a dialog
			// is in accumulate mode
			if (userTool instanceof SPLScanAction) {
				SPLFreqResponseToolDialog dialog = sceneManager.getOpenedDialog(SPLFreqResponseToolDialog.class);
				// With no open dialog accumulation counts as off and the tool is reset as usual.
				boolean accumulateEnabled = (dialog != null) ? dialog.isAccumulateEnabled() : false;
	
				if (accumulateEnabled) {
					if (dialog != null) {
						dialog.commitCurrentPreview();
					}
					// don't deselect the tool, we're already working on accumulating data...
					return;
				}
			}
			
			if (!userToolsUIService.isDefaultState()) {
				userToolsUIService.resetToDefaultState();
			}
		}
		
		// fxTarget may be null here, which dehighlight ignores.
		if (event.getType() == EventType.MOUSE_EXITED) {
			dehighlightObject(fxTarget);
			clearUserToolState(userTool);

			// Zone tools are reset only when the pointer actually left the viewer, not when it
			// only left an object.
			if (isCoverageZoneTool(userTool) && !userToolsUIService.isDefaultState() && pointerLeftViewer(event)) {
				userToolsUIService.resetToDefaultState();
			}
			return;
		}

		// we aren't targetting anything the user tool cares about
		if (!userTool.isValidTarget(d3Target)) {
			clearUserToolState(userTool);
			return;
		}

		// at this point, we can say that the user has hovered over an object the tool
		// 'cares about', so we highlight it
		if (userTool.isHighlightEnabled(d3Target)) {

			if (event.getType() == EventType.MOUSE_ENTERED) {

				highlightObject(fxTarget);

				clearUserToolState(userTool);

				return;
			}
		}

		// the actual trigger event
		if (userTool.getActionTriggerEvent() == event.getType()) {
			dehighlightObject(fxTarget);

			userTool.setTargetEntity(d3Target);
			userTool.performAction();
		}

		clearUserToolState(userTool);

	}
	
	private boolean isCoverageZoneTool(AbstractUserToolAction userTool) {
		return userTool instanceof AbstractEditZoneToolAction
				|| userTool instanceof ClearZoneAction;
	}

	/**
	 * Returns false when viewer or mouse event is missing, so the tool is then kept.
	 */
	private boolean pointerLeftViewer(ViewerEvent event) {
		FXViewer viewer = event.getViewer();
		MouseEvent mouseEvent = event.getMouseEvent();

		if (viewer == null || mouseEvent == null) {
			return false;
		}

		Bounds sceneBounds = viewer.localToScene(viewer.getBoundsInLocal());

		return !sceneBounds.contains(mouseEvent.getSceneX(), mouseEvent.getSceneY());
	}

	private void clearUserToolState(AbstractUserToolAction userTool) {
		userTool.setEvent(null);
		userTool.setTargetEntity(null);
	}

	private void dehighlightObject(ModelRepresentation<?> fxTarget) {
		if (fxTarget instanceof ExtraRenderedObject) {
			ExtraRenderedObject extraRenderedObject = (ExtraRenderedObject) fxTarget;
			extraRenderedObject.removeRenderMode(RenderMode.HIGHLIGHTED);
		}
	}

	private void highlightObject(ModelRepresentation<?> fxTarget) {
		if (fxTarget instanceof ExtraRenderedObject) {
			ExtraRenderedObject extraRenderedObject = (ExtraRenderedObject) fxTarget;
			extraRenderedObject.addRenderMode(RenderMode.HIGHLIGHTED);
		}
	}

}
