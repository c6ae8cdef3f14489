/*
 * Strategy for a multi-frame: evaluateFrameParts decides how many frame parts a cabinet count
 * needs, and arrangeFrame positions those parts within a setup.
 */
package com.evberen.d3.model.specific;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;

public interface FrameUsageBehaviour {
    Integer evaluateFrameParts(MultiFrame multiFrame, Integer connectedCabinetsCount);
    void arrangeFrame(MultiFrame multiFrame, SpeakerSetup setup);
}
