package com.evberen.common.speaker.library.matlab;

/**
 * One parameter of a MATLAB-side filter (see FilterData): its name, whether it takes any value
 * in a range or one of a list, the range or list, and its default and current values (a Double,
 * String or Boolean).
 */
public class FilterDataParam {

	private String name;
	private boolean continuous;
	private Object[] range;
	private Object defaultValue;
	/**
	 * Conversion to LINEA uses only this value; the default value is not read there.
	 */
	private Object currentValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isContinuous() {
		return continuous;
	}

	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	/**
	 * The array itself is returned and stored, not a copy.
	 */
	public Object[] getRange() {
		return range;
	}

	public void setRange(Object[] range) {
		this.range = range;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(Object currentValue) {
		this.currentValue = currentValue;
	}

	@Override
	public String toString() {
		return name + "=" + currentValue;
	}
}
