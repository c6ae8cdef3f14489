/*
 * Mirrors a project's sound system into a shared JavaFX 3D group and keeps the scene in step with
 * the model. setRootObject builds a SpeakerSetupObject for each speaker setup and fills it with
 * child objects for speakers and single frames; a MultiFrame is split into its sub-frames. Every
 * scene object is stored in one lookup cache keyed by entity id, and all later lookups go through
 * that cache. Structure events add or remove setups, composite devices, speakers and frames.
 * Entity-changed events from setups, sub-groups, frames and speakers update visibility, meshes and
 * highlighting, while render-mode events, UI context changes and the speaker debug setting pick
 * materials or draw modes.
 */
package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractCompositeDevice;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.events.RenderModeEvent;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.scene.groups.SpeakerSetupObject;
import com.evberen.d3.ui.base.model.scene.physical.AbstractPhysicalObject;
import com.evberen.d3.ui.base.model.scene.physical.MechanicalObject;
import com.evberen.d3.ui.base.model.scene.physical.SpeakerObject;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractModelRenderer;
import com.evberen.d3.ui.base.services.DeviceResourcesUIService;
import com.evberen.d3.ui.base.services.utils.ModelFactoryUIService;

import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.paint.Material;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.Mesh;

import javax.inject.Inject;

/**
 * Listens both to the sound system's tree structure and to individual entities, so one instance
 * receives the child added and removed callbacks and the property callbacks for everything it
 * renders.
 */
public class SoundSystemRenderer extends AbstractModelRenderer implements TreeStructureChangedListener, PropertyChangedListener {

    //===== Services
    @Inject private ModelFactoryUIService uiModelFactory;
    /**
     * resourcesService reloads a loudspeaker's mesh when its input routing changes;
     * uiModelFactory, injected above, builds the setup, frame and speaker scene objects.
     */
    @Inject private DeviceResourcesUIService resourcesService;

    //===== Data
    private SoundSystem soundSystem;  // The model
    private Group soundSystemFxGroup; // fx group to hold the model's visual representation

    //===== Lifecycle Events Handlers
    private EventHandler<RenderModeEvent> renderModeListener = event -> {
        // Render-mode events are dropped while the renderer is deactivated. The handler sits on
        // the sound-system group, so events from descendant nodes reach it too, and only
        // physical-object targets get their material recomputed.
        if (!isActivated()) {
            return;
        }
        if (event.getTarget() instanceof AbstractPhysicalObject) {
            handlePhysObjectRenderModeChanged((AbstractPhysicalObject<?>) event.getTarget());
        }
    };

    //===============================================================================
    //========== Initialisation/Finalisation
    //===============================================================================

    @Inject
    public SoundSystemRenderer(UIModel uiModel, D3AppConfig d3Config) {
        // The context and debug-setting listeners registered here live as long as the renderer;
        // clear does not remove them, so both keep firing across project switches.
        super("sound-system-renderer");

        // Listen on context changes to change the colour of the speakers on the scene
        uiModel.contextProperty().addListener((obs, oldVal, context) -> {
            // A null context, or no sound system, is skipped. Any other context recolours all
            // setups and toggles their labels.
            if (context != null && soundSystem != null) {
                // Recomputes the material of every physical child of every setup and shows or
                // hides each setup's 2D label for the new context.
                updateRenderMode();
            }
        });

        // Restyles every physical object in the cache at the moment the setting changes; objects
        // created afterwards are not touched by this listener.
        d3Config.addPropertyChangeListener("speakers.debug", evt -> {
            for (Node node : getCache().getAllObjects()) {
                if (node instanceof AbstractPhysicalObject) {
                    AbstractPhysicalObject<?> physicalObject = (AbstractPhysicalObject<?>) node;
                    // Debug mode draws meshes as wireframe lines with face culling off, so back
                    // faces and inner geometry stay visible; normal mode fills faces and culls
                    // back faces.
                    if (d3Config.isSpeakerDebug()) {
                        physicalObject.setCullFace(CullFace.NONE);
                        physicalObject.setDrawMode(DrawMode.LINE);
                    } else {
                        physicalObject.setCullFace(CullFace.BACK);
                        physicalObject.setDrawMode(DrawMode.FILL);
                    }
                }
            }
        });
    }

