/*
 * Turns a speaker id into an input filter set by reading a preset XML resource from the classpath,
 * parsing it with the injected PresetService and converting the filter presets of its first
 * channel into filters. Each failure path (blank id, missing resource, read error, preset without
 * channels) logs and returns null instead of throwing, so callers must handle null.
 */
package com.evberen.d3.model.speakerlibrary;

import com.google.inject.Injector;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.preset.services.PresetService;
import com.evberen.common.preset.utils.FilterPresetWrapper;
import com.evberen.common.preset.xsd.ChannelPreset;
import com.evberen.common.preset.xsd.Preset;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the bundled, per-cabinet input voicings, stored as preset XML resources.
 *
 * A voicing file is expected to hold a single input channel; this source returns
 * the filters of its first channel as an input filter set.
 */
public class BundledInputVoicingSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(BundledInputVoicingSource.class);

    private static final String VOICINGS_RESOURCE_DIR = "voicings/";
    private static final String VOICING_RESOURCE_EXTENSION = ".xml";

    @Inject
    private Injector injector;

    /**
     * Returns the input filter set for the given library item, or null if the
     * item has no (readable) bundled voicing.
     */
    public FilterSet getVoicing(final String speakerId) {
        if (Strings.isEmpty(speakerId)) {
            return null;
        }

        // For example, id "abc" gives "voicings/abc.xml". Without a leading slash,
        // Class.getResourceAsStream resolves this relative to this class's package.
        final String resourcePath = VOICINGS_RESOURCE_DIR + speakerId + VOICING_RESOURCE_EXTENSION;
        final Preset preset;
        // Try-with-resources closes the stream on every exit, including the early return. An
        // IOException from reading, parsing or closing becomes a null result.
        try (InputStream resourceStream = BundledInputVoicingSource.class.getResourceAsStream(resourcePath)) {
            if (resourceStream == null) {
                // No voicing bundled for this item
                LOGGER.debug("[Voicing] No input voicing bundled for '{}' ({})", speakerId, resourcePath);
                return null;
            }
            preset = injector.getInstance(PresetService.class).loadPreset(resourceStream);
        } catch (IOException e) {
            LOGGER.error("[Voicing] Failed to read input voicing {} for '{}'", resourcePath, speakerId, e);
            return null;
        }

        // The checks short-circuit, so getChannel() is only called once the preset and its
        // channels exist.
        if (preset == null || preset.getChannels() == null || preset.getChannels().getChannel().isEmpty()) {
            LOGGER.error("[Voicing] Input voicing {} for '{}' has no channels", resourcePath, speakerId);
            return null;
        }

        final List<ChannelPreset> channels = preset.getChannels().getChannel();
        // Extra channels are only reported and then ignored, never merged.
        if (channels.size() > 1) {
            LOGGER.warn("[Voicing] Input voicing {} for '{}' has {} channels; using the first ('{}')",
                    resourcePath, speakerId, channels.size(), channels.get(0).getName());
        }

        final ChannelPreset channel = channels.get(0);
        final FilterSet filterSet = convertChannel(channel);
        // filterSet is never null here because convertChannel always returns the set it created,
        // even when it holds no filters.
        LOGGER.info("[Voicing] Loaded input voicing '{}' for '{}': {} filter(s) from channel '{}'",
                preset.getName(), speakerId, filterSet.getFilters().size(), channel.getName());
        return filterSet;
    }

    private FilterSet convertChannel(final ChannelPreset channel) {
        // The new set takes the channel's name and is filled with the filters of the converted
        // presets, in the order the service returns them.
        final FilterSet filterSet = InputFilterSetFactory.createEmpty(channel.getName());
        for (FilterPresetWrapper wrapper : injector.getInstance(PresetService.class)
                .convertFilterPresets(channel, null)) {
            filterSet.addFilter(wrapper.getFilter());
        }
        return filterSet;
    }
}
