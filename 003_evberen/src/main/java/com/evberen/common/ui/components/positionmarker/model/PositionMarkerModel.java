package com.evberen.common.ui.components.positionmarker.model;

import com.evberen.common.ui.components.positionmarker.commands.PositionMarkerCommand;

import javafx.geometry.Point3D;

/*
Queues Position Marker Model changes on the Position Marker Command.
 */
public class PositionMarkerModel {

    private final PositionMarkerCommand command;

    /**
     * Every change is only queued on the command; nothing is applied here.
     */
    public PositionMarkerModel(PositionMarkerCommand command) {
        this.command = command;
    }

    public void translate(Point3D position) {
        command.queueTranslate(position);
    }

    // Queues a rotation on the command.
    public void rotate(double angle, Point3D axis) {
        // Angle and axis are passed unchanged; any units or conventions are up to the command.
        command.queueRotate(angle, axis);
    }

}
