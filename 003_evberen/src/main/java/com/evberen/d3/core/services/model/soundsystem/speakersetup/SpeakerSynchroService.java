/*
 * Mirrors edits between the speaker setups that share a symmetry group. A change to one setup's
 * turn, tilt, deployment, limit, frames or cabinet counts is copied to its partner setup, and so
 * is a change to an array cabinet's tilt angle. Each handler first finds the partner and detaches
 * this service's listeners from it. It then applies the change through the orientation or
 * configuration service that the factory returns for the source's speaker type, and reattaches the
 * listeners. Detaching first means the partner's own change events are not handled here and copied
 * back onto the source.
 */
package com.evberen.d3.core.services.model.soundsystem.speakersetup;

import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.ConfigurationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.OrientationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.utils.SpeakerSetupServiceFactory;
import com.evberen.d3.model.base.events.PropertyChange;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.devices.Array;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractAudioDevice;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.services.ProjectModelService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The same instance listens for both property changes and structure changes on each synchronised
 * setup, so registering and unregistering pass `this` for both kinds.
 */
public class SpeakerSynchroService implements PropertyChangedListener, TreeStructureChangedListener {

    @Inject
    private ProjectModelService projectModelService;

    @Inject
    private SpeakerSetupServiceFactory serviceFactory;

    @Inject
    private SymmetryService symmetryService;

    private PropertyChangedListener symmetryGroupListener = args -> {
        if (args.isChanged("relatedSpeakerList", PropertyChange.ADDED)) {
            SpeakerSetup newValue = (SpeakerSetup)args.getNewValue();

        } else if (args.isChanged("relatedSpeakerList", PropertyChange.REMOVED)) {
            SpeakerSetup newValue = (SpeakerSetup)args.getNewValue();
        }
    };

    /**
     * Hooks symmetryGroupListener onto every group added to symmetryList and unhooks it on
     * removal; in both cases the group is read from getNewValue.
     */
    private PropertyChangedListener symmetryListListener = args -> {
        if (args.isChanged("symmetryList", PropertyChange.ADDED)) {
            SymmetryGroup group = (SymmetryGroup)args.getNewValue();
            group.addEntityChangedListener(symmetryGroupListener);
        } else if (args.isChanged("symmetryList", PropertyChange.REMOVED)) {
            SymmetryGroup group = (SymmetryGroup)args.getNewValue();
            group.removeEntityChangedListener(symmetryGroupListener);
        }
    };

    /**
     * Only cabinets inside Array devices get cabinetListener; other device types are skipped. The
     * setup-level listeners are added last, undoing unregisterSpeakerSetupListeners in reverse
     * order.
     */
    private void registerSpeakerSetupListeners(SpeakerSetup setup) {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        List<AbstractAudioDevice> devices = wrapper.getDevices();

        for (AbstractAudioDevice device: devices) {
            if (device instanceof Array) {
                Array array = (Array)device;
                List<Cabinet> speakers = array.getSpeakers();
                for (int i = 0; i < speakers.size(); i++) {
                    Cabinet cabinet = speakers.get(i);
                    cabinet.addEntityChangedListener(cabinetListener);
                }
            }
        }

        setup.addEntityChangedListener(this);
        setup.addStructureListener(this);
    }

    /**
     * Called on the partner before it is changed, so the partner's resulting events do not start a
     * second synchronisation back toward the source.
     */
    private void unregisterSpeakerSetupListeners(SpeakerSetup setup) {
        setup.removeEntityChangedListener(this);
        setup.removeStructureListener(this);

        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        List<AbstractAudioDevice> devices = wrapper.getDevices();

        for (AbstractAudioDevice device: devices) {
            if (device instanceof Array) {
                Array array = (Array)device;
                List<Cabinet> speakers = array.getSpeakers();
                for (int i = 0; i < speakers.size(); i++) {
                    Cabinet cabinet = speakers.get(i);
                    cabinet.removeEntityChangedListener(cabinetListener);
                }
            }
        }
    }

