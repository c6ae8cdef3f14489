/*
 * copyMainProperties accepts a speaker setup and its body performs no operations.
 */
package com.evberen.d3.model.services.speakersetup;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

public class SpeakerDataCopyModelService {

    public void copyMainProperties(SpeakerSetup speakerSetup) {
    }

}
