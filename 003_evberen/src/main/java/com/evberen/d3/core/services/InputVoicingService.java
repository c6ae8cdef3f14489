package com.evberen.d3.core.services;

import com.evberen.common.core.services.filter.DefaultEqChannelService;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.FIRFilter;
import com.evberen.common.model.filters.linea.FIRHighShelfFilter;
import com.evberen.common.model.filters.linea.HighPassFilter;
import com.evberen.common.model.filters.linea.HighShelfFilter;
import com.evberen.common.model.filters.linea.LowPassFilter;
import com.evberen.common.model.filters.linea.LowShelfFilter;
import com.evberen.common.model.filters.linea.MuteFilter;
import com.evberen.common.model.filters.linea.PeakFilter;
import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a device's input voicing to a {@link SpeakerSetup}: the voicing from the device library is mapped
 * onto the bank {@link InputFilterSetFactory#create()} builds, keeping it directly editable. The mapping is
 * refused when the voicing carries something the bank cannot represent.
 */
@Singleton
public class InputVoicingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InputVoicingService.class);

    /**
     * Frequency at or above which a source low pass is treated as off and skipped.
     */
    private static final double LOW_PASS_OFF_FREQUENCY = 25_590d;

    /**
     * Slope, in dB/octave, the bank's FIR high shelf is fixed at. A source high shelf at exactly this slope
     * is the one case it can carry.
     */
    private static final double FIR_HIGH_SHELF_FIXED_SLOPE = 12d;

    @Inject
    private DeviceLibraryService deviceLibraryService;

    @Inject
    private SymmetryService symmetryService;

    /**
     * Applies the library voicing to a setup and its pair: the master carries the voicing from the library,
     * and each synchronized mirror gets a bank of its own carrying a copy of the master's.
     *
     * Does nothing when there is no voicing for the master's library id.
     *
     * @param setup the speaker setup, or {@code null}
     * @return {@code true} if the master's input EQ was replaced
     */
    public boolean applyVoicingToPair(SpeakerSetup setup) {
        if (setup == null) {
            return false;
        }

        // A mirror is voiced through its master.
        SpeakerSetup master = symmetryService.isMirror(setup) ? symmetryService.getMaster(setup) : setup;
        if (master != setup) {
            LOGGER.debug("[Voicing] '{}' is a mirror; voicing its master '{}' instead", setup.getName(), master.getName());
        }

        FilterSet voicing = deviceLibraryService.getInputVoicingFilterSet(master.getLibraryId());
        if (voicing == null) {
            // No voicing on record — the input EQ is left untouched.
            LOGGER.debug("[Voicing] No voicing for '{}', leaving setup '{}' input EQ alone", master.getLibraryId(), master.getName());
            return false;
        }
        // The lookup uses the master's library id, not the mirror's.
        return applyVoicing(master, symmetryService.findSynchronizedSpeakers(master), voicing);
    }

    /**
     * Applies a voicing to the master, then gives each mirror a bank of its own carrying a copy of the
     * master's, with the mirror's user settings carried over.
     *
     * @param master         the master of the pair
     * @param mirrors        the master's synchronized mirrors, or {@code null}
     * @param sourceVoicing  the voicing to apply
     * @return {@code true} if the master's input EQ was replaced
     */
    public boolean applyVoicing(SpeakerSetup master, List<SpeakerSetup> mirrors, FilterSet sourceVoicing) {
        // If the master is refused, no mirror is touched.
        if (!applyVoicing(master, sourceVoicing)) {
            return false;
        }

        // Each mirror gets its own copy of the master's bank.
        if (mirrors != null) {
            for (SpeakerSetup mirror : mirrors) {
                // Each mirror gets its own copy, so edits to one bank do not change another.
                FilterSet mirrorBank = InputFilterSetFactory.copyOf(master.getInputFilterSet());
                // The mirror's own user settings are carried over before its bank is replaced.
                InputFilterSetFactory.carryOverUserSettings(mirror.getInputFilterSet(), mirrorBank);
                mirror.setInputFilterSet(mirrorBank);
                LOGGER.info("[Voicing] Copied '{}' voicing from master '{}' to mirror '{}'", master.getLibraryId(), master.getName(), mirror.getName());
            }
        }
        return true;
    }

    /**
     * Looks up the voicing by the setup's library id and applies it.
     *
     * @param setup the speaker setup, or {@code null}
     * @return {@code true} if the setup's input EQ was replaced
     */
    public boolean applyVoicing(SpeakerSetup setup) {
        if (setup == null) {
            return false;
        }
        String libraryId = setup.getLibraryId();
        FilterSet voicing = deviceLibraryService.getInputVoicingFilterSet(libraryId);
        if (voicing == null) {
            // No voicing on record — the input EQ is left untouched.
            LOGGER.debug("[Voicing] No voicing for '{}', leaving setup '{}' input EQ alone", libraryId, setup.getName());
            return false;
        }
        return applyVoicing(setup, voicing);
    }

    /**
     * Applies an already-obtained voicing: maps it onto a new bank, carries the user settings of the current
     * input-filter set over and swaps the bank in. Refused (setup untouched, logged) when the voicing carries
     * anything with no place in the bank.
     *
     * @param setup   the speaker setup, or {@code null}
     * @param voicing the voicing, or {@code null} for nothing-to-apply
     * @return {@code true} if the setup's input EQ was replaced
     */
    public boolean applyVoicing(SpeakerSetup setup, FilterSet voicing) {
        if (setup == null || voicing == null) {
            return false;
        }
        String libraryId = setup.getLibraryId();
        // The library id is used only in log messages.
        FilterSet bank = mapToBank(libraryId, voicing);
        if (bank == null) {
            // Logged inside — the input EQ stays exactly as it was.
            return false;
        }
        // The user settings are read from the old bank before the swap; after the swap they would
        // be lost.
        InputFilterSetFactory.carryOverUserSettings(setup.getInputFilterSet(), bank);
        setup.setInputFilterSet(bank);
        LOGGER.info("[Voicing] Applied '{}' voicing to setup '{}'", libraryId, setup.getName());
        return true;
    }

    /**
     * Maps a voicing onto the bank {@link InputFilterSetFactory#create()} builds, copying values across.
     * Gain, phase, delay and limiter entries are skipped; a muted voicing only logs a warning.
     *
     * Surplus shelves and peaks beyond the bank's are skipped when inactive (zero gain); an active one
     * refuses the whole voicing rather than half-applying it.
     *
     * @return the mapped bank, or {@code null} when the voicing cannot be represented
     */
    public FilterSet mapToBank(String libraryId, FilterSet voicing) {
        if (voicing == null) {
            return null;
        }
        // A fresh bank per call. A refusal returns null and leaves this bank unused, so the setup
        // is never half-updated.
        FilterSet bank = InputFilterSetFactory.create();
        List<Filter> lowShelves = bank.getFilters(LineaFilterType.LOW_SHELF);
        List<Filter> peaks = bank.getFilters(LineaFilterType.PEAK);
        int lowShelfIndex = 0;
        int peakIndex = 0;

        for (Filter filter : voicing.getFilters()) {
            LineaFilterType type = (LineaFilterType) filter.getType();
            switch (type) {
                case HIGH_PASS:
                    if (!copyHighPass(libraryId, (HighPassFilter) filter, bank)) {
                        return null;
                    }
                    break;
                case LOW_SHELF:
                    // Source shelves fill the bank's shelves in order. Extra ones are accepted
                    // only when their gain is zero.
                    if (lowShelfIndex < lowShelves.size()) {
                        copyLowShelf((LowShelfFilter) filter, (LowShelfFilter) lowShelves.get(lowShelfIndex++));
                    } else if (!isShelfOff((LowShelfFilter) filter)) {
                        return refuse(libraryId, "more active low shelves than the bank's " + lowShelves.size());
                    }
                    break;
                case PEAK:
                    if (peakIndex < peaks.size()) {
                        copyPeak((PeakFilter) filter, (PeakFilter) peaks.get(peakIndex++));
                    } else if (((PeakFilter) filter).getGain() != 0) {
                        return refuse(libraryId, "more active peaks than the bank's " + peaks.size());
                    }
                    break;
                case FIR_HIGH_SHELF:
                    copyFirHighShelf((FIRHighShelfFilter) filter, bank);
                    break;
                case HIGH_SHELF:
                    if (!copySlopedHighShelf(libraryId, (HighShelfFilter) filter, bank)) {
                        return null;
                    }
                    break;
                case LOW_PASS:
                    // A low pass at or above LOW_PASS_OFF_FREQUENCY counts as off; a lower one has no place in the bank.
                    if (((LowPassFilter) filter).getFrequency() < LOW_PASS_OFF_FREQUENCY) {
                        return refuse(libraryId, "a low pass at " + ((LowPassFilter) filter).getFrequency() + " Hz; the bank has no low pass");
                    }
                    break;
                case VXLIMITER:
                    // Not part of the bank; skipped.
                    break;
                case GAIN:
                case PHASE:
                case DELAY:
                    // Not part of the EQ bank; skipped.
                    break;
                case MUTE:
                    // A mute never refuses the voicing; it only logs a warning.
                    if (((MuteFilter) filter).isMuted()) {
                        // Mute is not part of the input EQ, so it is only reported.
                        LOGGER.warn("[Voicing] '{}' voicing is muted; ignoring — mute is not part of the input EQ", libraryId);
                    }
                    break;
                case FIR:
                    // A disabled FIR is ignored; an enabled one needs taps the bank does not have.
                    if (((FIRFilter) filter).isEnabled()) {
                        return refuse(libraryId, "an enabled FIR filter; the bank has no FIR taps");
                    }
                    break;
                default:
                    // Any type not listed above refuses the whole voicing.
                    return refuse(libraryId, "an unhandled filter type " + type);
            }
        }
        return bank;
    }

    private FilterSet refuse(String libraryId, String reason) {
        LOGGER.error("[Voicing] Not applying the '{}' voicing: it carries {}. The input EQ is unchanged.", libraryId, reason);
        return null;
    }

    /**
     * A source high pass is copied when it is off (at or below 20 Hz) or when D3 models its shape.
     */
    private boolean copyHighPass(String libraryId, HighPassFilter source, FilterSet bank) {
        // A high pass at or below 20 Hz is treated as off.
        boolean off = source.getFrequency() <= HighPassFilter.OUT_OF_CIRCUIT_FREQUENCY;
        if (!off && !DefaultEqChannelService.isShapeModelled(source.getShape())) {
            refuse(libraryId, "a high pass with shape " + source.getShape() + ", which D3 does not model");
            return false;
        }
        // The bank from InputFilterSetFactory.create() must contain a high pass, or target is
        // null.
        HighPassFilter target = (HighPassFilter) bank.getFirstFilter(LineaFilterType.HIGH_PASS);
        target.setFrequency(source.getFrequency());
        target.setShape(source.getShape());
        copyHidden(source, target);
        return true;
    }

    private void copyLowShelf(LowShelfFilter source, LowShelfFilter target) {
        target.setFrequency(source.getFrequency());
        target.setSlope(source.getSlope());
        target.setGain(source.getGain());
        copyHidden(source, target);
    }

    private void copyPeak(PeakFilter source, PeakFilter target) {
        target.setFrequency(source.getFrequency());
        target.setBandwidth(source.getBandwidth());
        target.setGain(source.getGain());
        copyHidden(source, target);
    }

    /** Copies a source FIR high shelf onto the bank's FIR high shelf. */
    private void copyFirHighShelf(FIRHighShelfFilter source, FilterSet bank) {
        FIRHighShelfFilter target = (FIRHighShelfFilter) bank.getFirstFilter(LineaFilterType.FIR_HIGH_SHELF);
        target.setFrequency(source.getFrequency());
        target.setGain(source.getGain());
        target.setEnabled(source.isEnabled());
        copyHidden(source, target);
    }

    /**
     * A sloped source high shelf carries over only when it is inert (0 dB) or when its slope is the fixed
     * 12 dB/octave the bank's FIR shelf can realise; anything else has no home in this bank.
     */
    private boolean copySlopedHighShelf(String libraryId, HighShelfFilter source, FilterSet bank) {
        // Exactly zero counts as inert; a tiny nonzero gain still has to pass the slope check.
        if (source.getGain() == 0d) {
            // Inert regardless of slope or frequency — there is nothing to represent.
            return true;
        }
        // Exact comparison: only a slope of exactly 12 is accepted.
        if (source.getSlope() != FIR_HIGH_SHELF_FIXED_SLOPE) {
            refuse(libraryId, "a high shelf at slope " + source.getSlope() + "; the bank's FIR high shelf is fixed at 12.0 dB/octave");
            return false;
        }
        FIRHighShelfFilter target = (FIRHighShelfFilter) bank.getFirstFilter(LineaFilterType.FIR_HIGH_SHELF);
        target.setFrequency(source.getFrequency());
        target.setGain(source.getGain());
        // Enabled unconditionally, since a sloped high shelf has no enabled flag to copy. The
        // hidden flag is not copied here.
        target.setEnabled(true);
        return true;
    }

    private void copyHidden(Filter source, LineaFilter target) {
        // Hidden is copied only when the source explicitly carries the parameter; otherwise the
        // bank's default stays.
        if (source instanceof LineaFilter src && src.hasValue(LineaFilterParameter.HIDDEN)) {
            target.setHidden(src.isHidden());
        }
    }

    /** A shelf is off when it contributes nothing: gain zero. */
    private boolean isShelfOff(LowShelfFilter shelf) {
        return shelf.getGain() == 0d;
    }

}
