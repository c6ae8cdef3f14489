package com.evberen.d3.model.project.soundsystem.input;

import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterParameter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.base.FilterSetType;
import com.evberen.common.model.filters.linea.DelayFilter;
import com.evberen.common.model.filters.linea.FIRHighShelfFilter;
import com.evberen.common.model.filters.linea.GainFilter;
import com.evberen.common.model.filters.linea.HighPassFilter;
import com.evberen.common.model.filters.linea.LowShelfFilter;
import com.evberen.common.model.filters.linea.PeakFilter;
import com.evberen.common.model.filters.linea.PhaseFilter;
import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Builds the canonical input {@link FilterSet} and copies of it.
 *
 * <p>The canonical LINEA input structure consists of a gain, a phase
 * inverter, a delay, a high pass, two low shelves, six peak filters and a
 * FIR high shelf.
 */
public final class InputFilterSetFactory {

    /**
     * Name given to every set built by create() and to empty sets whose requested name is null.
     */
    public static final String FILTER_SET_NAME = "Input";

    /** Canonical names of the filters in the input structure. */
    public static final String GAIN_NAME = "Gain";
    public static final String PHASE_NAME = "Phase";
    public static final String DELAY_NAME = "Delay";
    public static final String HIGH_PASS_NAME = "High Pass";
    public static final String LOW_SHELF_NAME_FORMAT = "Low Shelf %d";
    public static final String PEAK_NAME_FORMAT = "Peak %d";
    public static final String FIR_HIGH_SHELF_NAME = "FIR High Shelf";

    /** Number of low shelves and peaks in the canonical structure. */
    public static final int LOW_SHELF_COUNT = 2;
    public static final int PEAK_COUNT = 6;

    /**
     * One frequency per low shelf. The length must be at least LOW_SHELF_COUNT, or create() throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final double[] LOW_SHELF_FREQUENCIES = {30.0, 50.0};
    /**
     * One frequency per peak, indexed by peak position. The length must be at least PEAK_COUNT.
     */
    private static final double[] PEAK_FREQUENCIES = {100.0, 250.0, 600.0, 1600.0, 4000.0, 10000.0};

    private static final double LOW_SHELF_DEFAULT_SLOPE = 12.0;
    private static final double PEAK_DEFAULT_BANDWIDTH = 1.08;

    /**
     * Nominal high-pass frequency at which the high pass counts as off.
     */
    public static final double HIGH_PASS_OFF_FREQUENCY = 20.0;

    /**
     * Default high-pass frequency for new inputs.
     */
    private static final double HIGH_PASS_DEFAULT_FREQUENCY = 20.0;
    /**
     * Shape given to the canonical high pass. Copies made by newDefaultFilter(HIGH_PASS) inherit
     * it through the template.
     */
    private static final LineaFilterShape HIGH_PASS_DEFAULT_SHAPE = LineaFilterShape.LINKWITZ_RILEY_24;
    private static final double FIR_HIGH_SHELF_DEFAULT_FREQUENCY = 15000.0;

    /**
     * Shared source for every set and filter ID built here. Being atomic, concurrent calls never
     * receive the same ID.
     */
    private static final AtomicLong ID_SOURCE = new AtomicLong();
    /**
     * Must stay below ID_SOURCE. Static fields initialise in textual order, and create() needs
     * ID_SOURCE. Building the template takes IDs -1 to -14: one set and thirteen filters. Every
     * later ID is therefore -15 or lower.
     */
    private static final FilterSet TEMPLATE = create();

    private InputFilterSetFactory() {
    }

    /**
     * Create a new empty (no filters) {@link FilterSet}.
     *
     * @param name name to assign to the filter set; defaults to "Input" if {@code null}
     */
    public static FilterSet createEmpty(final String name) {
        // The set gets a fresh ID but no filters.
        final FilterSet filterSet = new FilterSet(nextId(), FilterSetType.LINEA);
        filterSet.setName(name == null ? FILTER_SET_NAME : name);
        return filterSet;
    }

