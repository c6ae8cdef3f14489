package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.scene.groups.SpeakerSetupObject;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractRenderer;
import com.evberen.d3.ui.base.services.SelectionUIService;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Sphere;

import javax.inject.Inject;

/**
 * Renders trim height reference point for the selected setup.
 */
@SuppressWarnings("unchecked")
public class TrimHeightRenderer extends AbstractRenderer {

    private static final double TRIM_MARKER_RADIUS = 0.04;

    @Inject
    private SelectionUIService selectionUIService;

    private Group trimHeightGroup;

    public TrimHeightRenderer() {
        super("trim-height-renderer");
    }

    @Override
    public void setRootObject(Project project) {
        trimHeightGroup = new Group();
        uiModel.getMainViewerModel().getSceneGroupList().add(trimHeightGroup);

        // When activated, the marker is drawn for whatever setup is already selected, since the
        // selection listener only reacts to later changes.
        if (isActivated()) {
            createTrimHeight(selectionUIService.getSelectedModelObject(SpeakerSetup.class));
        }
        uiModel.selectionProperty().addListener(selectionChangeListener);
    }

    @Override
    public void clear() {
        uiModel.selectionProperty().removeListener(selectionChangeListener);
        removeTrimHeight(selectionUIService.getSelectedModelObject(SpeakerSetup.class));
        uiModel.getMainViewerModel().getSceneGroupList().remove(trimHeightGroup);
        trimHeightGroup = null;
    }

    @Override
    protected ObjectsLookupCache getCache() {
        return lookupCachesUIService.findCache(Object3DGroup.CENTER_OF_GRAVITY);
    }

    /**
     * Only the trim markers follow the activation; the shared cache also holds the centre of
     * gravity renderer's nodes, which keep their own visibility.
     */
    @Override
    protected boolean isCacheNodeVisible(Node node) {
        return node.getParent() == trimHeightGroup ? super.isCacheNodeVisible(node) : node.isVisible();
    }

    @Override
    protected void onActivationChanged(boolean activated) {
        if (activated) {
            createTrimHeight(selectionUIService.getSelectedModelObject(SpeakerSetup.class));
        }
        else {
            removeTrimHeight(selectionUIService.getSelectedModelObject(SpeakerSetup.class));
        }
    }

    /**
     * The marker is moved from the previously selected setup to the newly selected one; selections
     * that are not setups are ignored.
     */
    private ChangeListener<Selectable> selectionChangeListener = (observable, oldValue, newValue) -> {
        if (!isActivated()) {
            return;
        }

        if (oldValue instanceof SpeakerSetupObject) {
            SpeakerSetup setup = ((SpeakerSetupObject) oldValue).getModelObject();
            removeTrimHeight(setup);
        }

        if (newValue instanceof SpeakerSetupObject) {
            SpeakerSetup setup = ((SpeakerSetupObject) newValue).getModelObject();
            createTrimHeight(setup);
        }
    };

    private PropertyChangedListener setupChangesListener = args -> {
        if (args.getPropertyName().equals("rearranged") || args.getPropertyName().equals("initialised")) {
            // refresh the marker on the FX application thread
            Platform.runLater(() -> updateTrimHeight((SpeakerSetup) args.getSource()));
        }
    };

    /**
     * Starts listening for the specified setup's changes and adds a mark showing the current
     * trim height point.
     *
     * @param setup setup to create trim height marker for
     */
    private void createTrimHeight(SpeakerSetup setup) {
        if (setup == null) {
            return;
        }

        setup.addEntityChangedListener(setupChangesListener);
        updateTrimHeight(setup);
    }

    /**
     * Removes all trim height markers of the specified setup.
     *
     * @param setup setup to remove trim markers for
     */
    private void removeTrimHeight(SpeakerSetup setup) {
        if (setup == null) {
            return;
        }

        setup.removeEntityChangedListener(setupChangesListener);
        getCache().stopCaching(trimCacheKey(setup));

        // The whole group is cleared because it only ever holds the marker of the one selected
        // setup.
        trimHeightGroup.getChildren().clear();
    }

    /**
     * Updates the trim height marker of the specified setup.
     *
     * @param setup setup to update trim height marker for
     */
    private void updateTrimHeight(SpeakerSetup setup) {
        // A deferred update can run after clear() has set the group to null, so the update is
        // skipped in that case.
        if (setup == null || trimHeightGroup == null) {
            return;
        }

        Point trimPoint = setup.getTrimHeight();
        Sphere existing = (Sphere) getCache().findCached(trimCacheKey(setup));
        // Any old marker is removed first so that at most one marker per setup stays in the group
        // and the cache.
        if (existing != null) {
            trimHeightGroup.getChildren().remove(existing);
            getCache().stopCaching(trimCacheKey(setup));
        }

        // No marker is shown for a setup without a trim point or a disabled setup, but the old one
        // is still removed.
        if (trimPoint != null && !setup.isDisabled()) {
            Sphere marker = fx3DFactoryService.createPoint(Color.ORANGE);
            marker.setRadius(TRIM_MARKER_RADIUS);
            marker.setOpacity(.6);
            marker.setTranslateX(trimPoint.getX());
            marker.setTranslateY(trimPoint.getY());
            marker.setTranslateZ(trimPoint.getZ());

            getCache().startCaching(trimCacheKey(setup), marker);
            trimHeightGroup.getChildren().add(marker);
        }
    }

    private static long trimCacheKey(SpeakerSetup setup) {
        // The id is bit-inverted to keep the marker key apart from the setup's own id in the
        // shared CENTER_OF_GRAVITY cache; for example, id 5 gives key -6.
        return ~setup.getId();
    }

}
