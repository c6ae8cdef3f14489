/*
 * Edits cluster-type speaker setups using setup definitions from the speaker library.
 * changeDeployment and both changeBoxesCount variants follow the same order: choose a SetupType,
 * store its internal name as the limit id, rebuild the children through fillBoxes, swap in the
 * definition's default external frame, then mark the Tf matrix dirty. changeBoxAngle and
 * changeBoxAngles work on the existing cluster instead, replacing cabinets at their current index.
 * libraryService, soundSystemFactory, LOGGER and the input-config and frame helpers come from
 * AbstractSetupModelService.
 */
package com.evberen.d3.model.services.speakersetup;

import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.SetupBoxesType;
import com.evberen.common.speaker.library.xsd.speaker.SetupType;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.Cluster;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.CompositeWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;

import java.util.List;

/**
 * Modify attributes of an cluster type setup.
 *
 */
public class ClusterSetupModelService extends AbstractSetupModelService {

    /**
     * The new definition is the first library setup whose box count equals the current total
     * cabinet count for the new deployment. For example, 4 cabinets with matching setups found
     * uses the first of them. The library default setup is used when the count is zero or nothing
     * matches.
     */
    public void changeDeployment(final SpeakerSetup setup, final Deployment deployment) {
        LOGGER.debug("Change deployment of {} from {} to {}.", setup.getName(), setup.getDeployment(), deployment);

        // create specification for new deployment
        final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        final int cabinetsCount = wrapper.getTotalSpeakersCount();
        SetupType setupDef = null;
        // With zero cabinets no count search is made, so the default setup below is always used.
        if (cabinetsCount > 0) {
            List<SetupType> setupsWithBoxCount = libraryService.findSetupsByBoxCount(setup.getLibraryId(),
                    deployment.getLibraryId(), cabinetsCount);
            if (!setupsWithBoxCount.isEmpty()) {
                setupDef = setupsWithBoxCount.get(0);
            }
        }

        // if no matching setup found, take default setup
        if (setupDef == null) {
            // A setupDef is always non-null past this fallback only if findSetup resolves the
            // default id.
            String defaultSetupId = libraryService.getDefaultSetup(setup.getLibraryId(), deployment.getLibraryId());
            setupDef = libraryService.findSetup(setup.getLibraryId(), defaultSetupId);
        }

        // set properties according to that system definition data
        setup.setDeployment(deployment);
        // Stack deployments force the tilt to 0. Other deployments keep the current tilt.
        if (deployment.getType().equals(Support.STACK)) {
            setup.setTilt(0);
        }
        // The limit id is set before fillBoxes clears the setup and rebuilds it as a cluster of
        // box type "Torus".
        setup.setLimitId(setupDef.getInternalName());

        // change cabinet positions and orientations
        fillBoxes(setup, "Torus", setupDef);

        // change mechanics (external frame)
        String frameId = libraryService.getSetupDefaultFrame(setup.getLibraryId(), setupDef.getInternalName());
        // The frame id depends on the chosen definition, so the frame can only be changed after
        // setupDef is known.
        changeExternalFrame(setup, frameId);

        // Called last, so the dirty flag covers the new deployment, boxes and frame together.
        setup.invokeTfMatrixDirty();
    }

    /**
     * Removes the current bottom frame if there is one, then adds a new SingleFrame from the
     * library. A null frameId only removes the frame.
     */
    public void changeBottomFrame(final SpeakerSetup setup, final String frameId) {
        LOGGER.debug("Change bottom frame of {} from {} to {}.", setup.getName(), setup.getDeployment(), frameId);

        final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        final Frame bottomFrame = wrapper.getBottomFrame();

        if (bottomFrame != null) {
            // remove takes an AbstractMechanicalPart while the wrapper returns a Frame, so the
            // cast assumes the bottom frame is one.
            setup.remove((AbstractMechanicalPart) bottomFrame);
        }

        if (frameId != null) {
            final SingleFrame newFrame = soundSystemFactory.createFrame(setup.getLibraryId(), frameId);
            setup.add(newFrame);
        }
    }

    /**
     * Rebuilds for a library setup with exactly count boxes under the current deployment. When no
     * such setup exists, nothing changes and the matrix is not marked dirty. This differs from
     * changeDeployment, which has no count match requirement because it falls back to a default.
     */
    public void changeBoxesCount(SpeakerSetup setup, String boxTypeId, int count) {
        // create specification for new deployment, if a suitable system can be found
        List<SetupType> setupDefsList = libraryService.findSetupsByBoxCount(setup.getLibraryId(), setup
                .getDeployment().getLibraryId(), count);
        if (!setupDefsList.isEmpty()) {
            // Only the first matching definition is used.
            SetupType setupDef = CollectionUtils.getFirstItem(setupDefsList);

            // set properties according to that system definition data
            setup.setLimitId(setupDef.getInternalName());

            // change cabinet positions and orientations
            fillBoxes(setup, boxTypeId, setupDef);

            // change mechanics (external frame)
            String frameId = libraryService.getSetupDefaultFrame(setup.getLibraryId(), setupDef.getInternalName());
            changeExternalFrame(setup, frameId);

            setup.invokeTfMatrixDirty();

        }

    }

    /**
     * Rebuilds from a setup chosen explicitly by id. There is no empty or not-found branch here.
     */
    public void changeBoxesCount(SpeakerSetup setup, String boxTypeId, String setupId) {
        SetupType setupDef = libraryService.findSetupById(setup.getLibraryId(), setupId);

        // set properties according to that system definition data
        setup.setLimitId(setupDef.getInternalName());

        // change cabinet positions and orientations
        fillBoxes(setup, boxTypeId, setupDef);

        // change mechanics (external frame)
        String frameId = libraryService.getSetupDefaultFrame(setup.getLibraryId(), setupDef.getInternalName());
        changeExternalFrame(setup, frameId);

        setup.invokeTfMatrixDirty();
    }

