/*
 * Applies deployment and input-configuration changes to a loudspeaker setup and to every setup the
 * symmetry service reports as synchronized with it. Every public change entry point funnels into
 * one private method, which updates the model through the injected model service and then arranges
 * each affected setup. Arranging lays out the single entity, recomputes rigging from the new
 * positions and then fires the setup's rearranged listeners.
 */
package com.evberen.d3.core.services.model.soundsystem.speakersetup;

import com.evberen.d3.core.services.model.soundsystem.layouts.LayoutStrategy;
import com.evberen.d3.core.services.model.soundsystem.layouts.SingleEntityLayout;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.AbstractSpeakerSetupService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.services.speakersetup.LoudspeakerSetupModelService;

import java.util.List;

import javax.inject.Inject;

public class LoudspeakerSetupService extends AbstractSpeakerSetupService {

    @Inject
    private LoudspeakerSetupModelService modelService;

    @Override
    public void changeDeployment(SpeakerSetup setup, Deployment deployment) {
        // Switching deployment passes a null input configuration id to the model service together
        // with the new deployment.
        changeInputConfig(setup, deployment, null);
    }

    @Override
    public void changeInputConfig(SpeakerSetup setup, AbstractSpeaker speaker, String inputConfigId) {
        changeInputConfig(setup, setup.getDeployment(), inputConfigId);
    }

    public void changeInputConfig(SpeakerSetup setup, String inputConfigId) {
        changeInputConfig(setup, setup.getDeployment(), inputConfigId);
    }

    private void changeInputConfig(SpeakerSetup setup, Deployment deployment, String inputConfigId) {

        List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);
        // The originating setup is appended after its synchronized partners, so it is updated and
        // arranged last; the loop runs once even when there are no partners.
        targetSetups.add(setup);

        for (SpeakerSetup targetSetup : targetSetups) {
            modelService.changeConfiguration(targetSetup, deployment, inputConfigId);
            this.arrange(targetSetup);
        }
    }

    @Override
    public LayoutStrategy getLayoutStrategy(SpeakerSetup setup) {
        // The setup argument plays no part in the choice: every setup is laid out with a
        // SingleEntityLayout obtained from the injector.
        SingleEntityLayout layoutStrategy = injector.getInstance(SingleEntityLayout.class);

        return layoutStrategy;
    }

    @Override
    public double getWidth(SpeakerSetup setup) {
        LayoutStrategy layout = getLayoutStrategy(setup);

        return layout.getWidth(setup);
    }

    @Override
    public void arrange(SpeakerSetup setup) {
        LayoutStrategy layoutStrategy = getLayoutStrategy(setup);
        layoutStrategy.arrange(setup);

        // Rigging runs after layout so the centre of gravity, pick points and trim height are
        // computed from the freshly arranged positions.
        riggingService.computeRigging(setup);

        // invoke the listeners to signal that arrange has completed
        setup.invokeRearranged();
    }
}
