/*
 * Lists the categories a shell point can be tagged with.
 */
package com.evberen.d3.ui.base.components.d2.d2slicepane.model;

public enum Marker
{
	AUDIENCE,
	STAGE,
	AVOID,
	HARD_AVOID
}
