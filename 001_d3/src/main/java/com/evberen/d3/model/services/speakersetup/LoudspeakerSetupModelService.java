/*
 * Configures single-loudspeaker setups. Any input-config change rebuilds the setup with one new
 * loudspeaker of the library's first box id under the given deployment. The changeInputConfig
 * override routes into changeConfiguration, which calls the superclass version directly.
 */
package com.evberen.d3.model.services.speakersetup;

import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;

import java.util.List;

/**
 * Modify attributes of a loudspeaker type setup.
 */
public class LoudspeakerSetupModelService extends AbstractSetupModelService {

    /**
     * The cabinet argument is not used. The whole setup is rebuilt with its current deployment.
     */
    @Override
    public void changeInputConfig(SpeakerSetup setup, AbstractSpeaker cabinet, String inputConfigId) {
        // changeConfiguration calls super.changeInputConfig, so this path does not re-enter the
        // override.
        changeConfiguration(setup, setup.getDeployment(), inputConfigId);
    }

    public void changeConfiguration(SpeakerSetup setup, Deployment deployment, String inputConfigId) {
        setup.setDeployment(deployment);
        // The limit id is cleared on every rebuild.
        setup.setLimitId(null);

        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        // Existing children are removed, so the setup ends with exactly the one new loudspeaker.
        wrapper.clearChildren();

        List<String> availableBoxForDeployment = libraryService.getBoxIds(setup.getLibraryId());
        // The first box id listed for the library is used, so the list must not be empty.
        String boxTypeId = availableBoxForDeployment.get(0);
        Loudspeaker loudspeaker = soundSystemFactory.createLoudspeaker(setup.getLibraryId(), boxTypeId);
        if (inputConfigId == null) {
            // When no config id is given, the first input config listed for the loudspeaker's box
            // type is used.
            inputConfigId = getDefaultInputConfig(setup, loudspeaker).getInternalName();
        }
        super.changeInputConfig(setup, loudspeaker, inputConfigId);
        setup.add(loudspeaker);

        // Marked dirty after the loudspeaker is added, so the flag covers the finished setup.
        setup.invokeTfMatrixDirty();
    }

    private InputConfigurationsType.InputConfiguration getDefaultInputConfig(SpeakerSetup setup,
            AbstractSpeaker speaker) {
        List<InputConfigurationsType.InputConfiguration> allInputConfigs = libraryService.getAllInputConfigs(
                setup.getLibraryId(), speaker.getLibraryId());
        return CollectionUtils.getFirstItem(allInputConfigs);
    }

}