    /**
     * Create a new {@link FilterSet} with the complete canonical structure:
     *
     * <ul>
     *   <li>Gain at 0 dB</li>
     *   <li>Phase un-inverted (polarity off)</li>
     *   <li>Zero delay</li>
     *   <li>High pass filter set to {@link #HIGH_PASS_DEFAULT_FREQUENCY}</li>
     *   <li>Two low shelf filters at 0 dB</li>
     *   <li>Six peak (bell) filters at 0 dB</li>
     *   <li>FIR High Shelf filter, disabled and at 0 dB</li>
     * </ul>
     */
    public static FilterSet create() {
        // Filters are added in the fixed canonical order: gain, phase, delay, high pass, low
        // shelves, peaks, FIR high shelf. getFirstFilter and the curve order both rely on this
        // order.
        final FilterSet filterSet = new FilterSet(nextId(), FilterSetType.LINEA);
        filterSet.setName(FILTER_SET_NAME);

        // Gain at 0 dB
        final GainFilter gainFilter = new GainFilter(nextId());
        gainFilter.setName(GAIN_NAME);
        gainFilter.setGain(0);
        filterSet.addFilter(gainFilter);

        // Phase un-inverted (polarity off)
        final PhaseFilter phaseFilter = new PhaseFilter(nextId());
        phaseFilter.setName(PHASE_NAME);
        phaseFilter.setInverted(false);
        filterSet.addFilter(phaseFilter);

        // Zero delay
        final DelayFilter delayFilter = new DelayFilter(nextId());
        delayFilter.setName(DELAY_NAME);
        delayFilter.setTime(0);
        filterSet.addFilter(delayFilter);

        // High pass filter
        final HighPassFilter highPassFilter = new HighPassFilter(nextId());
        highPassFilter.setName(HIGH_PASS_NAME);
        highPassFilter.setFrequency(HIGH_PASS_DEFAULT_FREQUENCY);
        highPassFilter.setShape(HIGH_PASS_DEFAULT_SHAPE);
        filterSet.addFilter(highPassFilter);

        // Two low shelf filters
        for (int i = 0; i < LOW_SHELF_COUNT; i++) {
            final LowShelfFilter lowShelfFilter = new LowShelfFilter(nextId());
            // Names are 1-based, e.g. "Low Shelf 1" and "Low Shelf 2".
            lowShelfFilter.setName(String.format(LOW_SHELF_NAME_FORMAT, i + 1));
            lowShelfFilter.setFrequency(LOW_SHELF_FREQUENCIES[i]);
            lowShelfFilter.setSlope(LOW_SHELF_DEFAULT_SLOPE);
            lowShelfFilter.setGain(0);
            filterSet.addFilter(lowShelfFilter);
        }

        // Six peak (bell) filters
        for (int i = 0; i < PEAK_COUNT; i++) {
            // The false flag makes this a bell peak. newFilter passes true for ALL_PASS.
            final PeakFilter peakFilter = new PeakFilter(nextId(), false);
            peakFilter.setName(String.format(PEAK_NAME_FORMAT, i + 1));
            peakFilter.setFrequency(PEAK_FREQUENCIES[i]);
            peakFilter.setBandwidth(PEAK_DEFAULT_BANDWIDTH);
            peakFilter.setGain(0);
            filterSet.addFilter(peakFilter);
        }

        // FIR high shelf (disabled at startup)
        final FIRHighShelfFilter firHighShelfFilter = new FIRHighShelfFilter(nextId());
        firHighShelfFilter.setName(FIR_HIGH_SHELF_NAME);
        // Disabled here, so affectsResponse reports it inactive whatever its gain.
        firHighShelfFilter.setEnabled(false);
        firHighShelfFilter.setFrequency(FIR_HIGH_SHELF_DEFAULT_FREQUENCY);
        firHighShelfFilter.setGain(0);
        filterSet.addFilter(firHighShelfFilter);

        // Filters start visible
        filterSet.getFilters().forEach(f -> ((LineaFilter) f).setHidden(false));

        return filterSet;
    }

    /**
     * Carry over the gain, the delay time and the phase inversion of the
     * first matching filters from the source to the target set. A missing
     * counterpart leaves the target's value untouched.
     *
     * @param source filter set to take the settings from (may be {@code null})
     * @param target filter set to apply the settings to (may be {@code null})
     */
    public static void carryOverUserSettings(final FilterSet source, final FilterSet target) {
        // Null on either side is a silent no-op rather than an error.
        if (source == null || target == null) {
            return;
        }

        // Only the first gain filter of each set is matched. Any later gain filters in the target
        // keep their values.
        final GainFilter sourceGain = (GainFilter) source.getFirstFilter(LineaFilterType.GAIN);
        final GainFilter targetGain = (GainFilter) target.getFirstFilter(LineaFilterType.GAIN);
        if (sourceGain != null && targetGain != null) {
            targetGain.setGain(sourceGain.getGain());
        }

        final DelayFilter sourceDelay = (DelayFilter) source.getFirstFilter(LineaFilterType.DELAY);
        final DelayFilter targetDelay = (DelayFilter) target.getFirstFilter(LineaFilterType.DELAY);
        if (sourceDelay != null && targetDelay != null) {
            targetDelay.setTime(sourceDelay.getTime());
        }

        final PhaseFilter sourcePhase = (PhaseFilter) source.getFirstFilter(LineaFilterType.PHASE);
        final PhaseFilter targetPhase = (PhaseFilter) target.getFirstFilter(LineaFilterType.PHASE);
        if (sourcePhase != null && targetPhase != null) {
            targetPhase.setInverted(sourcePhase.isInverted());
        }
    }

