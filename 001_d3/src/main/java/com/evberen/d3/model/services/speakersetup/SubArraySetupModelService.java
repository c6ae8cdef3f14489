package com.evberen.d3.model.services.speakersetup;

import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.Source;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;

import java.util.List;

/**
 * Modifies attributes of a sub-array type setup.
 *
 */
public class SubArraySetupModelService extends AbstractSetupModelService {

    @Override
    public void changeInputConfig(SpeakerSetup setup, AbstractSpeaker cabinet, String inputConfigId) {
        // Check if we actually changed the input config (before overwriting it)
        String oldConfigId = cabinet.getInputConfigId();
        // A null old id always counts as changed, even if the new id is also null.
        boolean configChanged = (oldConfigId == null) || !oldConfigId.equals(inputConfigId);
        
        LOGGER.trace("[SUB-ARRAY-DEBUG] changeInputConfig {} : {} -> {} (changed={})", 
            cabinet.getName(), oldConfigId, inputConfigId, configChanged);
        
        // Clear the FilterSets of all sources so they don't interfere with the new configuration.
        List<Source> allSources = cabinet.getSourceList();
        // Filter sets are cleared before the new id is set so stale filters do not mix with those
        // of the new configuration.
        for (Source source : allSources) {
            if (source.getFilterSet() != null) {
                 LOGGER.trace("[SUB-ARRAY-DEBUG] Clearing FilterSet from source {}", source.getId());
                 source.setFilterSet(null);
            }
        }

        // Set the new config ID
        cabinet.setInputConfigId(inputConfigId);
        
        // Update filters based on the new configuration
        updateSpeakerSourcesFilters(setup, cabinet);
        
        // A changed input config requires a matrix recompute.
        if (configChanged) {
            setup.invokeTfMatrixDirty();
        }
    }

    public void changeConfiguration(SpeakerSetup setup, Deployment deployment, String inputConfigId) {
        LOGGER.debug("Change deployment of {} from {} to {}.", setup.getName(), setup.getDeployment(),
                deployment);
        
        // 1. Update Setup Metadata
        setup.setDeployment(deployment);
        setup.setLimitId(null);
        
        // 2. Apply the config to the existing speakers
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        List<AbstractSpeaker> speakers = wrapper.getSpeakerFlatList();
        
        for (AbstractSpeaker speaker : speakers) {
            // The default is resolved from the first speaker only and then reused for all
            // remaining speakers, because inputConfigId is reassigned.
            if (inputConfigId == null) {
                inputConfigId = getDefaultInputRouting(setup, speaker).getInternalName();
            }
            // The base implementation is called directly, bypassing this class's filter clearing
            // and conditional dirty flag.
            super.changeInputConfig(setup, speaker, inputConfigId);
        }
        
        // 3. Trigger Recompute
        setup.invokeTfMatrixDirty();
    }

    private InputConfigurationsType.InputConfiguration getDefaultInputRouting(SpeakerSetup setup,
            AbstractSpeaker speaker) {
        List<InputConfigurationsType.InputConfiguration> allInputConfigs = libraryService.getAllInputConfigs(
                setup.getLibraryId(), speaker.getLibraryId());
        // The first config listed in the library for the speaker's type is the default.
        return CollectionUtils.getFirstItem(allInputConfigs);
    }

}
