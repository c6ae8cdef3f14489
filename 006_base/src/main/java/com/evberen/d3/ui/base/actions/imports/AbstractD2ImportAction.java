/*
 * Turns the array chosen in a finished D2 wizard into a D3 speaker setup, and holds the injected
 * services that the D2 import actions share. processSpeakers reads the wizard's settings map and
 * creates a setup of the chosen library type through the sound system service. It then moves the
 * setup to the D2 array position, sets its box count from the D2 array, marks it initialised and
 * selects it. Both subclasses in this package create a project first if none exists, and only then
 * call it.
 */
package com.evberen.d3.ui.base.actions.imports;

import com.google.inject.Injector;
import com.evberen.common.utils.math.Point3D;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Array;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Slice;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;

import javafx.collections.ObservableMap;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractD2ImportAction extends AbstractD3Action {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractD2ImportAction.class);

    @Inject
    protected Injector injector;

    @Inject
    protected ProjectService projectService;

    @Inject
    protected SoundSystemService soundSystemService;

    @Inject
    protected SelectionUIService selectionUIService;

    @Inject
    protected ArraySetupUIService speakerSetupService;

    public AbstractD2ImportAction(String actionId) {
        super(actionId);
    }

    /**
     * Expects a D2Slice under selectedSlice. A slice without an array returns silently. A null
     * selectedArrayLibraryId only logs and returns, so a D2 array with no D3 type chosen adds
     * nothing to the sound system.
     */
    protected void processSpeakers(ObservableMap<String, Object> settings) {
        D2Slice slice = (D2Slice) settings.get("selectedSlice");
        D2Array array = slice.getD2Array();
        if (array == null) {
            return;
        }
        String speakerId = (String) settings.get("selectedArrayLibraryId");
        if (speakerId == null) {
            LOGGER.info("Slice '{}': array '{}' (D2 box type {}) not imported - no D3 array type chosen",
                    slice.getName(), array.getName(), array.getBoxTypeId()[0]);
            return;
        }
        // The setup is added to the sound system before it is renamed, relocated and resized, so
        // the later calls act on a setup that is already registered.
        SpeakerSetup setup = soundSystemService.addSpeakerSetup(speakerId);
        setup.setName(array.getName());
        Point3D position = array.getPosition();
        // The D2 position is copied axis by axis into the model Point type, with no swap or
        // scaling.
        speakerSetupService.relocate(setup, new Point(position.getX(), position.getY(), position.getZ()));
        // The box count is the number of entries in the D2 box type array. For example, an array
        // listing 12 box type ids becomes a 12-box setup of the single chosen speaker type,
        // whatever the individual D2 ids are.
        int boxCount = array.getBoxTypeId().length;
        speakerSetupService.changeBoxesCount(setup, speakerId, boxCount);
        setup.setInitialised(true);
        selectionUIService.select(setup);
        // Only the name, position and box count carry over. The D2 tilt and turn angles are logged
        // but not applied.
        LOGGER.info("Slice '{}': imported array '{}' as {} x {} at ({}, {}, {}); D2 tilt {} and turn {} not applied",
                slice.getName(), array.getName(), boxCount, speakerId,
                position.getX(), position.getY(), position.getZ(),
                array.getAngleY(), array.getAngleZ());
    }

}
