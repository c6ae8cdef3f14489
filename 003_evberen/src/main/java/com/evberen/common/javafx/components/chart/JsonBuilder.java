package com.evberen.common.javafx.components.chart;

/**
 * Small streaming JSON writer for chart data: objects, keys, numbers and number arrays. Commas are placed
 * automatically. Numbers that are not finite (NaN, infinity) are written as {@code null}.
 */
public class JsonBuilder {

	private final StringBuilder sb;

	/** True when the next value in the current object / array needs a comma before it. */
	private boolean needsComma;

	/** True right after a key, where the value follows without a comma. */
	private boolean afterKey;

	public JsonBuilder() {
		this(256);
	}

	/**
	 * @param capacity expected length of the JSON text
	 */
	public JsonBuilder(int capacity) {
		// The floor of 16 keeps a zero or negative capacity from failing in the StringBuilder
		// constructor.
		sb = new StringBuilder(Math.max(16, capacity));
	}

	public JsonBuilder beginObject() {
		separate();
		sb.append('{');
		// The first value in a new container takes no comma.
		needsComma = false;
		return this;
	}

	public JsonBuilder endObject() {
		sb.append('}');
		// A closed object is itself a value, so whatever follows it in the parent gets a comma.
		needsComma = true;
		return this;
	}

	public JsonBuilder beginArray() {
		separate();
		sb.append('[');
		needsComma = false;
		return this;
	}

	public JsonBuilder endArray() {
		sb.append(']');
		needsComma = true;
		return this;
	}

	/**
	 * Writes a member name; the next call writes its value.
	 */
	public JsonBuilder key(String name) {
		separate();
		appendString(name);
		sb.append(':');
		// Makes the following separate() skip the comma between the key and its value.
		afterKey = true;
		return this;
	}

	public JsonBuilder value(int value) {
		separate();
		sb.append(value);
		needsComma = true;
		return this;
	}

	public JsonBuilder value(double value) {
		separate();
		appendNumber(value);
		needsComma = true;
		return this;
	}

	public JsonBuilder value(boolean value) {
		separate();
		sb.append(value);
		needsComma = true;
		return this;
	}

	public JsonBuilder value(String value) {
		separate();
		if (value == null) {
			sb.append("null");
		} else {
			appendString(value);
		}
		needsComma = true;
		return this;
	}

	/**
	 * Writes a number rounded to one decimal.
	 */
	public JsonBuilder valueOneDecimal(double value) {
		separate();
		if (Double.isFinite(value)) {
			// Rounds half up, then writes a double, e.g. 2.345 gives "2.3" and 3 gives "3.0".
			sb.append(Math.round(value * 10.0) / 10.0);
		} else {
			sb.append("null");
		}
		needsComma = true;
		return this;
	}

	/**
	 * Writes an array of numbers; null gives {@code null}.
	 */
	public JsonBuilder array1D(double[] values) {
		if (values == null) {
			// The cast selects the String overload, whose null branch writes null.
			return value((String) null);
		}
		beginArray();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				// Elements bypass value(), so the commas between them are written here and
				// needsComma stays false until endArray.
				sb.append(',');
			}
			appendNumber(values[i]);
		}
		return endArray();
	}

	/**
	 * Writes an array of rows of numbers; null gives {@code null}.
	 */
	public JsonBuilder array2D(double[][] values) {
		if (values == null) {
			return value((String) null);
		}
		beginArray();
		for (double[] row : values) {
			// Each row goes through beginArray, so separate() puts the commas between rows.
			array1D(row);
		}
		return endArray();
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	private void separate() {
		// Directly after a key nothing is written; otherwise a pending comma is written. The flag
		// is reset either way, and each writer sets it again after its value.
		if (afterKey) {
			afterKey = false;
		} else if (needsComma) {
			sb.append(',');
		}
		needsComma = false;
	}

	private void appendNumber(double value) {
		if (!Double.isFinite(value)) {
			sb.append("null");
		} else if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			sb.append((long) value);
		} else {
			sb.append(value);
		}
	}

	private void appendString(String text) {
		sb.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