    //===============================================================================
    //========== Implementation
    //===============================================================================

    @Override
    protected void onActivationChanged(boolean activated) {
    }

    /**
     * Binds the renderer to a project: drops any previous sound system, hooks the structure
     * listener and render-mode handler, then builds scene objects for the setups already present.
     */
    @Override
    public void setRootObject(Project project) {
        // clear dereferences soundSystem, so it only runs when a previous project was bound.
        if (soundSystem != null) {
            clear();
        }

        this.soundSystem = project.getSoundSystem();
        // The group is found by its fixed SOUND_SYSTEM key, and it must exist before
        // addSpeakerSetup appends setup objects to it.
        this.soundSystemFxGroup = sceneManagerUIService.findFxGroup(Object3DGroup.SOUND_SYSTEM);
        soundSystem.addStructureListener(this);
        soundSystemFxGroup.addEventHandler(RenderModeEvent.RENDER_MODE_CHANGED, renderModeListener);

        // Setups that already exist produce no added events, so they are built here explicitly.
        for (SpeakerSetup setup : soundSystem.getSpeakerSetups()) {
            addSpeakerSetup(setup);
        }
    }

    /**
     * Tears down everything setRootObject built. It needs a bound sound system and sets the field
     * back to null, so it must not run twice without a new setRootObject in between.
     */
    @Override
    public void clear() {
        // Each setup is removed while soundSystem and the cache are still intact, because
        // removeSpeakerSetup reads both.
        for (SpeakerSetup setup : soundSystem.getSpeakerSetups()) {
            removeSpeakerSetup(setup);
        }
        this.soundSystem.removeStructureListener(this);
        this.soundSystemFxGroup.removeEventHandler(RenderModeEvent.RENDER_MODE_CHANGED, renderModeListener);

        // After the per-setup teardown, any labels, group children and cache entries that remain
        // are wiped wholesale.
        uiModel.getMainViewerModel().detachAll2DLabels();
        sceneManagerUIService.clearFxGroup(Object3DGroup.SOUND_SYSTEM);
        this.soundSystem = null;
        getCache().clearCache();
    }


    //===============================================================================
    //========== Model structure changes handling
    //===============================================================================

    @Override
    public void handleChildAddedEvent(StructureChangedArgs<?> args) {
        // The type checks run in this order, so an entity matching several of these types takes
        // the first branch that fits.
        if (args.getEntity() instanceof SpeakerSetup) {
            SpeakerSetup setup = (SpeakerSetup)args.getEntity();
            addSpeakerSetup(setup);

        } else if (args.getEntity() instanceof AbstractCompositeDevice) {
            // A composite device's direct parent is cast to SpeakerSetup, so composites must sit
            // directly under a setup. Speakers and frames may be nested deeper and use the setup
            // the event reports instead.
            SpeakerSetup setup = (SpeakerSetup) args.getDirectParent();
            AbstractCompositeDevice cmpDevice = (AbstractCompositeDevice) args.getEntity();
            addCompositeDevice(setup, cmpDevice);

        } else if (args.getEntity() instanceof AbstractSpeaker) {
            SpeakerSetup setup = args.getSpeakerSetup();
            addSpeaker(setup, (AbstractSpeaker) args.getEntity());

        } else if (args.getEntity() instanceof AbstractMechanicalPart) {
            SpeakerSetup setup = args.getSpeakerSetup();
            addMechanicalPart(setup, (AbstractMechanicalPart) args.getEntity());
        }
    }