    /**
     * Create a deep copy of the given {@link FilterSet}.
     *
     * <p>A new {@code FilterSet} instance is created for the copy and
     * <b>it is assigned a new ID</b>. Every contained {@link Filter} is
     * copied as well (with fresh filter IDs), so the copy is fully
     * independent from the original.
     *
     * @param filterSet the filter set to copy, may be {@code null}
     * @return the copied {@link FilterSet}, or null if {@code filterSet} was null
     */
    public static FilterSet copyOf(final FilterSet filterSet) {
        // A null set yields null, not an empty set.
        if (filterSet == null) {
            return null;
        }

        // The copy keeps the source's set type and name but takes a new ID.
        final FilterSet copy = new FilterSet(nextId(), filterSet.getFilterSetType());
        copy.setName(filterSet.getName());

        for (Filter filter : filterSet.getFilters()) {
            // Each filter goes through copyOfFilter. A set holding a type that newFilter does not
            // build, such as MUTE, LOW_PASS or HIGH_SHELF, makes this throw
            // IllegalArgumentException.
            final Filter filterCopy = copyOfFilter(filter);
            copy.addFilter(filterCopy);
        }

        return copy;
    }

    /**
     * Create a deep copy of the given {@link Filter}.
     *
     * <p>A fresh unique ID is generated and all filter parameter
     * values are transferred to the copy.
     *
     * @param filter filter to copy
     * @return a copy of the given filter with a unique ID
     */
    public static Filter copyOfFilter(final Filter filter) {
        // The type must be a LineaFilterType, or the cast throws ClassCastException. A null filter
        // throws NullPointerException.
        final Filter copy = newFilter((LineaFilterType) filter.getType());
        copy.setName(filter.getName());

        for (FilterParameter parameter : filter.getParameters()) {
            // Values are transferred per parameter, so the copy's state depends only on
            // getParameters(). Anything held outside the parameters is not carried over.
            copy.setValue(parameter, filter.getValue(parameter));
        }

        return copy;
    }

    /**
     * Create a copy of the first filter of the given filter type in the
     * canonical input structure.
     *
     * <p>The copy receives a new ID and carries the default values of
     * the filter. Use this to reliably obtain a default filter instance of a filter type
     * that could occur more than once in a {@link FilterSet}.
     *
     * @return the default filter, or null if the filter type does not occur
     *         in the canonical structure
     */
    public static Filter newDefaultFilter(final LineaFilterType filterType) {
        // The template is a shared static, so it is copied rather than handed out. ALL_PASS is not
        // in the template, so it yields null. LOW_SHELF and PEAK yield the first instance, at 30
        // Hz and 100 Hz.
        final Filter filter = TEMPLATE.getFirstFilter(filterType);
        return (filter == null) ? null : copyOfFilter(filter);
    }

    /**
     * Canonical name of the filter of the given type in the input structure,
     * or null if the filter type occurs more than once (or does not occur at
     * all).
     *
     * <p>Resolves e.g. "Gain" for the input gain and null for ambiguous
     * types such as peak filters.
     */
    public static String canonicalNameFor(final LineaFilterType filterType) {
        final List<Filter> filters = TEMPLATE.getFilters(filterType);
        // Exactly one match is needed. GAIN gives "Gain". LOW_SHELF has two matches and PEAK six,
        // so both give null, as does any absent type.
        return (filters.size() == 1) ? filters.get(0).getName() : null;
    }

    public static Filter newFilter(final LineaFilterType filterType) {
        final Filter filter;
        switch (filterType) {
            case GAIN:
                filter = new GainFilter(nextId());
                break;
            case PHASE:
                filter = new PhaseFilter(nextId());
                break;
            case DELAY:
                filter = new DelayFilter(nextId());
                break;
            case HIGH_PASS:
                filter = new HighPassFilter(nextId());
                break;
            case LOW_SHELF:
                filter = new LowShelfFilter(nextId());
                break;
            case PEAK:
                // PEAK and ALL_PASS share the PeakFilter class; only the boolean flag tells them
                // apart.
                filter = new PeakFilter(nextId(), false);
                break;
            case ALL_PASS:
                filter = new PeakFilter(nextId(), true);
                break;
            case FIR_HIGH_SHELF:
                filter = new FIRHighShelfFilter(nextId());
                break;
            default:
                // MUTE, LOW_PASS and HIGH_SHELF reach this branch, so they cannot be built or
                // copied here.
                throw new IllegalArgumentException("Unsupported input filter type: " + filterType);
        }
        return filter;
    }

