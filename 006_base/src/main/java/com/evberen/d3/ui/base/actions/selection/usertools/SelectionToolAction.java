/*
 * The default pointer tool, bound to Escape, which selects scene objects or clears the selection.
 * isValidTarget rejects objects that are already selected. isHighlightEnabled and performAction
 * both rely on isAllowedSelection, which accepts a target only if two things hold: it is a
 * speaker, quad face, face or symmetry-plane scene object, and the current UI context is listed
 * for that model type in SelectionUIService.ALLOWED_CONTEXTS. Clicking empty space clears the
 * selection, except in slice view.
 */
package com.evberen.d3.ui.base.actions.selection.usertools;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.model.scene.groups.FaceObject;
import com.evberen.d3.ui.base.model.scene.groups.QuadFaceObject;
import com.evberen.d3.ui.base.model.scene.groups.SpeakerSetupObject;
import com.evberen.d3.ui.base.model.scene.physical.SymmetryPlaneObject;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.UserToolsUIService;

import java.util.EnumSet;

import javafx.scene.Cursor;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import javax.inject.Inject;

public class SelectionToolAction extends AbstractUserToolAction<Selectable> {

	@Inject
	private SelectionUIService selectionUIService;
	
	@Inject
	private UserToolsUIService userToolsUIService;

	@Inject
	private UIModel uiModel;
	
	public SelectionToolAction() {
		super("selectiontoolaction");
		
		setActionCursor(Cursor.DEFAULT);
		setAccelerator(new KeyCodeCombination(KeyCode.ESCAPE));
		setTargetType(Selectable.class);
	}
	
	@Override
	public boolean isValidTarget(Object target) {
		// Re-clicking an already-selected object is not treated as a new pick. Any other object is
		// valid, including one that is not Selectable.
		if (target instanceof Selectable sel && selectionUIService.isSelected(sel)) {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean isHighlightEnabled(Object target) {
		return isAllowedSelection(target);
	}
	
	@Override
	public void performAction() {
		// A null target also lands here, because instanceof is false for null. Slice view keeps
		// its selection on such clicks.
		if (!(getTargetEntity() instanceof Selectable)) {
			if (this.uiModel.getViewMode() != ViewMode.SLICE) {
				this.selectionUIService.selectNone();
			}
			return;			
		}
		
		Selectable selectable = getTargetEntity();

		if (selectable != null && isAllowedSelection(selectable)) {
			this.selectionUIService.select(selectable);
		} else {
			if (this.userToolsUIService.isSelected(this)) {
				if (this.selectionUIService.isSelected()) {
					this.selectionUIService.selectNone();
				}
			} else {
				this.userToolsUIService.resetToDefaultState();
			}
		}
	}
	
	private boolean isAllowedSelection(Object target) {
		boolean isAllowedSelection = false;
		if (target != null) {
			// check speaker selection
			boolean isSpeaker = isMatch(
					target,
					SpeakerSetupObject.class,
					SelectionUIService.ALLOWED_CONTEXTS.get(SpeakerSetup.class));

			// check quad face selection
			boolean isQuadFace = isMatch(
					target,
					QuadFaceObject.class,
					SelectionUIService.ALLOWED_CONTEXTS.get(QuadFace.class));
			
			// check face selection
			boolean isFace = isMatch(
					target,
					FaceObject.class,
					SelectionUIService.ALLOWED_CONTEXTS.get(Face.class));
			
			// check sym plane selection
			boolean isSymmetryPlane = isMatch(
					target,
					SymmetryPlaneObject.class,
					SelectionUIService.ALLOWED_CONTEXTS.get(SymmetryPlane.class));

			isAllowedSelection = isSpeaker || isSymmetryPlane || isQuadFace || isFace;
		}
		return isAllowedSelection;
	}
	
	private boolean isMatch(
			Object target,
			Class<? extends Selectable> entity,
			EnumSet<UIContext> allowedContexts) {
		// The check uses the runtime class, so subclasses of the scene object type also match.
		// Both the type and the context must match.
		boolean isEntity = entity.isAssignableFrom(target.getClass());
		boolean isContextMatch = allowedContexts.contains(this.uiModel.getContext());
		return isEntity && isContextMatch;
	}
}