    /**
     * Reacts only to tiltAngle. It finds the setup that owns the cabinet by scanning every
     * symmetry group, then finds that setup's partner. It then copies the angle to the partner
     * cabinet at the same connectible index. For example, tilting the source cabinet at index 2 to
     * 5 calls changeBoxAngle on the partner's index-2 cabinet with 5.
     */
    private PropertyChangedListener cabinetListener = args -> {
        if (args.isChanged("tiltAngle")) {
            Cabinet sourceCabinet = (Cabinet)args.getSource();
            SpeakerSetup sourceSpeaker = findSourceSpeaker(sourceCabinet);

            SpeakerSetup targetSpeaker = findTargetSpeaker(sourceSpeaker);
            if (targetSpeaker == null) return;

            unregisterSpeakerSetupListeners(targetSpeaker);

            // The service is cast to the array or cluster variant below. For any other type no
            // angle is copied, but the listeners are still reattached.
            ConfigurationService configService = serviceFactory.createConfigService(sourceSpeaker.getType());

            SpeakerSetupWrapper sourceWrapper = new SpeakerSetupWrapper(sourceSpeaker);
            SpeakerSetupWrapper targetWrapper = new SpeakerSetupWrapper(targetSpeaker);
            // Cabinets are paired by position, so both setups are expected to list their
            // connectibles in the same order.
            int connectibleIndex = sourceWrapper.getConnectibleIndex(sourceCabinet);
            Cabinet targetCabinet = (Cabinet) targetWrapper.getConnectible(connectibleIndex);

            if (sourceSpeaker.getType() == SpeakerType.ARRAY) {
                ArraySetupService service = (ArraySetupService)configService;
                service.changeBoxAngle(targetSpeaker, targetCabinet, sourceCabinet.getTiltAngle());
            } else if (sourceSpeaker.getType() == SpeakerType.CLUSTER) {
                ClusterSetupService service = (ClusterSetupService)configService;
                service.changeBoxAngle(targetSpeaker, targetCabinet, sourceCabinet.getTiltAngle());
            }

            registerSpeakerSetupListeners(targetSpeaker);
        }
    };

    /**
     * Orientation and configuration are checked in two independent chains, so one event can update
     * one of each.
     */
    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        SpeakerSetup sourceSpeaker = (SpeakerSetup)args.getSource();

        SpeakerSetup targetSpeaker = findTargetSpeaker(sourceSpeaker);
        if (targetSpeaker == null) return;

        unregisterSpeakerSetupListeners(targetSpeaker);

        OrientationService orientationService = serviceFactory.createOrientationService(sourceSpeaker.getType());
        ConfigurationService configService = serviceFactory.createConfigService(sourceSpeaker.getType());

        SpeakerSetupWrapper sourceWrapper = new SpeakerSetupWrapper(sourceSpeaker);
        SpeakerSetupWrapper targetWrapper = new SpeakerSetupWrapper(targetSpeaker);

        // Turn is copied mirrored: a source turn of 30 turns the partner to -30. Tilt is copied
        // unchanged.
        if (args.isChanged("turn")) {
            orientationService.turn(targetSpeaker, -sourceSpeaker.getTurn());
        } else if (args.isChanged("tilt")) {
            orientationService.tilt(targetSpeaker, sourceSpeaker.getTilt());
        } else if (args.isChanged("position")) {
        }

        // Deployment takes precedence over limitId, and a limit is copied only for array setups.
        if (args.isChanged("deployment")) {
            configService.changeDeployment(targetSpeaker, sourceSpeaker.getDeployment());
        } else if(args.isChanged("limitId") && sourceSpeaker.getType() == SpeakerType.ARRAY) {
            ArraySetupService arraySetupService = (ArraySetupService)configService;
            arraySetupService.changeLimit(targetSpeaker, sourceSpeaker.getLimitId());
        }

