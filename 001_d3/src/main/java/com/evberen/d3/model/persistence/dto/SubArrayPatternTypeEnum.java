/*
 * Lists three sub-array layout patterns, read from and written to XML as strings equal to the
 * constant names.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SubArrayPatternTypeEnum")
@XmlEnum
public enum SubArrayPatternTypeEnum {

	BROADSIDE_ROWS,

	BROADSIDE_STACKS,

	CASTELLATED;

	public String value() {
		return name();
	}

	/**
	 * Matching is exact and case-sensitive; other strings throw IllegalArgumentException.
	 */
	public static SubArrayPatternTypeEnum fromValue(String v) {
		return valueOf(v);
	}

}
