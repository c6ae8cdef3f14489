/*
 * Declares the operations the UI performs on a speaker setup, such as deployment, frame, box count
 * and angle changes, placement, tilt, turn, arrange, input gain, and removal.
 * SpeakerUIServiceFactory.create picks one implementation per SpeakerType.
 */
package com.evberen.d3.ui.base.services.speakersetup.base;

import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;

public interface SpeakerSetupUIService {

	public boolean isValidSpeakerName(String name);

	public void changeDeployment(SpeakerSetup setup, Deployment deployment);

	public void changeExternalFrame(SpeakerSetup setup, String frame);

	public void changeBoxesCount(SpeakerSetup setup, String externalFrame, int boxesCount);

	public void changeBoxAngle(SpeakerSetup setup, Cabinet cabinet, double angle);

	public void relocate(SpeakerSetup setup, Point point);

	public void tilt(SpeakerSetup setup, double angle);

	public void turn(SpeakerSetup setup, double angle);

	public void arrange(SpeakerSetup setup);

	public void changeInputGain(SpeakerSetup setup, double inputGain);

	/**
	 * Removes the setup along with any speakers linked to it by symmetry.
	 */
	public void removeWithLinked(SpeakerSetup setup);

}
