/*
 * Recolours venue faces by layer, using a lookup cache that this renderer owns. Activation changes
 * and setRootObject do nothing here.
 */
package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.scene.groups.FaceObject;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;

import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;

/**
 * Renderer for Venue-related objects.
 *
 */
public class VenueRenderer extends AbstractVenueRenderer {

    /**
     * A private cache rather than one found through lookupCachesUIService, so only faces
     * registered in this instance can be recoloured.
     */
    private final ObjectsLookupCache cache = new ObjectsLookupCache();

    public VenueRenderer() {
        super("venue-renderer");
    }

    @Override
    protected void onActivationChanged(boolean activated) {
        // nothing to do
    }

    @Override
    public void setRootObject(Project project) {
        // nothing to do
    }

    @Override
    protected ObjectsLookupCache getCache() {
        return cache;
    }

    /**
     * Builds one material per layer from its colour string and shares it among that layer's faces.
     * Composites that are not faces, and faces with no cached object, are skipped. When a face
     * belongs to several layers, the last layer wins. Storing the material under NORMAL keeps the
     * layer colour when the face returns to its normal render mode.
     */
    public void applyLayerColors(Iterable<Layer> layers) {
        for (final Layer layer : layers) {
            PhongMaterial material = MaterialFactory.createPhongMaterial(Color.valueOf(layer.getColor()));
            for (Composite<?> cmp : layer.getComposites()) {
                if (cmp instanceof Face) {
                    FaceObject fxFace = (FaceObject) cache.findCached(((Face) cmp).getId());
                    if (fxFace != null) {
                        fxFace.getMaterialMap().put(RenderMode.NORMAL, material);
                        fxFace.getMainMesh().setMaterial(material);
                    }
                }
            }
        }
    }
}
