/*
 * Adds to DeviceDataUIService a way to sort a setup's input configurations into symmetric,
 * asymmetric and special kinds by parsing each configuration's internal name.
 * getCategorisedMLA2InputConfigurations fetches the configurations through the inherited
 * speakerLibrary and categorises them in list order. getDefaultSelectableInputConfiguration then
 * picks the first symmetric one.
 */
package com.evberen.d3.ui.base.services;

import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType.InputConfiguration;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MLA2DataUIService extends DeviceDataUIService {

	public enum MLA2InputConfigurationType {
		SYMMETRIC("Symmetric"),
		ASYMMETRIC("Asymmetric"),
		SPECIAL("Special");
		private String name;

		MLA2InputConfigurationType(String name) {
			this.name = name;
		}

		/**
		 * Returns the display word ("Symmetric", "Asymmetric" or "Special"), not the constant's
		 * name.
		 */
		public String toString() {
			return name;
		}
	}

	/**
	 * Pairs a configuration with its kind and the angles parsed from its name. Special entries
	 * have an empty angles array, never null.
	 */
	public static class MLA2InputConfigurationCategory {
		private final MLA2InputConfigurationType type;
		private final double[] angles;
		private final InputConfiguration configuration;

		public MLA2InputConfigurationCategory(MLA2InputConfigurationType type, double[] angles, InputConfiguration configuration) {
			this.type = type;
			this.angles = angles;
			this.configuration = configuration;
		}

		public MLA2InputConfigurationType getType() {
			return type;
		}

		public double[] getAngles() {
			return angles;
		}

		public InputConfiguration getConfiguration() {
			return configuration;
		}
	}

	public List<MLA2InputConfigurationCategory> getCategorisedMLA2InputConfigurations(SpeakerSetup setup) {
		String boxType = setup.getLibraryId();
		List<InputConfiguration> inputConfigList;
		// The setup's library id is passed as both the system id and the box type.
		inputConfigList = this.speakerLibrary.getAllInputConfigs(setup.getLibraryId(), boxType);
		return categoriseInputConfigs(inputConfigList);
	}

	private List<MLA2InputConfigurationCategory> categoriseInputConfigs(List<InputConfiguration> configurations) {
		List<MLA2InputConfigurationCategory> results = new ArrayList<>();
		for (InputConfiguration config : configurations) {
			MLA2InputConfigurationCategory result = categoriseInputConfig(config);
			results.add(result);
		}
		return results;
	}

	public MLA2InputConfigurationCategory categoriseInputConfig(InputConfiguration configuration) {
		MLA2InputConfigurationCategory result;
		String name = configuration.getInternalName();
		// A name such as "L30-60R" is asymmetric with angles {30.0, 60.0}. A name that starts with
		// L and ends with R but fails the full match, such as "L30R", is special.
		if (name.startsWith("L") && name.endsWith("R")) {
			Pattern pattern = Pattern.compile("L(\\d+)-(\\d+)R");
			Matcher matcher = pattern.matcher(name);
			if (matcher.matches()) {
				// Two doubles for asymmetric angles
				double[] angles = new double[]{
						Double.parseDouble(matcher.group(1)),
						Double.parseDouble(matcher.group(2))
				};
				result = new MLA2InputConfigurationCategory(MLA2InputConfigurationType.ASYMMETRIC, angles, configuration);
			} else {
				result = new MLA2InputConfigurationCategory(MLA2InputConfigurationType.SPECIAL, new double[0], configuration);
			}
		} else if (name.startsWith("Symmetric")) {
			// Only "Symmetric" followed by digits alone counts, so "Symmetric90" gives {90.0},
			// while "Symmetric" on its own or "Symmetric90a" is special. Because the patterns
			// accept digits only, parseDouble always receives a valid number here.
			Pattern pattern = Pattern.compile("Symmetric(\\d+)");
			Matcher matcher = pattern.matcher(name);
			if (matcher.matches()) {
				// One double for symmetric angle
				double[] angles = new double[] { Double.parseDouble(matcher.group(1)) };
				result = new MLA2InputConfigurationCategory(MLA2InputConfigurationType.SYMMETRIC, angles, configuration);
			} else {
				result = new MLA2InputConfigurationCategory(MLA2InputConfigurationType.SPECIAL, new double[0], configuration);
			}
		} else {
			// Any other name is special, with no angles.
			result = new MLA2InputConfigurationCategory(MLA2InputConfigurationType.SPECIAL, new double[0], configuration);
		}
		return result;
	}

	public Optional<MLA2InputConfigurationCategory> getDefaultSelectableInputConfiguration(SpeakerSetup setup) {
		// Returns an empty Optional when the setup has no symmetric configuration.
		return getCategorisedMLA2InputConfigurations(setup)
				.stream()
				.filter(c -> c.getType() == MLA2InputConfigurationType.SYMMETRIC)
				.findFirst();
	}

}
