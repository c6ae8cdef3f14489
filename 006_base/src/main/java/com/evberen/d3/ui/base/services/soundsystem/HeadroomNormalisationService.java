package com.evberen.d3.ui.base.services.soundsystem;

import com.google.inject.Singleton;
import com.evberen.common.speaker.library.SystemId;
import com.evberen.d3.core.optcore.OptimGainPatcher;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.services.LimiterService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.services.slice.TFMatrixService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offsets an optimised WPx array's output gains so that its worst-case headroom lands on
 * {@link #TARGET_HEADROOM_DB}.
 *
 * Headroom is measured with the input gain set to zero; the master and setup input gains are
 * never modified by this service.
 */
@Singleton
public class HeadroomNormalisationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HeadroomNormalisationService.class);

    /** Target worst-case headroom in dB. */
    public static final double TARGET_HEADROOM_DB = 6.0;

    /** Deltas smaller than this are treated as nothing to do. */
    private static final double NEGLIGIBLE_DELTA_DB = 0.01;

    @Inject
    private LimiterService limiterService;
    @Inject
    private SymmetryService symmetryService;
    @Inject
    private SoundSystemService soundSystemService;
    @Inject
    private TFMatrixService tfMatrixService;
    @Inject
    private OptimGainPatcher gainPatcher;

    /**
     * Delta that moves an array from its current worst-case headroom to the target: positive means
     * there is more headroom than the target.
     */
    public static double deltaForHeadroom(double currentHeadroomDb) {
        // Worked example: a current worst-case headroom of 9.0 dB gives a delta of +3.0 dB, and
        // 4.5 dB gives -1.5 dB. The sign is passed unchanged to the gain patcher.
        return currentHeadroomDb - TARGET_HEADROOM_DB;
    }

    public static boolean isNegligibleDelta(double deltaDb) {
        // Strict comparison, so a delta of exactly 0.01 dB still counts as work to do. A NaN delta
        // is never negligible, because the comparison with NaN is false.
        return Math.abs(deltaDb) < NEGLIGIBLE_DELTA_DB;
    }

    /**
     * Qualifies an array for normalisation: an enabled WPx array with both optimiser artefacts
     * present, initialised with a ready TF matrix, and not a mirror.
     */
    public boolean isNormalisable(SpeakerSetup setup) {
        // The null check comes first so that every later condition can dereference the setup. The
        // mirror check comes last because it is the only one that calls another service.
        return setup != null
                && !setup.isDisabled()
                && SystemId.SystemFamilyId.WP.getLibraryIds().contains(setup.getLibraryId())
                && setup.getOptimFilterContainerXml() != null
                && setup.getOptimSourceToFilterSetMap() != null
                && setup.isInitialised()
                && setup.isTFReady()
                && !symmetryService.isMirror(setup);
    }

    public List<SpeakerSetup> findNormalisableArrays() {
        List<SpeakerSetup> result = new ArrayList<>();
        // Keeps the sound system's own order of setups. The result list is freshly built each
        // time, so callers may modify it.
        for (SpeakerSetup setup : soundSystemService.getSoundSystem().getSpeakerSetups()) {
            if (isNormalisable(setup)) {
                result.add(setup);
            }
        }
        return result;
    }

    /**
     * Normalises one array: measures the current worst-case headroom, offsets its filter-container
     * gains by the delta to the target, and hands the patched XML to
     * {@link TFMatrixService#applyPatchedOptimFilterContainer}. Returns empty when the array is not
     * normalisable, its headroom is unavailable or the delta is negligible.
     *
     * @throws OptCoreException if the filter-container gains cannot be patched
     */
    public Optional<NormalisationResult> normalise(SpeakerSetup setup) throws OptCoreException {
        if (!isNormalisable(setup)) {
            LOGGER.debug("[Headroom] Skipping '{}' - not a normalisable optimised WPx array",
                    setup != null ? setup.getName() : "null");
            return Optional.empty();
        }
        // Headroom is measured before any patching, so the delta always comes from the unmodified
        // gains.
        OptionalDouble before = headroomWithoutInputSettings(setup);
        if (before.isEmpty()) {
            LOGGER.warn("[Headroom] Skipping '{}' - headroom unavailable", setup.getName());
            return Optional.empty();
        }
        double deltaDb = deltaForHeadroom(before.getAsDouble());
        if (isNegligibleDelta(deltaDb)) {
            LOGGER.info("[Headroom] '{}' already at {} dB - nothing to do", setup.getName(), TARGET_HEADROOM_DB);
            return Optional.empty();
        }
        // If patching throws OptCoreException, nothing has been applied to the setup yet, so the
        // array keeps its old gains.
        OptimGainPatcher.PatchResult patched =
                gainPatcher.offsetFilterContainerGains(setup.getOptimFilterContainerXml(), deltaDb);
        tfMatrixService.applyPatchedOptimFilterContainer(setup, patched.xml());
        // Measured again after the patched container is applied, so it shows the real outcome
        // rather than the expected one. If headroom is unavailable now, NaN is carried into the
        // result instead of failing the call.
        double after = headroomWithoutInputSettings(setup).orElse(Double.NaN);
        LOGGER.info("[Headroom] Normalised '{}': {} dB -> {} dB (delta {} dB applied to {} output channels)",
                setup.getName(), format(before.getAsDouble()), format(after), format(deltaDb),
                patched.gainsPatched());
        double masterInputGain = soundSystemService.getSoundSystem().getInputSettings().getInputGain();
        double setupInputGain = setup.getInputGain();
        // Example: master 2.0 dB plus setup -1.0 dB gives a total of 1.0 dB. With 6.0 dB headroom,
        // the meter line then reads -5.00 dB.
        double totalInputGain = masterInputGain + setupInputGain;
        // log what the meter will read once the master and setup input gains are applied
        LOGGER.info("[Headroom]   meter will read {} dB: {} dB headroom less {} dB input gain "
                        + "(master {} dB + setup {} dB, the setup figure including any input group above it)",
                format(-(after - totalInputGain)), format(after), format(totalInputGain),
                format(masterInputGain), format(setupInputGain));
        // A NaN result is skipped here because it was already reported as unavailable through the
        // NaN value. The 0.1 dB tolerance is looser than NEGLIGIBLE_DELTA_DB, so small rounding in
        // the patched gains does not raise a warning.
        if (!Double.isNaN(after) && Math.abs(after - TARGET_HEADROOM_DB) > 0.1) {
            LOGGER.warn("[Headroom] '{}' landed on {} dB rather than the {} dB target",
                    setup.getName(), format(after), TARGET_HEADROOM_DB);
        }
        return Optional.of(new NormalisationResult(setup, before.getAsDouble(), after, deltaDb,
                patched.gainsPatched()));
    }

    /**
     * Applies the normalisation delta to the output gains of a {@code D3OptimExport} XML. Null or
     * empty input is returned unchanged; if patching fails, the failure is logged and the unpatched
     * XML is returned.
     */
    public String applyDeltaToD3OptimExport(String d3OptimExportXml, double deltaDb) {
        // Returns the same reference, so null stays null and the patcher is never called with
        // empty input.
        if (d3OptimExportXml == null || d3OptimExportXml.isEmpty()) {
            return d3OptimExportXml;
        }
        try {
            OptimGainPatcher.PatchResult patched = gainPatcher.offsetD3OptimExportGains(d3OptimExportXml, deltaDb);
            LOGGER.info("[Headroom] Applied {} dB to {} output gains in the D3OptimExport",
                    format(deltaDb), patched.gainsPatched());
            return patched.xml();
        } catch (Exception e) {
            LOGGER.error("[Headroom] Could not apply the {} dB normalisation delta to the D3OptimExport; "
                    + "the exported preset will carry the optimiser's original output gains", format(deltaDb), e);
            return d3OptimExportXml;
        }
    }

    /**
     * Minimum channel headroom computed with an input gain of zero, or empty when no headroom is
     * available.
     */
    private OptionalDouble headroomWithoutInputSettings(SpeakerSetup setup) {
        // The input gain is fixed at 0.0 so that the master and setup input gains never affect the
        // measured headroom.
        double[] channels = limiterService.computeHeadroom(setup, 0.0).orElse(null);
        if (channels == null || channels.length == 0) {
            return OptionalDouble.empty();
        }
        // Seeding with the first element instead of +infinity means a single-channel array returns
        // that channel as is. The empty case is handled above.
        double min = channels[0];
        for (double channelHeadroom : channels) {
            min = Math.min(min, channelHeadroom);
        }
        return OptionalDouble.of(min);
    }

    /** Outcome of normalising one array. */
    public record NormalisationResult(
            SpeakerSetup setup,
            double headroomBefore,
            double headroomAfter,
            double deltaDb,
            int channelsMoved) {
    }

    private static String format(double value) {
        // Locale.ROOT keeps the decimal point a '.' in logs whatever the user's locale, e.g. 5.996
        // becomes "6.00".
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
