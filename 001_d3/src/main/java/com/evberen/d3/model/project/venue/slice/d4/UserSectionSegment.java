/*
 * Holds the settings for one segment: a base coverage, a resolved coverage, a listening height and
 * a drivenByCoverageExtent flag. Each setting has a setter that notifies under its own key with
 * the old and new values. The fields are named underlyingCoverage and resolvedCoverage, but the
 * accessors and keys use baseCoverage and coverageType. The default constructor sets both
 * coverages to DONT_CARE and the height to standing. This class never recomputes the resolved
 * coverage when the base changes.
 */
package com.evberen.d3.model.project.venue.slice.d4;

import com.evberen.common.model.base.notification.Notifier;

/**
 * Segmento de una sección de usuario.
 *
 * baseCoverage: tipo de cobertura base (puede ser DONT_CARE).
 * coverageType: tipo de cobertura resuelto.
 */
public class UserSectionSegment extends Notifier {

    /**
     * The keys follow the accessor names, not the field names, so listeners should match on
     * baseCoverage and coverageType.
     */
    public static final String PROP_BASE_COVERAGE             = "baseCoverage";
    public static final String PROP_COVERAGE_TYPE             = "coverageType";
    public static final String PROP_LISTENING_HEIGHT          = "listeningHeight";
    public static final String PROP_DRIVEN_BY_COVERAGE_EXTENT = "drivenByCoverageExtent";

    private CoverageType    underlyingCoverage;
    private CoverageType    resolvedCoverage;
    private ListeningHeight listeningHeight;
    private boolean         drivenByCoverageExt;

    public UserSectionSegment() {
        this.underlyingCoverage     = CoverageType.DONT_CARE;
        this.resolvedCoverage       = CoverageType.DONT_CARE;
        this.listeningHeight        = ListeningHeight.standing();
        this.drivenByCoverageExt    = false;
    }

    public UserSectionSegment(CoverageType coverage, ListeningHeight height) {
        this.underlyingCoverage     = coverage;
        // The resolved coverage starts equal to the base coverage. A later setBaseCoverage does
        // not update it, so setCoverageType has to be called separately.
        this.resolvedCoverage       = coverage; // aproximación inicial
        this.listeningHeight        = height;
        this.drivenByCoverageExt    = false;
    }

    public UserSectionSegment(UserSectionSegment other) {
        this.underlyingCoverage     = other.underlyingCoverage;
        this.resolvedCoverage       = other.resolvedCoverage;
        // The copy holds the same ListeningHeight reference as the source segment.
        this.listeningHeight        = other.listeningHeight;
        this.drivenByCoverageExt    = other.drivenByCoverageExt;
    }

    public CoverageType getBaseCoverage() { return underlyingCoverage; }
    public void setBaseCoverage(CoverageType v) {
        // Only the base field changes here, and the notification carries the old and new base
        // values.
        var old = underlyingCoverage; underlyingCoverage = v; notifySet(PROP_BASE_COVERAGE, old, v);
    }

    public CoverageType getCoverageType() { return resolvedCoverage; }
    public void setCoverageType(CoverageType v) {
        var old = resolvedCoverage; resolvedCoverage = v; notifySet(PROP_COVERAGE_TYPE, old, v);
    }

    public ListeningHeight getListeningHeight() { return listeningHeight; }
    public void setListeningHeight(ListeningHeight v) {
        var old = listeningHeight; listeningHeight = v; notifySet(PROP_LISTENING_HEIGHT, old, v);
    }

    public boolean isDrivenByCoverageExtent() { return drivenByCoverageExt; }
    public void setDrivenByCoverageExtent(boolean v) {
        var old = drivenByCoverageExt; drivenByCoverageExt = v; notifySet(PROP_DRIVEN_BY_COVERAGE_EXTENT, old, v);
    }

    @Override
    public String toString() {
        // The output labels the fields base, resolved, height and driven rather than using the
        // property keys.
        return "UserSectionSegment{base=" + underlyingCoverage +
               ", resolved=" + resolvedCoverage +
               ", height=" + listeningHeight +
               ", driven=" + drivenByCoverageExt + "}";
    }
}
