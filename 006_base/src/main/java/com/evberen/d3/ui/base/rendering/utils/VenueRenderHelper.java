/*
 * Sets, overlays and restores the materials of venue-shell faces, each looked up by face id in the
 * VENUE_SHELL lookup cache. A face's base material is kept in its material map under
 * RenderMode.NORMAL. Setting a base color writes that entry, while an overlay only changes what is
 * displayed and leaves the map alone, so a later restore brings the stored base back. Every
 * display path goes through display, which hides invisible faces and lets an active render mode's
 * material win over the base. When no NORMAL material is stored, a lazily created Phong material
 * in the user-configured subscene face color is used.
 */
package com.evberen.d3.ui.base.rendering.utils;

import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.scene.groups.FaceObject;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.services.utils.LookupCachesUIService;

import java.util.Collection;

import javafx.scene.Node;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;

import javax.inject.Inject;

public class VenueRenderHelper {

	@Inject
	private D3UserConfig userConfig;

	@Inject
	private LookupCachesUIService lookupCachesUIService;

	private PhongMaterial defaultVenueMaterial;

	/**
	 * Stores the material as the face's NORMAL base and then shows it; a face with no FX node in
	 * the cache is ignored.
	 */
	public void setVenueFaceBaseColor(final Face face, final Material material) {
		FaceObject fxFace = (FaceObject) lookupCachesUIService.findInCache(Object3DGroup.VENUE_SHELL,
				Long.valueOf(face.getId()));
		if (fxFace != null) {
			fxFace.getMaterialMap().put(RenderMode.NORMAL, material);
			display(fxFace, face.isVisible(), material);
		}
	}

	/**
	 * Shows the material without storing it, so restoreBaseVenueFaceColor can undo it.
	 */
	public void overlayVenueFaceColor(final Face face, final Material material) {
		FaceObject fxFace = (FaceObject) lookupCachesUIService.findInCache(Object3DGroup.VENUE_SHELL,
				Long.valueOf(face.getId()));
		if (fxFace != null) {
			display(fxFace, face.isVisible(), material);
		}
	}

	public void restoreBaseVenueFaceColor(final Face face) {
		FaceObject fxFace = (FaceObject) lookupCachesUIService.findInCache(Object3DGroup.VENUE_SHELL,
				Long.valueOf(face.getId()));
		if (fxFace != null) {
			display(fxFace, face.isVisible(), baseMaterial(fxFace));
		}
	}

	/**
	 * Walks every cached venue-shell node and skips any that is not a FaceObject, taking
	 * visibility from each node's model face; the VENUE_SHELL cache must exist here, as
	 * findCache's result is used without a null check.
	 */
	public void restoreBaseVenueFaceColors() {
		ObjectsLookupCache lookupCache = lookupCachesUIService.findCache(Object3DGroup.VENUE_SHELL);
		Collection<Node> venueFaces = lookupCache.getAllObjects();
		for (Node venueFace : venueFaces) {
			if (venueFace instanceof FaceObject) {
				FaceObject fxFace = (FaceObject) venueFace;
				display(fxFace, fxFace.getModelObject().isVisible(), baseMaterial(fxFace));
			}
		}
	}

	private void display(FaceObject fxFace, boolean faceVisible, Material baseMaterial) {
		if (!faceVisible) {
			fxFace.setVisible(false);
			return;
		}
		// Precedence among active modes is DISABLED, then SELECTED, then HIGHLIGHTED, so a face
		// both selected and highlighted shows its SELECTED material; while any render mode is
		// active the base material is ignored, and if none of these three is among them the mesh
		// keeps its current material.
		if (!fxFace.getCurrentRenderModes().isEmpty()) {
			// RenderMode Material
			if (fxFace.getCurrentRenderModes().contains(RenderMode.DISABLED)) {
				this.applyRenderModeMaterial(fxFace, RenderMode.DISABLED);
			}
			else if (fxFace.getCurrentRenderModes().contains(RenderMode.SELECTED)) {
				this.applyRenderModeMaterial(fxFace, RenderMode.SELECTED);
			}
			else if (fxFace.getCurrentRenderModes().contains(RenderMode.HIGHLIGHTED)) {
				this.applyRenderModeMaterial(fxFace, RenderMode.HIGHLIGHTED);
			}
		}
		else if (baseMaterial != null) {
			fxFace.getMainMesh().setMaterial(baseMaterial);
		}
	}

	/**
	 * Falls back to the shared default material when the map has no NORMAL entry.
	 */
	private Material baseMaterial(FaceObject fxFace) {
		Material baseMaterial = fxFace.getMaterialMap().get(RenderMode.NORMAL);
		// if base material not present -> default color
		return (baseMaterial != null ? baseMaterial : getDefaultVenueMaterial());
	}

	public void setDefaultVenueFaceColor(Face face) {
		setVenueFaceBaseColor(face, getDefaultVenueMaterial());
	}

	/**
	 * Unlike restoreBaseVenueFaceColors, this writes the default into each face's NORMAL entry and
	 * sets it on the mesh directly, bypassing render modes and face visibility.
	 */
	public void setVenueFacesToDefaultColor() {
		Material venueColor = getDefaultVenueMaterial();
		ObjectsLookupCache lookupCache = lookupCachesUIService.findCache(Object3DGroup.VENUE_SHELL);
		Collection<Node> venueFaces = lookupCache.getAllObjects();
		for (Node venueFace : venueFaces) {
			if (venueFace instanceof FaceObject) {
				((FaceObject) venueFace).getMaterialMap().put(RenderMode.NORMAL, venueColor);
				((FaceObject) venueFace).getMainMesh().setMaterial(venueColor);
			}
		}
	}

	/**
	 * A render mode with no material in the map leaves the mesh material unchanged.
	 */
	public void applyRenderModeMaterial(FaceObject faceObject, RenderMode renderMode) {
		Material material = faceObject.getMaterialMap().get(renderMode);
		if (material != null) {
			faceObject.getMainMesh().setMaterial(material);
		}
	}

	/**
	 * Created once on first use and then shared by all faces, so a later change to the configured
	 * color is not picked up by this instance.
	 */
	private Material getDefaultVenueMaterial() {
		if (defaultVenueMaterial == null) {
			defaultVenueMaterial = MaterialFactory.createPhongMaterial(userConfig.subsceneFacesColor());
		}
		return defaultVenueMaterial;
	}

}
