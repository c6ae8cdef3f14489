/*
 * Marks a sub array pattern as an identifiable entity that accepts change listeners.
 */
package com.evberen.d3.model.project.soundsystem.sub.patterns.base;

import com.evberen.common.model.base.Identifiable;
import com.evberen.d3.model.base.MutableEntity;

public interface Pattern extends Identifiable, MutableEntity {
}
