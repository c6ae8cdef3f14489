package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for WeightingEnum.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="WeightingEnum"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="UNWEIGHTED"/&gt;
 *     &lt;enumeration value="A"/&gt;
 *     &lt;enumeration value="B"/&gt;
 *     &lt;enumeration value="C"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 *
 */
@XmlType(name = "WeightingEnum")
@XmlEnum
public enum WeightingEnum {

	/**
	 * Constant names are the XML literals, so renaming a constant changes the saved format and
	 * breaks loading older files.
	 */
	UNWEIGHTED,
	A,
	B,
	C;

	public String value() {
		return name();
	}

	/**
	 * Throws IllegalArgumentException for any text not exactly matching a constant name, including
	 * lower case, and NullPointerException on null.
	 */
	public static WeightingEnum fromValue(String v) {
		return valueOf(v);
	}

}