        registerSpeakerSetupListeners(targetSpeaker);
    }

    /**
     * Handles a child added to a source setup. A frame equal to the source's external frame copies
     * its library id to the partner. Other frames, when the partner is a cluster, copy the
     * source's bottom-frame id, or null if the source has none. A new cabinet is hooked to
     * cabinetListener. Cabinet counts are then resynchronised for every kind of child.
     */
    public void handleChildAddedEvent(StructureChangedArgs<?> args) {
        SpeakerSetup sourceSpeaker = args.getSpeakerSetup();

        SpeakerSetup targetSpeaker = findTargetSpeaker(sourceSpeaker);
        if (targetSpeaker == null) return;

        unregisterSpeakerSetupListeners(targetSpeaker);

        ConfigurationService configService = serviceFactory.createConfigService(sourceSpeaker.getType());
        SpeakerSetupWrapper sourceWrapper = new SpeakerSetupWrapper(sourceSpeaker);
        SpeakerSetupWrapper targetWrapper = new SpeakerSetupWrapper(targetSpeaker);

        if (args.is(Frame.class)) {
            Frame externalFrame = sourceWrapper.getExternalFrame();
            // The equality check separates the external frame from any other frame that was added.
            if (externalFrame != null && externalFrame.equals(args.getEntity())) {
                configService.changeExternalFrame(targetSpeaker, externalFrame.getLibraryId());
            }
            else if (targetSpeaker.getType() == SpeakerType.CLUSTER) {
                Frame bottomFrame = sourceWrapper.getBottomFrame();
                ClusterSetupService clusterSetupService = (ClusterSetupService)configService;
                if (bottomFrame != null) {
                    clusterSetupService.changeBottomFrame(targetSpeaker, bottomFrame.getLibraryId());
                } else {
                    clusterSetupService.changeBottomFrame(targetSpeaker, null);
                }
            }
        } else if (args.is(Cabinet.class)) {
            // The added cabinet belongs to the source, which the target-only re-registration at
            // the end does not reach, so it is hooked here.
            Cabinet cabinet = (Cabinet) args.getEntity();
            cabinet.addEntityChangedListener(cabinetListener);
        }

        // The counts are synchronised before listeners are reattached, so any array cabinets that
        // changeBoxesCount creates in the partner also receive cabinetListener.
        synchroCabinetCounts(sourceSpeaker, targetSpeaker);
        registerSpeakerSetupListeners(targetSpeaker);
    }

    /**
     * Handles a child removed from a source setup. Removing a frame copies no frame change. A
     * removed cabinet loses cabinetListener. In both cases the partner's cabinet counts are
     * resynchronised.
     */
    public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
        SpeakerSetup sourceSpeaker = args.getSpeakerSetup();

        SpeakerSetup targetSpeaker = findTargetSpeaker(sourceSpeaker);
        if (targetSpeaker == null) return;

        unregisterSpeakerSetupListeners(targetSpeaker);

        ConfigurationService configService = serviceFactory.createConfigService(sourceSpeaker.getType());
        SpeakerSetupWrapper sourceWrapper = new SpeakerSetupWrapper(sourceSpeaker);
        SpeakerSetupWrapper targetWrapper = new SpeakerSetupWrapper(targetSpeaker);

        if (args.is(Frame.class)) {

        } else if (args.is(Cabinet.class)) {
            Cabinet cabinet = (Cabinet) args.getEntity();
            cabinet.removeEntityChangedListener(cabinetListener);
        }

        synchroCabinetCounts(sourceSpeaker, targetSpeaker);
        registerSpeakerSetupListeners(targetSpeaker);
    }

    /**
     * For arrays, each box type found in the source sets the partner's count of that type. For
     * example, 4 boxes of one type in the source lead to changeBoxesCount(target, type, 4). Types
     * present only in the partner are not visited. Clusters sync only the "Torus" count, and other
     * speaker types change nothing.
     */
    private void synchroCabinetCounts(SpeakerSetup sourceSpeaker, SpeakerSetup targetSpeaker) {
        SpeakerSetupWrapper sourceWrapper = new SpeakerSetupWrapper(sourceSpeaker);

        if (sourceSpeaker.getType() == SpeakerType.ARRAY) {
            ArraySetupService configService = (ArraySetupService)serviceFactory.createConfigService(sourceSpeaker.getType());

            for (String boxType: sourceWrapper.getAllBoxTypes()) {
                int boxTypeCount = sourceWrapper.getBoxTypeCount(boxType);
                configService.changeBoxesCount(targetSpeaker, boxType, boxTypeCount);
            }
        } else if (sourceSpeaker.getType() == SpeakerType.CLUSTER) {
            ClusterSetupService configService = (ClusterSetupService)serviceFactory.createConfigService(sourceSpeaker.getType());

            int boxTypeCount = sourceWrapper.getBoxTypeCount("Torus");
            configService.changeBoxesCount(targetSpeaker, "Torus", boxTypeCount);
        }
    }

    /**
     * Copies the group's list so that removing the source leaves the group untouched, then returns
     * the first remaining member. In a group of more than two, only that one member is updated.
     * The result is null when the source is the only member.
     */
    private SpeakerSetup findTargetSpeaker(SpeakerSetup sourceSpeaker) {
        SymmetryGroup symmetryGroup = symmetryService.findSymmetryBySpeaker(sourceSpeaker);

        List<SpeakerSetup> targets = new ArrayList<>(symmetryGroup.getRelatedSpeakerList());
        targets.remove(sourceSpeaker);

        if (targets.size() > 0) {
            return targets.get(0);
        }

        return null;
    }

    /**
     * Scans every group and member in order and returns the first setup whose wrapper contains the
     * cabinet, or null if no setup in any group holds it.
     */
    private SpeakerSetup findSourceSpeaker(Cabinet sourceCabinet) {
        for (SymmetryGroup symmetryGroup : symmetryService.getAllSymmetryGroups()) {
            for (SpeakerSetup setup: symmetryGroup.getRelatedSpeakerList()) {
                SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
                if (wrapper.containsCabinet(sourceCabinet)) {
                    return setup;
                }
            }
        }

        return null;
    }
}
