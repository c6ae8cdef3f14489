/*
 * Four render modes; an object's mode set may hold several at once.
 */
package com.evberen.d3.ui.base.model.scene.base;

public enum RenderMode {
	NORMAL,
	DISABLED,
	HIGHLIGHTED,
	SELECTED
}
