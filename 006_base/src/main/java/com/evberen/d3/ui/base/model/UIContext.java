/*
 * Contexts the UI can be in, held by UIModel's context property.
 */
package com.evberen.d3.ui.base.model;

public enum UIContext {
	VENUE, COVERAGE, LOUDSPEAKERS, RIGGING, SPL
}