    /**
     * Builds one setup's scene object and all its children, attaches its 2D label, and subscribes
     * to the setup and its sub-groups.
     */
    private void addSpeakerSetup(SpeakerSetup setup) {
        SpeakerSetupObject speakerSetupObject = uiModelFactory.createSetup(setup);
        // The object is visible only when the renderer is active and the setup is not disabled. It
        // is cached under the setup id right after this, before any child is added, because
        // addSingleFrame and addSpeaker find their parent through that cache entry.
        speakerSetupObject.setVisible(activated && !setup.isDisabled());

        // Speaker Setup Object Listening and rendering behaviour
        getCache().startCaching(setup.getId(), speakerSetupObject);
        speakerSetupObject.connectModelObject();
        // Setup objects are direct children of the sound-system group; frames and speakers are
        // added beneath them.
        soundSystemFxGroup.getChildren().add(speakerSetupObject);

        // Add mechanics and speakers
        for (AbstractEntity entity : setup.getConnectionList()) {
            // Connection-list order becomes child order, since each helper below appends at the
            // current end of the setup object's children.
            if (entity instanceof AbstractMechanicalPart) {
                AbstractMechanicalPart abstractMechanicalPart = (AbstractMechanicalPart) entity;
                addMechanicalPart(setup, abstractMechanicalPart);
            } else if (entity instanceof AbstractCompositeDevice) {
                addCompositeDevice(setup, (AbstractCompositeDevice) entity);
            } else if (entity instanceof AbstractSpeaker) {
                AbstractSpeaker abstractSpeaker = (AbstractSpeaker) entity;
                addSpeaker(setup, abstractSpeaker);
            }
        }

        // Add 2D Label
        uiModel.getMainViewerModel().attach2DLabel(speakerSetupObject, speakerSetupObject.getInfoPane());
  
        // Register to entity changes
        setup.addEntityChangedListener(this);
        // Only the setup and its sub-groups are subscribed here; frames and speakers subscribe
        // themselves in addSingleFrame and addSpeaker.
        for (AbstractEntity entity : setup.getConnectionList()) {
            if (entity instanceof SubGroup) {
                SubGroup subGroup = (SubGroup)entity;
                subGroup.addEntityChangedListener(this);
            }
        }
    }

    private void addMechanicalPart(SpeakerSetup setup, AbstractMechanicalPart part) {
        // A MultiFrame expands into its single frames, each appended in turn. Any other part is
        // cast to SingleFrame, so those two are the only mechanical kinds this method accepts.
        if (part instanceof MultiFrame) {
            MultiFrame multiFrame = (MultiFrame) part;
            for (SingleFrame subPart : multiFrame.getSubParts()) {
                addSingleFrame(setup, subPart);
            }
        } else {
            addSingleFrame(setup, (SingleFrame) part);
        }
    }

    private void addMechanicalPart(SpeakerSetup setup, AbstractMechanicalPart part, int index) {
        if (part instanceof MultiFrame) {
            MultiFrame multiFrame = (MultiFrame) part;
            // Sub-frames take consecutive slots starting at index; for example, index 3 with two
            // sub-frames places them at 3 and 4.
            int startIndexOffset = 0;
            for (SingleFrame subPart : multiFrame.getSubParts()) {
                addSingleFrame(setup, subPart, index + startIndexOffset++);
            }
        } else {
            addSingleFrame(setup, (SingleFrame) part, index);
        }
    }

    private void addSingleFrame(SpeakerSetup setup, SingleFrame frame) {
        // Appends at the end: the index is the current child count, so a setup object with 4
        // children receives the frame at index 4.
        SpeakerSetupObject speakerSetupObject = (SpeakerSetupObject) getCache().findCached(setup.getId());
        addSingleFrame(setup, frame, speakerSetupObject.getChildrenObjects().size());
    }

