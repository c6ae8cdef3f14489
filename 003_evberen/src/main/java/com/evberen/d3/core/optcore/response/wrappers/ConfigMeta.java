/*
 * Immutable holder of a gain, an override setting label and a GLL version; the constructors
 * replace null strings with empty ones, so neither string getter ever returns null.
 */
package com.evberen.d3.core.optcore.response.wrappers;

public final class ConfigMeta {

	private final double gain;
	private final String overrideSettingLabel;
	/** GLL version of the EASE export; empty lets OptCore use its own. */
	private final String gllVersion;

	public ConfigMeta(double gain, String overrideSettingLabel) {
		// Delegates to the full constructor with an empty GLL version.
		this(gain, overrideSettingLabel, "");
	}

	public ConfigMeta(double gain, String overrideSettingLabel, String gllVersion) {

		this.gain = gain;
		// A null label becomes "", so callers can use the label without a null check.
		this.overrideSettingLabel = (overrideSettingLabel!=null) ? overrideSettingLabel : "";
		this.gllVersion = (gllVersion != null) ? gllVersion : "";
	}

	/**
	 * Gain 0, with both strings empty.
	 */
	public static ConfigMeta defaults() {
		return new ConfigMeta(0, "");
	}


	public double getGain() {
		return gain;
	}

	public String getOverrideSettingLabel() {
		return overrideSettingLabel;
	}

	public String getGllVersion() {
		return gllVersion;
	}
}
