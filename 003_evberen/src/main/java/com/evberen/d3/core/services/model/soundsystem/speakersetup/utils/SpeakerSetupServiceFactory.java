/*
 * Maps a SpeakerType to a setup service obtained from the injected Guice Injector, for either the
 * orientation or the configuration role. Both methods send each of the four types to the same
 * concrete class, so one setup service serves both roles for a given type. The generic return type
 * is an unchecked cast that the caller picks, and it is not checked here against that caller's T.
 * Types outside the four handled constants are logged and rejected with IllegalArgumentException.
 */
package com.evberen.d3.core.services.model.soundsystem.speakersetup.utils;

import com.google.inject.Injector;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ClusterSetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.LoudspeakerSetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.ConfigurationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.OrientationService;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Factory providing the setup service matching a speaker type</p> 
 */
public final class SpeakerSetupServiceFactory {

    private final static Logger LOGGER = LoggerFactory.getLogger(SpeakerSetupServiceFactory.class);

    /**
     * Set by Guice field injection and dereferenced by both methods, so an instance built without
     * injection fails with NullPointerException on every call.
     */
    @Inject
    private Injector injector;

    @SuppressWarnings("unchecked")
    public <T extends OrientationService> T createOrientationService(SpeakerType type) {
        // Matching uses equals on the argument, so a null type throws NullPointerException before
        // any lookup; whether each lookup returns a fresh or a shared instance depends on that
        // class's Guice binding.
        if(type.equals(SpeakerType.ARRAY)) {
            return (T)injector.getInstance(ArraySetupService.class);
        } else if(type.equals(SpeakerType.CLUSTER)) {
            return (T)injector.getInstance(ClusterSetupService.class);
        } else if(type.equals(SpeakerType.LOUDSPEAKER)) {
            return (T)injector.getInstance(LoudspeakerSetupService.class);
        } else if(type.equals(SpeakerType.SUB_ARRAY)) {
            return (T)injector.getInstance(SubArraySetupService.class);
        }

        // Reached only by a type that matched none of the four branches; the error is logged
        // before the throw.
        LOGGER.error("Creating orientation service for speaker type {} failed, invalid type!!!", type);
        throw new IllegalArgumentException("Invalid speaker type " + type);
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigurationService> T createConfigService(SpeakerType type) {

        if(type.equals(SpeakerType.ARRAY)) {
            return (T)injector.getInstance(ArraySetupService.class);
        } else if(type.equals(SpeakerType.CLUSTER)) {
            return (T)injector.getInstance(ClusterSetupService.class);
        } else if(type.equals(SpeakerType.LOUDSPEAKER)) {
            return (T)injector.getInstance(LoudspeakerSetupService.class);
        } else if(type.equals(SpeakerType.SUB_ARRAY)) {
            return (T)injector.getInstance(SubArraySetupService.class);
        }

        LOGGER.error("Creating config service for speaker type {} failed, invalid type!!!", type);
        throw new IllegalArgumentException("Invalid speaker type " + type);
    }
}
