package com.evberen.d3.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evberen.common.speaker.library.CommonSpeakerLibraryModule;
import com.evberen.common.utils.Pair;
import com.evberen.d3.core.D3CoreModule;
import com.evberen.d3.model.D3ModelModule;
import com.google.inject.Guice;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The user configuration the program injects runs its own default methods: a batch of changes (as the preferences
 * dialog and the GPU fallback write them) reaches the settings, with the batch flag raised only meanwhile.
 */
class D3UserConfigTest {

    @Test
    void batchOfChangesIsAppliedWhileTheBatchFlagIsRaised() {
        D3UserConfig userConfig = Guice.createInjector(new CommonSpeakerLibraryModule(), new D3ModelModule(), new D3CoreModule()).getInstance(D3UserConfig.class);
        List<Boolean> flags = new ArrayList<>();
        // Every change of the flag is recorded, so [true, false] proves it was raised once and
        // lowered once.
        userConfig.batchUpdateModeProperty().addListener((obs, oldValue, newValue) -> flags.add(newValue));

        // Values arrive as strings, as the dialog writes them. The "3" must be parsed into the int
        // that splStep() returns.
        userConfig.setProperties(List.of(new Pair<>(D3UserConfig.SPL_STEP, "3")));

        assertEquals(3, userConfig.splStep());
        assertEquals(List.of(true, false), flags);
        assertFalse(userConfig.isBatchUpdateMode());
    }
}
