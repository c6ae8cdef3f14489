package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.d3.model.project.Project;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractRenderer;

import javafx.scene.Group;
import javafx.scene.shape.Sphere;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rendering microphones
 */
public class MicrophoneRenderer extends AbstractRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger(MicrophoneRenderer.class);


    public MicrophoneRenderer() {
        super("microphone-renderer");
    }


    @Override
    protected void onActivationChanged(boolean activated) {

    }


    @Override
    public void setRootObject(Project project) {

    }


    @Override
    public void clear() {

    }


    /**
     * Draws one receiver point as a sphere of radius 0.17 in the microphones FX group.
     */
    private void showReceiverPoint(double x, double y, double z) {
        Sphere pointMesh = fx3DFactoryService.createPoint();
        pointMesh.setRadius(0.17);
        pointMesh.setTranslateX(x);
        pointMesh.setTranslateY(y);
        pointMesh.setTranslateZ(z);
        getMicObjectsFxGroup().getChildren().add(pointMesh);
    }


    @Override
    protected ObjectsLookupCache getCache() {
        return lookupCachesUIService.findCache(Object3DGroup.MICROPHONES);
    }


    /**
     * Looked up on every call, so it follows whatever group the scene manager currently holds.
     */
    private Group getMicObjectsFxGroup() {
        return sceneManagerUIService.findFxGroup(Object3DGroup.MICROPHONES);
    }


}
