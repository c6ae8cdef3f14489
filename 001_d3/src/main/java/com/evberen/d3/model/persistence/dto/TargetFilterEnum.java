/*
 * Maps the single target filter to its mixed-case XML string "System", which differs from the
 * constant name.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "TargetFilterEnum")
@XmlEnum
public enum TargetFilterEnum {

	@XmlEnumValue("System")
	SYSTEM("System");
	private final String value;

	TargetFilterEnum(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Compares against the stored string exactly, so "SYSTEM" or null falls through to the throw
	 * below.
	 */
	public static TargetFilterEnum fromValue(String v) {
		for (TargetFilterEnum c : TargetFilterEnum.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
