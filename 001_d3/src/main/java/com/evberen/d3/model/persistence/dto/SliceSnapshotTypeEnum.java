/*
 * Lists the two kinds of slice snapshot as they are written to XML.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SliceSnapshotTypeEnum")
@XmlEnum
public enum SliceSnapshotTypeEnum {

	USER,
	AUTO_SAVED;

	/**
	 * The XML text is the constant's own name, so no separate value field is needed.
	 */
	public String value() {
		return name();
	}

	/**
	 * Delegates to valueOf, which throws IllegalArgumentException for unknown text and
	 * NullPointerException for null.
	 */
	public static SliceSnapshotTypeEnum fromValue(String v) {
		return valueOf(v);
	}

}
