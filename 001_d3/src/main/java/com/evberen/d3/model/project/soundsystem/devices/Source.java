/*
 * Holds a library-backed source's definition id, filter set, forward vector and position matrix as
 * plain fields. It extends AbstractEntity rather than the audio device base, so it has no property
 * listeners and its setters notify no one.
 */
package com.evberen.d3.model.project.soundsystem.devices;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.base.LibraryEntity;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class Source extends AbstractEntity implements LibraryEntity {

	/**
	 * Set only by the constructor; with no setter, a source's library id never changes.
	 */
	private String libraryId;

	private String definitionId;

	private FilterSet filterSet;

	private RealVector forwardVector;
	private RealMatrix positionMatrix;

	public Source(long id, String libraryId) {
		super(id);
		this.libraryId = libraryId;
	}

	@Override
	public String getLibraryId() {
		return libraryId;
	}

	public String getDefinitionId() {
		return definitionId;
	}

	public void setDefinitionId(String definitionId) {
		this.definitionId = definitionId;
	}

	public void setFilterSet(FilterSet filterSet) {
		this.filterSet = filterSet;
	}

	public FilterSet getFilterSet() {
		return filterSet;
	}

	public RealVector getForwardVector() {
		return forwardVector;
	}

	public void setForwardVector(RealVector forwardVector) {
		this.forwardVector = forwardVector;
	}

	/**
	 * Stored and returned as given, so callers holding the same matrix see any later changes to
	 * it.
	 */
	public RealMatrix getPositionMatrix() {
		return positionMatrix;
	}

	public void setPositionMatrix(RealMatrix positionMatrix) {
		this.positionMatrix = positionMatrix;
	}
}
