package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.microphones.Microphone;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ReceiverPoint;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.scene.base.ModelRepresentation;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractRenderer;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.shape.Sphere;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rendering microphones: the project's microphones as spheres in their colours, cached by their
 * ids, which are the ids of their receiver points. One instance, refreshed by the frequency
 * response tool when it changes the microphones.
 */
@Singleton
public class MicrophoneRenderer extends AbstractRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger(MicrophoneRenderer.class);

    private Project project;

    public MicrophoneRenderer() {
        super("microphone-renderer");
    }


    @Override
    protected void onActivationChanged(boolean activated) {

    }


    @Override
    public void setRootObject(Project project) {
        this.project = project;
        refresh();
    }


    @Override
    public void clear() {
        getCache().clearCache();
        getMicObjectsFxGroup().getChildren().clear();
    }


    @Override
    public void refresh() {
        clear();
        project.getMicrophones().values().forEach(this::showReceiverPoint);
    }


    /**
     * Draws one microphone as a sphere of radius 0.17 in the microphones FX group; selecting it
     * selects a receiver point at the microphone.
     */
    private void showReceiverPoint(Microphone microphone) {
        ReceiverPoint receiverPoint = new ReceiverPoint(microphone.getId());
        receiverPoint.setName(microphone.getName());
        receiverPoint.setVenueFace(microphone.getVenueFace());
        receiverPoint.setPoint(new Point3D(microphone.getX(), microphone.getY(), microphone.getZ()));
        ReceiverPointObject pointMesh = new ReceiverPointObject(receiverPoint);
        pointMesh.setMaterial(MaterialFactory.createPhongMaterial(microphone.getColour()));
        pointMesh.setRadius(0.17);
        pointMesh.setVisible(isActivated());
        pointMesh.connectModelObject();
        getCache().startCaching(microphone.getId(), pointMesh);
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


    /**
     * A microphone sphere, placed at its receiver point when connected.
     */
    private static class ReceiverPointObject extends Sphere implements Selectable, ModelRepresentation<ReceiverPoint> {

        private final ReceiverPoint receiverPoint;

        ReceiverPointObject(ReceiverPoint receiverPoint) {
            this.receiverPoint = receiverPoint;
        }

        @Override
        public ReceiverPoint getModelObject() {
            return receiverPoint;
        }

        @Override
        public void connectModelObject() {
            setTranslateX(receiverPoint.getX());
            setTranslateY(receiverPoint.getY());
            setTranslateZ(receiverPoint.getZ());
        }

        @Override
        public void disconnectModelObject() {
            // The sphere keeps no listener on its point, so there is nothing to release.
        }
    }
}
