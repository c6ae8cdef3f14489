package com.evberen.d3.core.services.rigging;

import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;

/**
 * Placement and aim of one rigged cabinet.
 */
public record RiggingPose(
        long setupId,
        String setupName,
        String systemId,
        String boxTypeId,
        SpeakerType setupType,
        String deploymentId,
        String frameId,
        int cabinetIndex,
        int boxNumber,
        Point position,
        double tilt,
        double turn,
        double setupTilt,
        Point topPivotWorld,
        Point bottomPivotWorld,
        double splayAngle,
        String inputConfigId,
        boolean cardioid,
        boolean snappedToPickPoint,
        /** index of the speaker group, or negative for none */
        int groupIndex,
        double groupTurn,
        double groupGain,
        double groupDelay) {

    /**
     * Whether this pose belongs to a speaker group.
     */
    public boolean hasGroup() {
        // Zero is a valid group index; only negatives mean no group.
        return groupIndex >= 0;
    }
}
