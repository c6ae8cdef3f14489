/*
 * Paints the existing venue faces either with their layer's colour or with a material for their
 * creation origin, chosen by the venue render mode in UIModel. It adds no scene nodes, so it has
 * no lookup cache. setRootObject mirrors the shell's layers into a list that also reports colour
 * and membership edits. It listens to each layer's composites, to the render mode property and to
 * face render-mode events on the venue group. Every change routes back to repainting single faces,
 * a layer, or everything through refresh.
 */
package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.events.RenderModeEvent;
import com.evberen.d3.ui.base.model.scene.base.VenueRenderMode;
import com.evberen.d3.ui.base.model.scene.groups.FaceObject;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractModelRenderer;
import com.evberen.d3.ui.base.rendering.utils.VenueRenderHelper;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renderizza le {@linkplain com.evberen.d3.model.project.venue.layers.Layer layer} oppure
 * le origini delle superfici nella {@linkplain com.evberen.d3.model.project.venue.VenueShell geometria della venue}.</p>
 * In base al {@linkplain VenueRenderMode modo di rendering} della scena viene applicato il
 * colore alle facce della venue in modo opportuno.
 *
 */
public class LayerAndOriginRenderer extends AbstractModelRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(LayerAndOriginRenderer.class);
    @Inject
    private UIModel uiModel;
    @Inject
    private VenueService venueService;
    @Inject
    private VenueRenderHelper venueRenderHelper;
    /**
     * The native material paints NATIVE and DISPLAY_2 faces and is the fallback for a layer
     * without a colour. The second material paints SKETCH_UP faces.
     */
    @Inject
    @Named("faceMaterial")
    private Material NATIVE_FACE_MATERIAL;
    @Inject
    @Named("suFaceMaterial")
    private Material SU_FACE_MATERIAL;
    private Project project;
    private ObservableList<Layer> layers;
    /**
     * Repaints only the face object whose render mode changed, and does nothing while inactive.
     */
    private EventHandler<RenderModeEvent> renderModeListener = event -> {
        if (!isActivated()) {
            return;
        }
        if (event.getTarget() instanceof FaceObject) {
            handlePhysObjectRenderModeChanged((FaceObject) event.getTarget());
        }
    };
    /**
     * Any switch between layer and origin mode redraws every face through refresh.
     */
    private ChangeListener<VenueRenderMode> venueRenderModeListener =
            (obs, oldVal, newVal) -> {
                refresh();
            };

    private boolean isLayerMode() {
        return uiModel.getVenueRenderMode() == VenueRenderMode.LAYER;
    }
    /**
     * One listener is shared by every layer's composites list. The owning layer is found once by
     * list identity, because all sub-changes come from the same list. Any addition repaints that
     * whole layer, while removed faces get the default colour. Outside layer mode it does nothing.
     */
    private ListChangeListener<Composite<?>> layerListener = c -> {
        if (!isLayerMode()) {
            return;
        }
        Layer changed = findLayerByComposites(c.getList());

        while (c.next()) {
            if (!c.getAddedSubList().isEmpty()) {
                if (changed != null) {
                    applyLayerColorToVenueFaces(changed);
                }
            }
            for (Composite<?> composite : c.getRemoved()) {
                if (composite instanceof Face) {
                    venueRenderHelper.setDefaultVenueFaceColor((Face) composite);
                }
            }
        }
    };

    private Layer findLayerByComposites(ObservableList<? extends Composite<?>> composites) {
        if (layers != null) {
            for (Layer layer : layers) {
                // Identity (==) is used rather than equals, so two layers with equal composite
                // lists are not confused. The result is null when no layer matches or after clear
                // has set layers to null.
                if (layer.getComposites() == composites) {
                    return layer;
                }
            }
        }
        return null;
    }

    /**
     * Costruttore.
     */
    public LayerAndOriginRenderer() {
        super("layers-renderer");
    }

    @Override
    protected void onActivationChanged(boolean activated) {
        // Deactivation resets every venue face, not only faces in layers.
        if (activated) {
            refresh();
        } else {
            venueRenderHelper.setVenueFacesToDefaultColor();
        }
    }

    @Override
    public void setRootObject(Project project) {
        this.project = project;

        ObservableList<Layer> layerList = project.getVenueShell().getLayers();
        // The extractor makes an edit to a layer's colour or to its composites list fire an update
        // change. bindContent then copies the shell's layers one way into this list.
        this.layers = FXCollections.observableArrayList(
                c -> new Observable[]{c.colorProperty(), c.getComposites()});
        Bindings.bindContent(layers, layerList);

        // Added after bindContent, so the initial copy fires nothing here. The loop below attaches
        // layerListener to the layers already present.
        layers.addListener((ListChangeListener<? super Layer>) change -> {
            if (!isActivated()) {
                return;
            }
            while (change.next()) {
                if (change.wasAdded()) {
                    for (Layer layer : change.getAddedSubList()) {
                        layer.getComposites().addListener(layerListener);
                    }
                } else if (change.wasRemoved()) {
                    for (Layer layer : change.getRemoved()) {
                        layer.getComposites().removeListener(layerListener);
                    }
                }
                // Listeners are attached and detached in either mode, but painting happens only in
                // layer mode.
                if (!isLayerMode()) {
                    continue;
                }
                if (change.wasAdded()) {
                    for (Layer layer : change.getAddedSubList()) {
                        applyLayerColorToVenueFaces(layer);
                    }
                } else if (change.wasRemoved()) {
                    for (Layer layer : change.getRemoved()) {
                        applyDefaultColorToVenueFaces(layer);
                    }
                } else if (change.wasUpdated()) {
                    // The update range is half open. For example, from 2 and to 4 repaints the
                    // layers at indices 2 and 3.
                    for (int i = change.getFrom(); i < change.getTo(); i++) {
                        applyLayerColorToVenueFaces(change.getList().get(i));
                    }
                }
            }

        });
        for (Layer layer : layers) {
            layer.getComposites().addListener(layerListener);
        }
        uiModel.venueRenderModeProperty().addListener(venueRenderModeListener);

        Group fxVenueGroup = sceneManagerUIService.findFxGroup(Object3DGroup.VENUE_SHELL);
        fxVenueGroup.addEventHandler(RenderModeEvent.RENDER_MODE_CHANGED, renderModeListener);
    }

    @Override
    public void clear() {
        uiModel.venueRenderModeProperty().removeListener(venueRenderModeListener);
        Group fxVenueGroup = sceneManagerUIService.findFxGroup(Object3DGroup.VENUE_SHELL);
        fxVenueGroup.removeEventHandler(RenderModeEvent.RENDER_MODE_CHANGED, renderModeListener);

        // layers is set to null afterwards, so the null checks in later painting calls make them
        // no-ops. project is kept.
        for (Layer layer : layers) {
            layer.getComposites().removeListener(layerListener);
        }
        layers = null;
    }

    @Override
    public void refresh() {
        if (activated) {
            if (isLayerMode()) {
                // Resetting every face first clears colours left on faces that are no longer in
                // any layer, before each layer is painted.
                venueRenderHelper.setVenueFacesToDefaultColor();
                applyLayersColorsToVenueFaces();
            } else {
                applySurfaceOriginColorsToVenueFaces();
            }
        } else {
            applyDefaultColorToVenueFaces();
        }
    }

    @Override
    protected ObjectsLookupCache getCache() {
        // No auxiliary nodes are created, so there is no cache to return.
        return null;
    }

    private void handlePhysObjectRenderModeChanged(FaceObject faceObject) {
        Face face = faceObject.getModelObject();
        // In layer mode, a face outside every layer gets the default colour. Otherwise the face
        // gets its origin material.
        if (isLayerMode()) {
            Layer layer = venueService.getLayer(face);
            if (layer != null) {
                Material material = layerMaterial(layer);
                venueRenderHelper.setVenueFaceBaseColor(face, material);
            } else {
                venueRenderHelper.setDefaultVenueFaceColor(face);
            }
        } else {
            applySurfaceOriginColorToVenueFace(face);
        }
    }

    private void applyDefaultColorToVenueFaces() {
        if (layers != null) {
            for (Layer layer : layers) {
                applyDefaultColorToVenueFaces(layer);
            }
        }
    }

    private void applyDefaultColorToVenueFaces(Layer layer) {
        for (Composite<?> cmp : layer.getComposites()) {
            if (cmp instanceof Face) {
                venueRenderHelper.setDefaultVenueFaceColor((Face) cmp);
            }
        }
    }

    private void applyLayersColorsToVenueFaces() {
        if (layers != null) {
            for (Layer layer : layers) {
                applyLayerColorToVenueFaces(layer);
            }
        }
    }

    /**
     * Returns the material used to paint every face belonging to the given layer. A layer
     * without a colour (null or blank) falls back to the native default face material.
     *
     * @param layer the layer
     * @return the material to apply to its faces
     */
    private Material layerMaterial(Layer layer) {
        String color = layer.getColor();
        if (color == null || color.isBlank()) {
            LOGGER.warn("Layer '{}' has no colour; painting its faces with the default face material.",
                    layer.getName());
            return NATIVE_FACE_MATERIAL;
        }
        // Color.valueOf accepts web and CSS colour strings and throws IllegalArgumentException for
        // text it cannot parse. Each call builds a new material.
        return MaterialFactory.createPhongMaterial(Color.valueOf(color));
    }

    private void applyLayerColorToVenueFaces(Layer layer) {
        // One material is built per layer and shared by all of its faces.
        Material material = layerMaterial(layer);
        for (Composite<?> cmp : layer.getComposites()) {
            if (cmp instanceof Face) {
                venueRenderHelper.setVenueFaceBaseColor((Face) cmp, material);
            }
        }
    }

    private void applySurfaceOriginColorsToVenueFaces() {
        // GroupWrapper collects every face under the shell root, whether or not it belongs to a
        // layer.
        GroupWrapper groupWr = new GroupWrapper(project.getVenueShell().getRoot());
        for (Face face : groupWr.getAllFaces()) {
            applySurfaceOriginColorToVenueFace(face);
        }
    }

    private void applySurfaceOriginColorToVenueFace(Face face) {
        switch (face.getCreationOrigin()) {
            case NATIVE:
            case DISPLAY_2:
                venueRenderHelper.setVenueFaceBaseColor(face, NATIVE_FACE_MATERIAL);
                break;
            case SKETCH_UP:
                venueRenderHelper.setVenueFaceBaseColor(face, SU_FACE_MATERIAL);
                break;

            // Any other creation origin leaves the face's current colour unchanged.
            default:
                break;
        }
    }
}