    /**
     * Copies the cluster's current angles, overrides the one for this cabinet and looks up the
     * library setup matching the whole angle vector. For example, angles [0, 5, 10] with index 1
     * set to 7 looks up [0, 7, 10]. Only that one cabinet is replaced, using the definition's box
     * at the same index.
     */
    public void changeBoxAngle(final SpeakerSetup setup, final Cabinet cabinet, final double angle) {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        Cluster cluster = (Cluster) wrapper.findCompositeByChild(cabinet);
        CompositeWrapper compositeWrapper = new CompositeWrapper(cluster);

        // cabinet must be a speaker of this cluster so that its index is valid in both the angle
        // array and the definition's box list.
        int cabinetIndex = cluster.getSpeakers().indexOf(cabinet);
        double[] angles = compositeWrapper.getCabinetAngles();
        angles[cabinetIndex] = angle;

        SetupType setupDef = libraryService.findSetupByAllAngles(setup.getLibraryId(), setup.getDeployment()
                .getLibraryId(), angles);
        SetupBoxesType.SetupBox box = setupDef.getBoxes().getSetupBox().get(cabinetIndex);

        // replace old cabinet by new one
        cluster.removeSpeaker(cabinet);
        // The old cabinet is removed first and the new one is inserted at the same index, so
        // cluster order and the index-to-angle mapping are kept.
        Cabinet newCabinet = soundSystemFactory.createCabinet(setup.getLibraryId(), box.getBoxType());
        cluster.addSpeaker(newCabinet, cabinetIndex);
        newCabinet.setName(box.getDisplayName());
        newCabinet.setTiltAngle(box.getVerticalOpeningAngle().doubleValue());

        setup.setLimitId(setupDef.getInternalName());

        // keep the old input config if the new box type supports it, otherwise use the default one
        InputConfigurationsType.InputConfiguration oldInputConfig = libraryService.findInputConfig(
                setup.getLibraryId(), box.getBoxType(), cabinet.getInputConfigId());
        // The old input config id is kept only when the library lists it for the new box type.
        // Otherwise the default for the new cabinet is applied.
        if (oldInputConfig != null) {
            changeInputConfig(setup, newCabinet, cabinet.getInputConfigId());
        } else {
            String defaultInputConfigId = getDefaultInputConfig(setup, newCabinet);
            changeInputConfig(setup, newCabinet, defaultInputConfigId);
        }
    }

    /**
     * Replaces every cabinet of the "Torus" cluster with the box at the same index in the chosen
     * setup definition. The definition needs at least as many boxes as the cluster has cabinets.
     */
    public void changeBoxAngles(final SpeakerSetup setup, final String setupId) {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        Cluster cluster = (Cluster) wrapper.findCompositeByBoxType("Torus");
        SetupType setupDef = libraryService.findSetupById(setup.getLibraryId(), setupId);

        List<Cabinet> cabinets = cluster.getSpeakers();
        int cabinetsCount = cluster.getSpeakers().size();
        // Each position is replaced in turn, inserting the new cabinet at index i to keep the
        // order.
        for (int i = 0; i < cabinets.size(); i++) {
            Cabinet oldCabinet = cabinets.get(i);
            SetupBoxesType.SetupBox box = setupDef.getBoxes().getSetupBox().get(i);
            cluster.removeSpeaker(oldCabinet);
            Cabinet newCabinet = soundSystemFactory.createCabinet(setup.getLibraryId(), box.getBoxType());
            // The default config is looked up from the new box type.
            String defaultConfigId = getDefaultInputConfig(setup, box.getBoxType(), i, cabinetsCount);
            changeInputConfig(setup, newCabinet, defaultConfigId);
            cluster.addSpeaker(newCabinet, i);
            newCabinet.setName(box.getDisplayName());
            newCabinet.setTiltAngle(box.getVerticalOpeningAngle().doubleValue());
        }

        // Only the limit id changes at setup level. The deployment and the frame stay as they are.
        setup.setLimitId(setupDef.getInternalName());
    }

    /**
     * Fills the setup with a cluster of <code>boxTypeId</code> holding the
     * boxes referred by the <code>SetupType</code> data.
     */
    private void fillBoxes(final SpeakerSetup setup, final String boxTypeId, final SetupType setupDef) {
        // clearChildren drops all existing children, so the setup holds only the new cluster
        // afterwards.
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        wrapper.clearChildren();

        final Cluster cluster = soundSystemFactory.createCluster(boxTypeId);
        setup.add(cluster);

        List<SetupBoxesType.SetupBox> boxes = setupDef.getBoxes().getSetupBox();
        int boxCount = boxes.size();
        // Cabinets are appended in definition order. Index i and boxCount feed the per-position
        // default input config.
        for (int i = 0; i < boxCount; i++) {
            SetupBoxesType.SetupBox box = boxes.get(i);
            String cabinetLibraryId = box.getBoxType();
            Cabinet cabinet = soundSystemFactory.createCabinet(setup.getLibraryId(), cabinetLibraryId);
            String defaultConfigId = getDefaultInputConfig(setup, cabinetLibraryId, i, boxCount);
            // The input config is applied before the cabinet joins the cluster.
            changeInputConfig(setup, cabinet, defaultConfigId);
            cluster.addSpeaker(cabinet);
            cabinet.setName(box.getDisplayName());
            cabinet.setTiltAngle(box.getVerticalOpeningAngle().doubleValue());
        }
    }
}
