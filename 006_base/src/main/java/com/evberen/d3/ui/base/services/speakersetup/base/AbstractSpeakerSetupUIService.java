/*
 * Answers user-interface questions about a speaker setup and removes a setup together with its
 * symmetry partners, sharing this logic among the concrete speaker-type services. Name validation
 * and the flown check read only the setup passed in. Removal first asks the injected symmetry
 * service whether the setup belongs to a group, then hands each affected setup to the injected
 * sound-system service.
 */
package com.evberen.d3.ui.base.services.speakersetup.base;

import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSpeakerSetupUIService implements SpeakerSetupUIService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSpeakerSetupUIService.class);

	@Inject
	protected SoundSystemService soundSystemService;
	@Inject
	protected SymmetryService symmetryService;

	/**
	 * A name is valid when it is non-null and holds at least one non-whitespace character, so "  "
	 * and "" are rejected.
	 */
	@Override
	public boolean isValidSpeakerName(String name) {
		if (StringUtils.isNotBlank(name)) {
			return true;
		}

		return false;
	}

	/**
	 * True only when the deployment is FLOWN, an external frame exists, and the first external
	 * single frame has a pick point index set; any missing step leaves the result false.
	 */
	public boolean isFlown(SpeakerSetup setup) {
		boolean isFlown = false;
		Deployment deployment = setup.getDeployment();

		if (deployment != null && deployment.getType() == Support.FLOWN) {
			SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
			Frame slingPointsFrame = wrapper.getExternalFrame();

			if (slingPointsFrame != null) {
				SingleFrame flownFrame = wrapper.getExternalSingleFrames().get(0);
				if (flownFrame.getPickPointIndex() != null) {
					isFlown = true;
				}
			}
			LOGGER.trace(String.format("Flown Property for Deployment Support %s is %s",
					deployment.getType(), isFlown));
		}

		return isFlown;
	}

	/**
	 * In a symmetry group, every related speaker is removed, not just the one given; otherwise
	 * only that setup is removed.
	 */
	@Override
	public void removeWithLinked(SpeakerSetup setup) {
		List<SpeakerSetup> setupsToRemove = new ArrayList<>();

		SymmetryGroup speakerGroup = symmetryService.findSymmetryBySpeaker(setup);
		if (speakerGroup != null) {
			// The related speakers are copied into a separate list before decoupling, so the
			// removal loop works from that list rather than from the group after it has been
			// decoupled.
			setupsToRemove.addAll(speakerGroup.getRelatedSpeakerList());
			symmetryService.decoupleSpeakers(speakerGroup);
		} else {
			setupsToRemove.add(setup);
		}

		for (SpeakerSetup s : setupsToRemove) {
			soundSystemService.removeSpeakerSetup(s);
		}
	}

}