    private void addSingleFrame(SpeakerSetup setup, SingleFrame frame, int index) {
        // The frame is built from the setup's library id. Its visibility follows only the
        // activation flag, not the setup's disabled flag.
        MechanicalObject mechanicalObject = uiModelFactory.createFrame(setup.getLibraryId(), frame);
        mechanicalObject.setVisible(activated);
        getCache().startCaching(frame.getId(), mechanicalObject);
        mechanicalObject.connectModelObject();
        SpeakerSetupObject speakerSetupObject = (SpeakerSetupObject) getCache().findCached(setup.getId());
        speakerSetupObject.addChildObject(index, mechanicalObject);
        // Subscribing lets highlight changes on this frame reach handleEntityChangedEvent.
        frame.addEntityChangedListener(this);
    }

    /**
     * A composite device adds no scene object of its own; each of its speakers is appended as a
     * direct child of the setup object.
     */
    private void addCompositeDevice(SpeakerSetup setup, AbstractCompositeDevice<AbstractSpeaker> compositeDevice) {
        List<AbstractSpeaker> speakers = compositeDevice.getSpeakers();
        for (AbstractSpeaker speaker : speakers) {
            addSpeaker(setup, speaker);
        }
    }

    private void addSpeaker(SpeakerSetup setup, AbstractSpeaker speaker) {
        // Appends at the end of the setup object's children, in the same way as addSingleFrame.
        SpeakerSetupObject speakerSetupObject = (SpeakerSetupObject) getCache().findCached(setup.getId());
        addSpeaker(setup, speaker, speakerSetupObject.getChildrenObjects().size());
    }

    private void addSpeaker(SpeakerSetup setup, AbstractSpeaker speaker, int index) {
        // A speaker already cached under its id is reused rather than rebuilt; only a speaker not
        // yet cached gets a new object, which is then cached and connected.
        SpeakerObject speakerObject = (SpeakerObject) getCache().findCached(speaker.getId());

        if (speakerObject == null) {
            speakerObject = uiModelFactory.createSpeaker(setup, speaker);
            speakerObject.setVisible(activated);
            getCache().startCaching(speaker.getId(), speakerObject);
            speakerObject.connectModelObject();
        }

        // The parent is looked up again because the setup object is only held in the cache.
        SpeakerSetupObject speakerSetupObject = (SpeakerSetupObject) getCache().findCached(setup.getId());
        speakerSetupObject.addChildObject(index, speakerObject);
        speaker.addEntityChangedListener(this);
    }

