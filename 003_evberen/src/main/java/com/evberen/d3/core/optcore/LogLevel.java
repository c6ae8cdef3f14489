package com.evberen.d3.core.optcore;

/**
 * Logging levels of the OptCore (MATLAB) side, from the least to the most verbose. The config key
 * {@code optcore.logging.level} holds the constant name; OptCore itself takes the numeric value.
 */
public enum LogLevel {
	/**
	 * The numbers are set explicitly rather than taken from the ordinal, so reordering the
	 * constants does not change what OptCore receives.
	 */
	OFF(0),
	ERROR(1),
	WARN(2),
	INFO(3),
	DEBUG(4),
	TRACE(5);

	private final int optCoreValue;

	LogLevel(int optCoreValue) {
		this.optCoreValue = optCoreValue;
	}

	/**
	 * @return the level as passed to OptCore's logging initialisation
	 */
	public int getOptCoreValue() {
		return optCoreValue;
	}
}
