/*
 * Declares the positioning operations on a speaker setup: moving it, tilting it, turning it and
 * resetting its tilt to a default.
 */
package com.evberen.d3.core.services.model.soundsystem.speakersetup.base;

import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

public interface OrientationService {
    void relocate(SpeakerSetup setup, Point newLocation);

    void tilt(SpeakerSetup setup, double newTilt);

    void turn(SpeakerSetup setup, double newTurn);

    void setDefaultTilt(SpeakerSetup setup);

}
