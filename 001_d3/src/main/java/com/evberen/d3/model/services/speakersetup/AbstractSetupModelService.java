package com.evberen.d3.model.services.speakersetup;

import com.google.common.base.Strings;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.LinksType;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.Source;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractCompositeDevice;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.CompositeWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerWrapper;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.model.services.utils.SoundSystemFactory;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSetupModelService {

    protected final static Logger LOGGER = LoggerFactory.getLogger(AbstractSetupModelService.class);


    @Inject
    protected SoundSystemFactory soundSystemFactory;

    //
    // Service dependencies injections.
    //

    @Inject
    protected DeviceLibraryService libraryService;

    @Inject
    protected ISpeakerLibrary speakerLibrary;

    @Inject
    protected BehaviourHandlingModelService behaviourHandlingModelService;

    @Inject
    protected ProjectModelService projectModelService;


    //
    // Public API.
    //

    /**
     * Replaces the external frame of {@code setup} with a new frame created from
     * {@code frameId}. If the library defines the frame as multi-frame, the new
     * frame is installed as child of a new multi-frame.
     *
     * @param setup the setup of which the external frame must be changed
     * @param frameId the library device ID (prefixed by mechanics set ID) of the
     *                new external frame
     */
    public void changeExternalFrame(SpeakerSetup setup, String frameId) {

        LOGGER.debug("Change external frame of {} from {} to {}.", setup.getName(),
                setup.getDeployment(), frameId);

        // Remove the current external frame.
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        Frame externalFrame = wrapper.getExternalFrame();
        // The cast assumes the wrapper's frame is also a mechanical part; a null frame is passed
        // straight to remove.
        setup.remove((AbstractMechanicalPart) externalFrame);

        // Create the new external frame.
        SingleFrame newFrame = soundSystemFactory.createExternalFrame(setup.getLibraryId(),
                frameId);

        // Decides whether the new frame is wrapped: a multi-frame becomes the setup's part at
        // index 0 and the single frame becomes its child.
        boolean isMultiFrame = libraryService.isMultiFrame(setup.getLibraryId(), frameId);

        // Either way the installed part goes to index 0, taking the place of the removed external
        // frame.
        if (isMultiFrame == false) {

            // The new frame is single frame.

            // Install the new frame as single.
            setup.add(newFrame, 0);

        } else {

            // The new frame is multiframe.

            // Create the multiframe instance.
            MultiFrame multiframe = soundSystemFactory.createMultiFrame(setup.getLibraryId(),
                    frameId);

            // Install the multiframe.
            setup.add(multiframe, 0);

            // Add as child.
            multiframe.addSubPart(newFrame);
        }

        // Handle eventual changes of the behaviour caused by the apply of new frame.
        behaviourHandlingModelService.evaluateFramesBehaviour(setup);
    }

    /**
     * Changes the input configuration of {@code speaker}
     * to the input configuration having {@code inputConfigId ID}.
     * In case the config has changed the sources filters are updated accordingly.
     *
     * @param setup the setup owning {@code speaker} - used for retrieving
     *              the library device link
     * @param speaker the speaker of which configuration must be updated
     * @param inputConfigId the internal ID of the new input configuration
     */
    public void changeInputConfig(SpeakerSetup setup, AbstractSpeaker speaker, String inputConfigId) {

        LOGGER.debug("Change input config of {} to {}.", speaker.getName(), inputConfigId);

        String oldConfigId = speaker.getInputConfigId();

        // A null old config never matches, so setting a config for the first time always refreshes
        // the filters.
        if (oldConfigId != null && oldConfigId.equals(inputConfigId)) {
            // existing config id equals new config id nothing to do
            return;
        }

        // Store new config.
        speaker.setInputConfigId(inputConfigId);

        // Filters are rebuilt only on a real change; the same ID returns early above.
        updateSpeakerSourcesFilters(setup, speaker);
    }

    /**
     * Updates the filter sets of all internal sources of the
     * given speaker cabinet according to its setup input config.
     *
     * @param setup the setup in which context the {@code speaker} lives
     * @param speaker the cabinet which filters must be updated
     */
    public void updateSpeakerSourcesFilters(SpeakerSetup setup, AbstractSpeaker speaker) {

        // A speaker with no input config keeps its current source filter sets unchanged.
        if (speaker.getInputConfigId() == null) {
            return;
        }

        // get the filterset links for the input config of the speaker
        List<LinksType.Link> links = speakerLibrary.getConfigLinks(setup.getLibraryId(),
                speaker.getLibraryId(), speaker.getInputConfigId());

        SpeakerWrapper cabinetWrapper = new SpeakerWrapper(speaker);
        // for each link in config
        for (LinksType.Link configLink : links) {
            // Assumes every linked source exists on the cabinet; a null result would throw on
            // setFilterSet below.
            Source source = cabinetWrapper.findSource(configLink.getSource());
            // set the filterset withing the specific source
            String filterSetId = configLink.getFilter();

            // An empty or null filter ID means the source is unlinked in this config, so any
            // previous filter set is cleared rather than kept.
            if (!Strings.isNullOrEmpty(filterSetId)) {
                FilterSet filterSet = libraryService.getFilterSet(setup.getLibraryId(), filterSetId);
                source.setFilterSet(filterSet);
            } else {
                // the source is unlinked
                source.setFilterSet(null);
            }
        }
    }

    /**
     * Sets the position of the given speaker setup.
     *
     * @param setup the speaker setup to relocate
     * @param newLocation the new position for the speaker setup
     */
    public void relocate(SpeakerSetup setup, Point newLocation) {
        setup.setPosition(newLocation);
    }

    /**
     * Sets the tilt of the given speaker setup.
     *
     * @param setup the speaker setup to tilt
     * @param newTiltValue the tilt value
     */
    public void tilt(SpeakerSetup setup, double newTiltValue) {
        setup.setTilt(newTiltValue);
    }

    /**
     * Sets the fixed turn offset for the given speaker setup.
     *
     * @param setup the speaker setup to turn
     * @param newTurnValue the turn value
     */
    public void turn(SpeakerSetup setup, double newTurnValue) {
        setup.setTurn(newTurnValue);
    }


    //
    // Utility methods.
    //

    protected Project getProject() {
        return projectModelService.getProject();
    }

    /**
     * Retrieves the default input configuration of a sub-array cabinet from the speaker library.
     * @param setup the setup which cabinet default
     * input config should be retrieved
     * @param cabinet the cabinet for which the default input
     * config is needed
     * @return the id
     */
    protected String getDefaultInputConfig(SpeakerSetup setup, Cabinet cabinet) {

        // The cabinet must belong to a composite of this setup, since the composite is used
        // without a null check.
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

        AbstractCompositeDevice<Cabinet> composite = wrapper.findCompositeByChild(cabinet);

        CompositeWrapper cmpWrapper = new CompositeWrapper(composite);
        // number of cabinets in the array
        int cabinetsCount = composite.getSpeakers().size();
        // index of the given cabinet in the array
        int cabinetIndex = cmpWrapper.getCabinetIndex(cabinet);

        // The library chooses the default from the cabinet's position and the array size, so the
        // same box type can get different configs at different positions.
        return getDefaultInputConfig(setup, cabinet.getLibraryId(), cabinetIndex, cabinetsCount);
    }

    /**
     * Note the library call takes count before index, reversed from this method's parameters.
     */
    protected String getDefaultInputConfig(SpeakerSetup setup, String boxTypeId, int cabinetIndex, int cabinetsCount) {

        // retrieve the default input config according to the main type and
        // position of the box in the sub array
        InputConfigurationsType.InputConfiguration defaultConfig
                = speakerLibrary.getDefaultCabinetInputConfig(setup.getLibraryId(),
                        boxTypeId, cabinetsCount, cabinetIndex);

        // Throws NullPointerException if the library has no default for this type, count and
        // position.
        return defaultConfig.getInternalName();
    }
}
