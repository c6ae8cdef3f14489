package com.evberen.d3.core.services.model.soundsystem.speakersetup.base;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.utils.Pair;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.core.services.model.soundsystem.layouts.LayoutStrategy;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;

import java.util.List;

/**
 * Setup changes that affect configuration, layout and the transfer function inputs.
 */
public interface ConfigurationService {

    void changeDeployment(SpeakerSetup setup, Deployment newDeployment);

    /**
     * The speaker must belong to the given setup.
     */
    void changeInputConfig(SpeakerSetup setup, AbstractSpeaker speaker, String inputConfigId);

    void changeInputConfigAllBoxes(SpeakerSetup setup, String inputConfigId);

    void updateSpeakerSetupFilters(SpeakerSetup setup);

    void changeExternalFrame(SpeakerSetup setup, String frameId);

    LayoutStrategy getLayoutStrategy(SpeakerSetup setup);

    double getWidth(SpeakerSetup setup);

    /**
     * Recomputes the placement of the setup after a change; the orientation methods call it after
     * each update.
     */
    void arrange(SpeakerSetup setup);


    /**
     * Collects the filter sets and HF gains of the setup as inputs for the transfer function computation
     * @param setup speaker setup
     * @return Pair of filter sets and hfGains
     */
    Pair<List<FilterSet>, List<Double>> prepareTFMatrixInputs(SpeakerSetup setup);

    /**
     * Compute transfer function by empowering OptCore
     * @param filterSetsAndHfGains Pair of filter sets and hfGains, use prepareTFMatrixInputs to compute this input
     * @return Transfer function
     */
    ComplexMatrix computeTFMatrix(Pair<List<FilterSet>, List<Double>> filterSetsAndHfGains);

}