    private static long nextId() {
        // IDs are negative and strictly decreasing, e.g. -1, -2, -3, so no two calls ever return
        // the same value.
        return -ID_SOURCE.incrementAndGet();
    }

    /**
     * Filter types shown in the input EQ curve display: every filter except
     * gain, phase, delay and mute, which have no frequency response.
     */
    public static boolean isEqCurveFilter(final Filter filter) {
        switch ((LineaFilterType) filter.getType()) {
            case GAIN:
            case PHASE:
            case DELAY:
            case MUTE:
                return false;
            default:
                return true;
        }
    }

    /**
     * Whether the filter affects the magnitude response. At-default filters
     * are omitted from the curve: the peaks and low shelves at 0 dB gain, and
     * the high pass at or below 20 Hz. The FIR high shelf is counted as
     * active only while enabled with a non-zero gain.
     */
    public static boolean affectsResponse(final Filter filter) {
        if (!isEqCurveFilter(filter)) {
            return false;
        }
        switch ((LineaFilterType) filter.getType()) {
            case PEAK:
            case ALL_PASS:
                // The gain is compared exactly, so any non-zero gain counts as active, e.g. 0.01
                // dB.
                return ((PeakFilter) filter).getGain() != 0;
            case LOW_SHELF:
                return ((LowShelfFilter) filter).getGain() != 0;
            case FIR_HIGH_SHELF:
                final FIRHighShelfFilter firHighShelf = (FIRHighShelfFilter) filter;
                return firHighShelf.isEnabled() && firHighShelf.getGain() != 0;
            case HIGH_PASS:
                // Defaults to 20 Hz
                return ((HighPassFilter) filter).getFrequency() > HIGH_PASS_OFF_FREQUENCY;
            case LOW_PASS:
                // No default and no gate: always counts
                return true;
            case HIGH_SHELF:
                // The generic value is read and unboxed to Double. A null or non-Double value
                // throws.
                return (Double) filter.getValue(LineaFilterParameter.GAIN) != 0;
            default:
                return true;
        }
    }

    /**
     * Build a view of the input's filter set containing only the filters
     * that participate in the magnitude response ({@link #isEqCurveFilter}).
     * The view keeps the input's name.
     *
     * @param filterSet the full filter set, may be {@code null}
     * @return the filtered curve view (empty if {@code filterSet} is null)
     */
    public static FilterSet eqCurveView(final FilterSet filterSet) {
        // A null input still yields an empty set named "Input".
        final FilterSet view = createEmpty(filterSet == null ? null : filterSet.getName());
        if (filterSet != null) {
            // The view holds the same Filter instances as the source, not copies. Edits made
            // through the view change the source set.
            filterSet.getFilters().stream()
                    .filter(InputFilterSetFactory::isEqCurveFilter)
                    .forEach(view::addFilter);
        }
        return view;
    }

    /**
     * Shown EQ filters that currently change the magnitude response, in filter
     * order (see {@link #affectsResponse}). A {@code null} set yields an
     * empty list.
     *
     * @param filterSet the full input filter set
     * @return the active EQ filters, may be empty, never null
     */
    public static List<Filter> activeEqCurveFilters(final FilterSet filterSet) {
        if (filterSet == null) {
            return Collections.emptyList();
        }
        // The result is a new list, so callers may modify it without touching the set.
        return filterSet.getFilters().stream()
                .filter(InputFilterSetFactory::affectsResponse)
                .collect(Collectors.toList());
    }

    /**
     * Content signature of the active EQ filter list: the type and every
     * parameter of every active filter, with at-default filters omitted.
     * Sets without active EQ filters yield the empty string.
     *
     * @param filterSet the full input filter set
     * @return the active-filter signature, may be empty, never null
     */
    public static String eqCurveSignature(final FilterSet filterSet) {
        // A null set, or one with only at-default filters, yields "".
        final List<Filter> active = activeEqCurveFilters(filterSet);
        if (active.isEmpty()) {
            return "";
        }
        final StringBuilder signature = new StringBuilder();
        for (Filter filter : active) {
            // The signature depends on filter order. The same filters in a different order give a
            // different string.
            signature.append(((LineaFilterType) filter.getType()).name()).append('{');
            for (FilterParameter parameter : filter.getParameters()) {
                final Object value = filter.getValue(parameter);
                // Values are written with String.valueOf, so doubles appear as e.g. "100.0". A
                // null value appears as "null".
                signature.append(parameter.getName()).append('=').append(value).append(';');
            }
            signature.append('}');
        }
        return signature.toString();
    }
}
