package com.evberen.d3.ui.base.services;

import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;

import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Inject;

/**
 * This class serves as an "adapter" between backend data and UI.
 */
public class SymmetryUIService {

    @Inject
    private SymmetryService symmetryService;

    public ObservableList<SymmetryPlane> getSymmetryPlanes() {
        // Wraps the service's list in an observable view instead of copying it.
        return FXCollections.observableList(symmetryService.getAllSymmetryPlanes());
    }

    public void changeStartPosition(SymmetryPlane plane, double startX, double startY) {
        plane.setStartPointX(startX);
        plane.setStartPointY(startY);
    }

    public void changeDirection(SymmetryPlane plane, double angle) {
        // Folds any angle into (-90, 90], since a plane direction and its opposite describe the
        // same line; e.g. 135 becomes -45 and -90 becomes 90.
        double wrapped = angle % 180d;
        if (wrapped > 90d) {
            wrapped -= 180d;
        } else if (wrapped <= -90d) {
            wrapped += 180d;
        }
        plane.setDirection(wrapped);
    }

    public void assignSpeaker(SymmetryPlane symmetryPlane, SpeakerSetup sourceSpeaker) {
        symmetryService.assignSpeaker(symmetryPlane, sourceSpeaker);
    }

    public void decoupleSpeakers(SymmetryGroup symmetryGroup) {
        symmetryService.decoupleSpeakers(symmetryGroup);
    }

    /**
     * Check whether or not this speaker is "mirrored" (slave) or not (master).
     *
     * @param speaker Speaker model to be checked.
     * @return <b>true</b> if main symmetry plane control should be disabled for this speaker.
     */
    public boolean isMirror(SpeakerSetup speaker) {
        return symmetryService.isMirror(speaker);
    }

    /**
     * Get a master speaker ({@link SpeakerSetup}) for this slave speaker (mirror). This service returns <em>null</em>
     * in the following cases:
     * <ul>
     * <li>if specified speaker is a master speaker itself,</li>
     * <li>if model data is in some error state (e.g. mirror speaker has no master assigned).</li>
     * </ul>
     *
     * @param mirror Speaker model (must be a mirror - check via {@link #isMirror(SpeakerSetup)}).
     * @return Master speaker model or <em>null</em> in case of an error.
     */
    public SpeakerSetup getMaster(SpeakerSetup mirror) {
        return symmetryService.getMaster(mirror);
    }

    public Set<SpeakerSetup> getMirroredSpeakers() {
        return symmetryService.getMirroredSpeakers();
    }

    public boolean isAnyVisible() {
        // Returns true as soon as one plane is visible; with no planes it is false.
        for (SymmetryPlane plane : symmetryService.getAllSymmetryPlanes()) {
            if (plane.isVisible()) {
                return true;
            }
        }
        return false;
    }

    public void setAllVisible(boolean visibility) {
        for (SymmetryPlane plane : symmetryService.getAllSymmetryPlanes()) {
            plane.setVisible(visibility);
        }
    }
}
