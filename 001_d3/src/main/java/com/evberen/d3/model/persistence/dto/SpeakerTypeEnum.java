/*
 * Maps four speaker kinds to XML strings identical to their constant names.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SpeakerTypeEnum")
@XmlEnum
public enum SpeakerTypeEnum {

	ARRAY,

	CLUSTER,

	LOUDSPEAKER,

	SUB_ARRAY;

	public String value() {
		return name();
	}

	/**
	 * Unknown or misspelled names throw IllegalArgumentException from valueOf.
	 */
	public static SpeakerTypeEnum fromValue(String v) {
		return valueOf(v);
	}

}
