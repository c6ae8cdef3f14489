/*
 * Computes and reports per-channel amplifier headroom for speaker setups. getChannelSources
 * flattens a setup into an ordered list of box/source channels. The per-channel level arrays (max
 * RMS volts, pre-amp gain, power-amp gain and speaker gain) are each built by walking that list,
 * so index i of every array refers to the same channel. computeHeadroom passes those arrays, the
 * effective transfer-function matrix and the input gain to the optimisation core. The headroom
 * getters instead read the array already stored on each setup and reduce it to a minimum per setup
 * and then across the system.
 */
package com.evberen.d3.core.services;

import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.xsd.speaker.LinksType;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.core.optcore.JOptCoreService;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.utils.MatlabContext;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Source;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerWrapper;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LimiterService {

	private static final Logger LOGGER = LoggerFactory.getLogger(LimiterService.class);

	@Inject
	private JOptCoreService jOptCoreService;

	@Inject
	private InputEqService inputEqService;

	@Inject
	private ProjectModelService projectModelService;

	@Inject
	private DeviceLibraryService deviceLibraryService;

	@Inject
	private ISpeakerLibrary speakerLibrary;

	/**
	 * One entry per active channel: boxIndex is the 0-based position in the setup's flat speaker
	 * list, and channelIndex is the 1-based position among that box's active sources.
	 */
	public record ChannelSource(
		int boxIndex,
		int channelIndex,
		AbstractSpeaker speaker,
		Source source,
		String bandLabel
	)
	{}

	/**
	 * Returns empty if there are no setups, if any enabled setup is not TF-ready, or if any
	 * enabled setup has no stored headroom. Disabled setups are ignored in every check.
	 */
	public Optional<Double> getSystemHeadroom() {
		SoundSystem soundSystem = projectModelService.getProject().getSoundSystem();

		if (soundSystem.getSpeakerSetups().isEmpty()) {
			return Optional.empty();
		}

		for(SpeakerSetup s : soundSystem.getSpeakerSetups()) {
			if(!s.isDisabled() && !s.isTFReady()) {
				return Optional.empty();
			}
		}

		// Starting at Double.MAX_VALUE lets the first enabled setup's value replace it; setups at
		// -3.0 and -6.5 give -6.5. If every setup is disabled, nothing replaces it and MAX_VALUE
		// itself is returned.
		double systemHeadroom = Double.MAX_VALUE;

		for(SpeakerSetup s : soundSystem.getSpeakerSetups()) {

			if(s.isDisabled()) {
				continue;
			}

			Optional<Double> setupHeadroom = getSpeakerSetupHeadroom(s);
			if (setupHeadroom.isPresent() ) {
				if(setupHeadroom.get() < systemHeadroom) {
					systemHeadroom = setupHeadroom.get();
				}
			}
			else {
				return Optional.empty();
			}
		}

		return Optional.of(systemHeadroom);
	}

	// min of headroom measured for each speaker channel (including sub-bands)
	public Optional<Double> getSpeakerSetupHeadroom(SpeakerSetup speakerSetup) {

		Double result = null;

		// An empty Optional becomes null here, so a missing headroom and a zero-length array both
		// lead to an empty result below.
		double[] headroom = getChannelsHeadroom(speakerSetup).orElseGet(() -> null);

		if(headroom != null && headroom.length > 0) {
			double min = headroom[0];
			for(int i = 1; i < headroom.length; i++) {
				if(headroom[i] < min) {
					min = headroom[i];
				}
			}
			result = min;
		}

		return Optional.ofNullable(result);
	}

	// only return headroom if the current setup is tf-ready
	public Optional<double[]> getChannelsHeadroom(SpeakerSetup speakerSetup) {

		if(speakerSetup.isTFReady()) {
			// Reads the value stored on the setup rather than computing it; computeHeadroom
			// returns its array without storing it.
			double[] headroom = speakerSetup.getHeadroom();

			if(headroom != null) {
				return Optional.of(headroom);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns empty unless the setup is both initialised and TF-ready, and also when there is no
	 * project, when the core returns null, or when an OptCoreException is thrown, which is logged.
	 * try-with-resources closes the MatlabContext on every one of these paths, including the early
	 * returns.
	 */
	public Optional<double[]> computeHeadroom(SpeakerSetup speakerSetup, double inputGain) {

		if(speakerSetup.isInitialised() && speakerSetup.isTFReady()) {

			try (MatlabContext mc = new MatlabContext()) {

				Project project = projectModelService.getProject();
				if(project == null) {
					return Optional.empty();
				}
				SoundSystem soundSystem = project.getSoundSystem();

				String musicType = soundSystem.getInputSettings().getSpectrumType();
				FreqVector freqVector = deviceLibraryService.getFreqVector();
				// Each of these four calls rebuilds the channel list separately, so the arrays
				// only line up while the setup is unchanged between the calls.
				double[] maxRmsVolts = getMaxRmsVolts(speakerSetup);
				double[] preAmpLevels = getPreAmpLevels(speakerSetup);
				double[] powerAmpLevels = getPowerAmpLevels(speakerSetup);
				double[] sourceLevels = getSourceLevels(speakerSetup);
				ComplexMatrix tfMatrix = inputEqService.getEffectiveTfMatrix(speakerSetup, freqVector);

				// inputGain is passed through unchanged; the music type selects the spectrum the
				// core uses.
				double[] result = jOptCoreService.computeHeadroom(musicType, freqVector, tfMatrix, inputGain, sourceLevels, maxRmsVolts, preAmpLevels, powerAmpLevels);
				if(result != null) {
					return Optional.of(result);
				}
			}
			catch (OptCoreException optCoreException) {
				LOGGER.error(optCoreException.getMessage(), optCoreException);
			}
		}
		return Optional.empty();
	}

	// gets the maximum RMS volts per channel for the current speaker setup
	public double[] getMaxRmsVolts(SpeakerSetup speakerSetup) {

		List<Double> list = new ArrayList<>();

		// The library lookup depends on the setup, the box model and the source, so two sources of
		// one box can have different limits.
		for(ChannelSource channelSource : getChannelSources(speakerSetup)) {
			list.add(getMaxRmsVolts(speakerSetup, channelSource.speaker(), channelSource.source()));
		}

		double[] result = new double[list.size()];
		for(int i = 0; i < list.size(); i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	public double getMaxRmsVolts(SpeakerSetup speakerSetup, AbstractSpeaker speaker, Source source) {
		return deviceLibraryService.getMaxRmsVolts(speakerSetup.getLibraryId(), speaker.getLibraryId(), source.getLibraryId());
	}

	// gets the pre-amp level per channel for the current speaker setup
	public double[] getPreAmpLevels(SpeakerSetup speakerSetup) {

		List<Double> preAmpLevels = new ArrayList<>();

		for(ChannelSource channelSource : getChannelSources(speakerSetup)) {
			preAmpLevels.add(getPreAmpLevel(speakerSetup, channelSource.speaker()));
		}

		double[] result = new double[preAmpLevels.size()];
		for(int i = 0; i < preAmpLevels.size(); i++) {
			result[i] = preAmpLevels.get(i);
		}

		return result;
	}

	public double getPreAmpLevel(SpeakerSetup speakerSetup, AbstractSpeaker speaker) {

		return deviceLibraryService.getPreAmpGain(speakerSetup.getLibraryId(), speaker.getLibraryId());
	}

	public double[] getPowerAmpLevels(SpeakerSetup speakerSetup) {

		List<Double> powerAmpLevels = new ArrayList<>();

		for(ChannelSource channelSource : getChannelSources(speakerSetup)) {
			powerAmpLevels.add(getPowerAmpLevel(speakerSetup, channelSource.speaker()));
		}

		double[] result = new double[powerAmpLevels.size()];
		for(int i = 0; i < powerAmpLevels.size(); i++) {
			result[i] = powerAmpLevels.get(i);
		}

		return result;
	}

	public double getPowerAmpLevel(SpeakerSetup speakerSetup, AbstractSpeaker speaker) {

		return deviceLibraryService.getPowerAmpGain(speakerSetup.getLibraryId(), speaker.getLibraryId());
	}

	public double[] getSourceLevels(SpeakerSetup speakerSetup) {

		List<Double> sourceLevels = new ArrayList<>();

		for(ChannelSource channelSource : getChannelSources(speakerSetup)) {
			// The level is the speaker's own gain, so every channel of one box gets the same
			// value.
			sourceLevels.add(channelSource.speaker().getGain());
		}

		double[] result = new double[sourceLevels.size()];
		for(int i = 0; i < sourceLevels.size(); i++) {
			result[i] = sourceLevels.get(i);
		}
		return result;
	}

	public List<ChannelSource> getChannelSources(SpeakerSetup speakerSetup) {

		List<ChannelSource> result = new ArrayList<>();
		SpeakerSetupWrapper speakerSetupWrapper = new SpeakerSetupWrapper(speakerSetup);
		List<AbstractSpeaker> speakers = speakerSetupWrapper.getSpeakerFlatList();
		Map<String, String> bandLabels = new HashMap<>();
		Map<String, Integer> bandCounts = new HashMap<>();

		for (int boxIndex = 0; boxIndex < speakers.size(); boxIndex++) {
			AbstractSpeaker speaker = speakers.get(boxIndex);
			List<Source> sources = getActiveSourcesInInputConfigOrder(speakerSetup, speaker);
			// The band count is cached per box model and input config, so later boxes with the
			// same key reuse the count computed from the first such box's sources.
			String boxConfigKey = speaker.getLibraryId() + "/" + speaker.getInputConfigId();
			int bandCount = bandCounts
					.computeIfAbsent(boxConfigKey, key -> getBandCount(speakerSetup, speaker, sources))
					.intValue();

			for (int channelIndex = 0; channelIndex < sources.size(); channelIndex++) {
				Source source = sources.get(channelIndex);
				// Labels are cached per box model and source, using the band count of the first
				// box that produced the key.
				String bandLabel = bandLabels.computeIfAbsent(
						speaker.getLibraryId() + "/" + source.getLibraryId(),
						key -> getBandLabel(speakerSetup, speaker, source, bandCount));
				// channelIndex is stored 1-based: a box with two active sources yields channels 1
				// and 2.
				result.add(new ChannelSource(boxIndex, channelIndex + 1, speaker, source, bandLabel));
			}
		}
		return result;
	}

	/**
	 * Order follows the library's config links for the speaker's input config, keeping only linked
	 * sources found on the speaker that have a filter set. If the config id is null or no link
	 * matches, the speaker's own source order is used with the same filter-set rule.
	 */
	private List<Source> getActiveSourcesInInputConfigOrder(SpeakerSetup speakerSetup, AbstractSpeaker speaker) {
		List<Source> orderedSources = new ArrayList<>();

		String inputConfigId = speaker.getInputConfigId();
		if (inputConfigId != null) {
			List<LinksType.Link> links = speakerLibrary.getConfigLinks(
					speakerSetup.getLibraryId(), speaker.getLibraryId(), inputConfigId);
			SpeakerWrapper speakerWrapper = new SpeakerWrapper(speaker);
			for(LinksType.Link link : links) {
				Source source = speakerWrapper.findSource(link.getSource());
				if(source != null && source.getFilterSet() != null) {
					orderedSources.add(source);
				}
			}
		}

		if(!orderedSources.isEmpty()) {
			return orderedSources;
		}

		for(Source source : speaker.getSourceList()) {
			if (source.getFilterSet() != null) {
				orderedSources.add(source);
			}
		}

		return orderedSources;
	}

	/**
	 * Takes the highest bandIdx among the sources: indices 1 and 2 give 2. Returns 0 when no index
	 * is defined or a lookup throws a RuntimeException.
	 */
	private int getBandCount(SpeakerSetup setup, AbstractSpeaker speaker, List<Source> sources) {
		try {
			int maxBandIndex = 0;
			for(Source source : sources) {
				var definition = speakerLibrary.findBoxSource(
						setup.getLibraryId(), speaker.getLibraryId(), source.getLibraryId());
				if(definition != null && definition.getBandIdx() != null) {
					maxBandIndex = Math.max(maxBandIndex, definition.getBandIdx().intValue());
				}
			}
			return maxBandIndex;
		}
		catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * A missing definition or a RuntimeException yields an empty label instead of failing the
	 * whole channel list.
	 */
	private String getBandLabel(SpeakerSetup setup, AbstractSpeaker speaker, Source source, int bandCount) {
		try {
			var definition = speakerLibrary.findBoxSource(
					setup.getLibraryId(), speaker.getLibraryId(), source.getLibraryId());
			return definition == null ? "" : bandLabel(definition.getBandIdx(), bandCount);
		}
		catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * With a count of 1 the label is always empty. For counts 2 and 3, indices map to HF/LF and
	 * HF/MF/LF; so count 3 with index 2 gives "MF", while count 2 with index 3 gives "Band 3". Any
	 * other count, such as 0 or 4, gives "Band n", and a null index gives an empty label.
	 */
	static String bandLabel(BigInteger bandIndex, int bandCount) {
		if(bandCount == 1) {
			return "";
		}
		if(bandIndex != null) {
			int index = bandIndex.intValue();
			if(bandCount == 2) {
				return index == 1 ? "HF" : index == 2 ? "LF" : "Band " + bandIndex;
			}
			if(bandCount == 3) {
				return index == 1 ? "HF" : index == 2 ? "MF" : index == 3 ? "LF" : "Band " + bandIndex;
			}
		}
		return bandIndex == null ? "" : "Band " + bandIndex;
	}

}