    /**
     * Mirrors handleChildAddedEvent, with the same type order and the same rule for finding the
     * setup.
     */
    @Override
    public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
        if (args.getEntity() instanceof SpeakerSetup) {
            SpeakerSetup setup = (SpeakerSetup)args.getEntity();
            removeSpeakerSetup(setup);

        } else if (args.getEntity() instanceof AbstractCompositeDevice) {
            SpeakerSetup setup = (SpeakerSetup) args.getDirectParent();
            AbstractCompositeDevice compositeDevice = (AbstractCompositeDevice) args.getEntity();
            removeCompositeDevice(setup, compositeDevice);

        } else if (args.getEntity() instanceof AbstractSpeaker) {
            SpeakerSetup setup = args.getSpeakerSetup();
            AbstractSpeaker speaker = ((AbstractSpeaker) args.getEntity());
            removeSpeaker(setup, speaker);

        } else if (args.getEntity() instanceof AbstractMechanicalPart) {
            SpeakerSetup setup = args.getSpeakerSetup();
            removeMechanicalPart(setup, (AbstractMechanicalPart) args.getEntity());
        }
    }

    /**
     * Unsubscribes first, then detaches the setup object from the model, its label and the group,
     * removes its children, and drops its own cache entry last.
     */
    private void removeSpeakerSetup(SpeakerSetup setup) {
        for (AbstractEntity entity : setup.getConnectionList()) {
            if (entity instanceof SubGroup) {
                SubGroup subGroup = (SubGroup)entity;
                subGroup.removeEntityChangedListener(this);
            }
        }
        setup.removeEntityChangedListener(this);

        // The setup object must still be cached here; the child removals below look it up again.
        SpeakerSetupObject speakerSetupObject = (SpeakerSetupObject) getCache().findCached(setup.getId());
        speakerSetupObject.disconnectModelObject();
        uiModel.getMainViewerModel().detach2DLabel(speakerSetupObject);
        soundSystemFxGroup.getChildren().remove(speakerSetupObject);

        // Remove mechanics, composite devices and speakers
        for (AbstractEntity entity : setup.getConnectionList()) {
            // Each child removal looks up the setup object through the cache, which is why its
            // entry is still present at this point.
            if (entity instanceof AbstractMechanicalPart) {
                removeMechanicalPart(setup, (AbstractMechanicalPart) entity);
            } else if (entity instanceof AbstractCompositeDevice) {
                removeCompositeDevice(setup, (AbstractCompositeDevice) entity);
            } else if (entity instanceof AbstractSpeaker) {
                removeSpeaker(setup, (AbstractSpeaker) entity);
            }
        }

        // Dropping the entry last keeps the setup object reachable for every child removal above.
        getCache().stopCaching(setup.getId());
    }

    private void removeMechanicalPart(SpeakerSetup setup, AbstractMechanicalPart part) {
        // Same split as addMechanicalPart: a MultiFrame is removed through its sub-frames, and
        // anything else is removed directly.
        if (part instanceof MultiFrame) {
            MultiFrame multiFrame = (MultiFrame) part;
            for (SingleFrame subPart : multiFrame.getSubParts()) {
                removeSingleFrame(setup, subPart);
            }
        } else {
            removeSingleFrame(setup, part);
        }
    }

    private void removeSingleFrame(SpeakerSetup setup, AbstractMechanicalPart part) {
        // The listener is removed before the cache lookup, so it is released even when no scene
        // object was cached for this part.
        part.removeEntityChangedListener(this);
        // stopCaching yields the removed object. When it yields null, nothing is in the scene to
        // disconnect or detach.
        MechanicalObject mechanicalObject = (MechanicalObject) getCache().stopCaching(part.getId());
        if (mechanicalObject != null) {
            mechanicalObject.disconnectModelObject();
            SpeakerSetupObject speakerSetupObject = (SpeakerSetupObject) getCache().findCached(setup.getId());
            speakerSetupObject.removeChildObject(mechanicalObject);
        }
    }

    /**
     * Removes each speaker of the composite from the setup object, matching addCompositeDevice,
     * which added them as direct children.
     */
    private void removeCompositeDevice(SpeakerSetup setup, AbstractCompositeDevice compositeDevice) {
        List<AbstractSpeaker> cabinets = compositeDevice.getSpeakers();
        for (AbstractSpeaker cabinet : cabinets) {
            removeSpeaker(setup, cabinet);
        }
    }

    private void removeSpeaker(SpeakerSetup setup, AbstractSpeaker speaker) {
        // As with frames, the listener goes first, and a speaker with no cached object is
        // otherwise left alone.
        speaker.removeEntityChangedListener(this);
        SpeakerObject speakerObject = (SpeakerObject) getCache().stopCaching(speaker.getId());
        if (speakerObject != null) {
            speakerObject.disconnectModelObject();
            SpeakerSetupObject speakerSetupObject = (SpeakerSetupObject) getCache().findCached(setup.getId());
            speakerSetupObject.removeChildObject(speakerObject);
        }
    }

    //===============================================================================
    //========== Model field changes handling
    //===============================================================================

    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        // Dispatches on the source type and then on the property name; any other combination is
        // ignored.
        if (args.getSource() instanceof SpeakerSetup) {
            SpeakerSetup setup = (SpeakerSetup) args.getSource();
            switch (args.getPropertyName()) {
            // Once a setup reports initialised, its children's materials and its label visibility
            // are recomputed.
            case "initialised":
                updateRenderMode(setup);
                break;
            case "disabled":
                // The setup object may not be cached, for example if the event arrives after
                // removal, so a missing object is skipped.
                SpeakerSetupObject speakerSetupObject = (SpeakerSetupObject) getCache().findCached(setup.getId());
                if (speakerSetupObject != null) {
                    boolean visible = activated && !setup.isDisabled();
                    speakerSetupObject.setVisible(visible);
                    // The position marker is shown only while the setup is visible and selected; a
                    // disabled setup hides it even when selected.
                    boolean selected = speakerSetupObject.getCurrentRenderModes().contains(RenderMode.SELECTED);
                    FxUtils.toggleControl(speakerSetupObject.getPositionMarker(), visible && selected);
                }
                break;
            }
        } else if (args.getSource() instanceof AbstractSpeaker) {
            AbstractSpeaker speaker = (AbstractSpeaker) args.getSource();
            // speakerObject can be null here. Both branches below check for that.
            SpeakerObject speakerObject = (SpeakerObject) getCache().findCached(speaker.getId());
            switch (args.getPropertyName()) {
            case "inputRoutingId":
                // Only loudspeakers with a cached scene object get a new mesh, loaded from their
                // library id and the loudspeaker itself, since the routing change can alter the
                // geometry to show.
                if (args.getSource() instanceof Loudspeaker && speakerObject != null) {
                    Loudspeaker loudspeaker = (Loudspeaker) args.getSource();

                    String libraryId = loudspeaker.getLibraryId();
                    Mesh mesh = resourcesService.loadMesh(libraryId, loudspeaker);
                    speakerObject.setMesh(mesh);
                }
                break;
            case "highlighted":
                RenderMode renderMode = RenderMode.HIGHLIGHTED;
                // The new value must be a non-null Boolean. True adds the HIGHLIGHTED mode and
                // false removes it; the material itself is chosen when the render-mode event
                // reaches renderModeListener.
                boolean add = (Boolean)args.getNewValue();
                if (speakerObject != null) {
                    if (add) {
                        speakerObject.addRenderMode(renderMode);
                    } else {
                        speakerObject.removeRenderMode(renderMode);
                    }
                }
                break;
            }
        } else if (args.getSource() instanceof AbstractMechanicalPart) {
            // Frames react only to highlight changes, handled the same way as for speakers.
            AbstractMechanicalPart part = (AbstractMechanicalPart) args.getSource();
            switch (args.getPropertyName()) {
            case "highlighted":
                RenderMode renderMode = RenderMode.HIGHLIGHTED;
                boolean add = (Boolean)args.getNewValue();
                MechanicalObject mechanicalObject = (MechanicalObject) getCache().findCached(part.getId());
                if (mechanicalObject != null) {
                    if (add) {
                        mechanicalObject.addRenderMode(renderMode);
                    } else {
                        mechanicalObject.removeRenderMode(renderMode);
                    }
                }
                break;
            }
        }
    }

    /**
     * Update list of objects based on changes, reusing already present objects where possible
     */
    private void updateSpeakerSetup(SpeakerSetup setup) {
        SpeakerSetupObject speakerSetupObject = (SpeakerSetupObject) getCache().findCached(setup.getId());
        List<Node> uiNodes = List.copyOf(speakerSetupObject.getChildren());
        List<Connectable> newConnectables = (new SpeakerSetupWrapper(setup)).getConnectibles();

        // Remove what's not needed
        for (Node node : uiNodes) {
            Connectable connectable = getConnectable(node);
            if (!newConnectables.contains(connectable)) {
                if (node instanceof SpeakerObject) {
                    removeSpeaker(setup, (AbstractSpeaker) connectable);
                } else if (node instanceof MechanicalObject) {
                    removeMechanicalPart(setup, (AbstractMechanicalPart) connectable);
                }
            }
        }

        // Add what's needed, matching it with already present objects
        for (int i = 0; i < newConnectables.size(); i++) {
            uiNodes = speakerSetupObject.getChildren();
            Connectable newConnectable = newConnectables.get(i);
            if (i < uiNodes.size()) {
                Connectable curConnectable = getConnectable(uiNodes.get(i));
                if (!newConnectable.equals(curConnectable)){
                    if (newConnectable instanceof AbstractSpeaker) {
                        addSpeaker(setup, (AbstractSpeaker) newConnectable, i);
                    } else if (newConnectable instanceof AbstractMechanicalPart) {
                        addMechanicalPart(setup, (AbstractMechanicalPart) newConnectable, i);
                    }
                }
            } else {
                if (newConnectable instanceof AbstractSpeaker) {
                    addSpeaker(setup, (AbstractSpeaker) newConnectable);
                } else if (newConnectable instanceof AbstractMechanicalPart) {
                    addMechanicalPart(setup, (AbstractMechanicalPart) newConnectable);
                }
            }
        }
    }

    private Connectable getConnectable(Node node) {
        if (node instanceof SpeakerObject) {
            SpeakerObject speakerObject = (SpeakerObject) node;
            AbstractSpeaker speaker = speakerObject.getModelObject();
            return speaker;
        } else if (node instanceof MechanicalObject) {
            MechanicalObject mechanicalObject = (MechanicalObject) node;
            AbstractMechanicalPart mechanicalPart = mechanicalObject.getModelObject();
            if (mechanicalPart instanceof Connectable) {
                return (Connectable) mechanicalPart;
            }
        }
        throw new IllegalArgumentException("Not a connectable: "+node);
    }

    //===============================================================================
    //========== Private Auxiliary methods
    //===============================================================================

    private void updateRenderMode() {
        // Applies the per-setup refresh to every setup of the bound sound system, so soundSystem
        // must be set.
        for (SpeakerSetup setup : soundSystem.getSpeakerSetups()) {
            updateRenderMode(setup);
        }
    }

    private void updateRenderMode(SpeakerSetup setup) {
        // The setup object must be cached. Only its physical children are restyled; other nodes
        // are skipped.
        SpeakerSetupObject speakerSetupObject = (SpeakerSetupObject)getCache().findCached(setup.getId());
        for (Node child : speakerSetupObject.getChildren()) {
            if (child instanceof AbstractPhysicalObject<?>) {
                handlePhysObjectRenderModeChanged((AbstractPhysicalObject<?>) child);
            }
        }
        // The label lookup can return null when no label is attached, so the visibility update is
        // skipped in that case.
        Region region = uiModel.getMainViewerModel().get2DLabel(speakerSetupObject);
        if (region != null) {
            // The label is hidden in the VENUE context and for disabled setups; otherwise it is
            // shown.
            region.setVisible(!UIContext.VENUE.equals(uiModel.getContext()) && !setup.isDisabled() );
        }
    }

    private void handlePhysObjectRenderModeChanged(AbstractPhysicalObject<?> physicalObject) {
        // In the VENUE context every object gets the DISABLED material whatever its modes.
        // Otherwise HIGHLIGHTED beats SELECTED, which beats NORMAL: an object with modes
        // {SELECTED, HIGHLIGHTED} gets the HIGHLIGHTED material, and one with neither gets NORMAL.
        if (UIContext.VENUE.equals(uiModel.getContext())) {
            Material material = physicalObject.getMaterialMap().get(RenderMode.DISABLED);
            physicalObject.setMaterial(material);
        } else {
            if (physicalObject.getCurrentRenderModes().contains(RenderMode.HIGHLIGHTED)) {
                Material material = physicalObject.getMaterialMap().get(RenderMode.HIGHLIGHTED);
                physicalObject.setMaterial(material);
            } else if (physicalObject.getCurrentRenderModes().contains(RenderMode.SELECTED)) {
                Material material = physicalObject.getMaterialMap().get(RenderMode.SELECTED);
                physicalObject.setMaterial(material);
            } else {
                Material material = physicalObject.getMaterialMap().get(RenderMode.NORMAL);
                physicalObject.setMaterial(material);
            }
        }
    }

    /**
     * Every call fetches the SOUND_SYSTEM cache from the service, so all helpers share one cache
     * keyed by entity id.
     */
    @Override
    protected ObjectsLookupCache getCache() {
        return lookupCachesUIService.findCache(Object3DGroup.SOUND_SYSTEM);
    }
}
