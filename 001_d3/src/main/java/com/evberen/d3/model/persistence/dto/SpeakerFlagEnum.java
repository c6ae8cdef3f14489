/*
 * Lists the speaker flags, each written in XML as its value text.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SpeakerFlagEnum")
@XmlEnum
public enum SpeakerFlagEnum {

	/**
	 * The XML text "IMPORTED_FROM_D2" differs from the constant name IMPORTED_FROM_D_2, which is
	 * why a stored value field is used instead of name() and valueOf.
	 */
	@XmlEnumValue("IMPORTED_FROM_D2") IMPORTED_FROM_D_2("IMPORTED_FROM_D2");
	private final String value;

	SpeakerFlagEnum(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Scans every constant and compares the stored text: "IMPORTED_FROM_D2" returns
	 * IMPORTED_FROM_D_2, while "IMPORTED_FROM_D_2" or null match nothing and throw
	 * IllegalArgumentException.
	 */
	public static SpeakerFlagEnum fromValue(String v) {
		for (SpeakerFlagEnum c : SpeakerFlagEnum.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
