/*
 * Returns the setup model service matching a SpeakerType, obtained from the Guice injector, for
 * ARRAY, CLUSTER, LOUDSPEAKER and SUB_ARRAY. Any other type is logged and rejected with
 * IllegalArgumentException. The result is an unchecked cast to T, so the caller's expected type
 * must match the service for that speaker type.
 */
package com.evberen.d3.model.services.speakersetup;

import com.google.inject.Injector;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModelServiceFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelServiceFactory.class);

    /**
     * Set by injection. It must be present before createSpeakerSetupService is called.
     */
    @Inject
    private Injector injector;

    /**
     * Factory method that creates an <code>AbstractSetupModelService</code>
     * instance according to the specified speaker type.
     * 
     * @param type
     *            the speaker type.
     * @return the <code>AbstractSetupModelService</code> instance.
     */
    public <T extends AbstractSetupModelService> T createSpeakerSetupService(SpeakerType type) {
        // A null type throws NullPointerException here, before any branch is taken.
        if (type.equals(SpeakerType.ARRAY)) {
            return (T) injector.getInstance(ArraySetupModelService.class);
        } else if (type.equals(SpeakerType.CLUSTER)) {
            return (T) injector.getInstance(ClusterSetupModelService.class);
        } else if (type.equals(SpeakerType.LOUDSPEAKER)) {
            return (T) injector.getInstance(LoudspeakerSetupModelService.class);
        } else if (type.equals(SpeakerType.SUB_ARRAY)) {
            return (T) injector.getInstance(SubArraySetupModelService.class);
        } else {
            LOGGER.error("Creating orientation service for speaker type {} failed, invalid type!!!", type);
            throw new IllegalArgumentException("Invalid speaker type " + type);
        }
    }

}
