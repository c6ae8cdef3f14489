/*
 * Describes one filter parameter (name, continuous flag, current value, default and range) and
 * encodes it in a tagged binary form. Each value is written as a type tag string followed by its
 * data. Arrays are written as a length and then each element tagged in turn, so readValue and
 * writeValue recurse over nested arrays. read and write handle the fields in the same order: name,
 * flag, current value, default, range.
 */
package com.evberen.d3.speakerlibrary.model.filters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.math3.complex.Complex;

public class FilterDataParam implements Serializable, Cloneable {

	private static final long serialVersionUID = 1493336653391056430L;

	/**
	 * Zero-like placeholders per value class, used by write in place of a missing default and
	 * range.
	 */
	private static final Map<Class<?>, Supplier<?>> DEFAULT_VALUES =
			Map.of(
					Double.class, () -> 0.0,
					Float.class, () -> 0.0f,
					Boolean.class, () -> false,
					String.class, () -> "",
					Integer.class, () -> 0);

	private String name;
	private boolean continuous;
	/**
	 * This is read back as an Object[] of boxed values, whatever array class was written.
	 */
	private Object[] range;
	private Object defaultValue;
	private Object currentValue;

	public FilterDataParam() {

	}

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

	public void read(DataInputStream in) throws IOException {
		name = in.readUTF();
		continuous = in.readBoolean();
		currentValue = readValue(in);
		defaultValue = readValue(in);
		// The range must be tagged "array". An unknown tag gives null, which the cast lets
		// through, while a scalar tag makes the cast throw ClassCastException.
		range = (Object[]) readValue(in);
	}

	/**
	 * The name, the flag, the current value, the default and the range are written as they are; a
	 * missing default or range is replaced by placeholders.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeBoolean(continuous);
		writeValue(this.currentValue, out);
		
		// currentValue must be non-null. For a Double current value a missing default is written
		// as 0.0; classes not in the map get the integer 0.
		Object value = DEFAULT_VALUES.getOrDefault(this.currentValue.getClass(), () -> 0).get(); 
		writeValue(this.defaultValue != null ? this.defaultValue : value, out);
		
		// A missing range is written as two copies of the placeholder, for example [0.0, 0.0] for
		// a Double current value.
		Object[] array = (Object[]) Array.newInstance(value.getClass(), 2);
		array[0] = value;
		array[1] = value;
			
		writeValue(this.range != null ? this.range : array, out);		
	}

	/**
	 * Dispatches on the tag string. For "array" it reads an int count, rejects a negative one,
	 * then reads that many tagged values recursively and returns them as an Object[]. An unknown
	 * tag prints a message and yields null.
	 */
	private Object readValue(DataInputStream in) throws IOException {
		String type = in.readUTF();
		if (type.equals("array")) {
			int length = in.readInt();
			if (length < 0) {
				throw new IOException("Invalid array length: " + length);
			}
			List<Object> result = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				Object value = readValue(in);
				result.add(value);
			}
			return result.toArray();
		} else if (type.equals("double")) {
			return in.readDouble();
		} else if (type.equals("int")) {
			return in.readInt();
		} else if (type.equals("string")) {
			return in.readUTF();
		} else if (type.equals("bool")) {
			return in.readBoolean();
		} else if (type.equals("complex")) {
			double real = in.readDouble();
			double imag = in.readDouble();
			return new Complex(real, imag);
		} else {
			System.out.println("Cannot determine value '" + type + "'!!!");
			return null;
		}
	}

	/**
	 * Branches on the runtime class, checking arrays first so that primitive and object arrays are
	 * both walked through reflection. value must be non-null, since getClass is called before any
	 * check.
	 */
	private void writeValue(Object value, DataOutputStream out) throws IOException {
		if (value.getClass().isArray()) {
			int length = Array.getLength(value);

			out.writeUTF("array");
			out.writeInt(length);

			for (int i = 0; i < length; i++) {
				Object element = Array.get(value, i);
				writeValue(element, out);
			}
		} else if (value instanceof Double) {
			out.writeUTF("double");
			out.writeDouble((Double) value);
		} else if (value instanceof Integer) {
			out.writeUTF("int");
			out.writeInt((Integer) value);
		} else if (value instanceof String) {
			out.writeUTF("string");
			out.writeUTF((String) value);
		} else if (value instanceof Boolean) {
			out.writeUTF("bool");
			out.writeBoolean((Boolean) value);
		} else if (value instanceof Character) {
			out.writeUTF("string");
			out.writeUTF(value.toString());
		} else if (value instanceof Complex) {
			out.writeUTF("complex");
			Complex complex = (Complex) value;
			out.writeDouble(complex.getReal());
			out.writeDouble(complex.getImaginary());
		} else {
			System.out.println("Cannot determine value '" + value + "' of class " + value.getClass() + "'!!!");
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies field references, so the copy shares the range array and the current
		// and default value objects with this one.
		FilterDataParam param = (FilterDataParam) super.clone();
		return param;
	}
	
}
