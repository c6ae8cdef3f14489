package com.evberen.d3.model.project.utils.wrappers;

import com.evberen.d3.model.project.soundsystem.devices.Source;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;

import java.util.List;
import java.util.stream.Collectors;

public final class SpeakerWrapper {
    private AbstractSpeaker speaker;

    /**
     * Constructor
     *
     * @param speaker The speaker instance to wrap.
     */
    public SpeakerWrapper(AbstractSpeaker speaker) {
        // No null check here, unlike SpeakerSetupWrapper; a null speaker fails only when a method
        // is called.
        this.speaker = speaker;
    }

    /**
     * Retrieves a particular Source by its ID (in-name)
     * @param sourceId The source's in-name
     * @return The Source object found or null
     */
    public Source findSource(String sourceId) {
        for (Source source : this.speaker.getSourceList()) {
            // Each source's library ID is compared with the sourceId argument, so a source with a
            // null library ID throws NullPointerException. A null sourceId matches nothing. On
            // duplicate IDs the first source wins.
            if (source.getLibraryId().equals(sourceId)) {
                return source;
            }
        }

        return null;
    }

    /**
     * Resets all filter configurations in this speaker.
     * Note: The filter configurations are not stored in the speaker
     * but as parameters to the sources directly.
     */
    public void clearAssignedFilters() {
        for (Source source : this.speaker.getSourceList()) {
            // Clearing is done on the sources themselves, so it also affects every other holder of
            // these Source objects.
            source.setFilterSet(null);
        }
    }

    /**
     * Retrieves a list of all sources associated with this speaker
     * that actually have a FilterSet assigned, i.e. sources that are
     * "active".
     *
     * @return An List containing the (possibly empty) list of active sources
     */
    public List<Source> getActiveSources() {
        return this.speaker.getSourceList()
                .stream()
                .filter(src -> src.getFilterSet() != null)
                .collect(Collectors.toList());
    }
}
