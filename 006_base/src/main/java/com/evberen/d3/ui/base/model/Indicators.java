/*
 * Holds the UI's observable status flags: project and SPL dirty states, SPL availability, a
 * disabled state for SPL controls and an update-available flag. Each flag is a writable property
 * with plain get and set wrappers around it. A separate interaction flag is never set directly but
 * driven by a counter, so nested or overlapping interactions keep it raised until the last one
 * ends.
 */
package com.evberen.d3.ui.base.model;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class Indicators {

	private BooleanProperty projectDirty;
	private BooleanProperty splDirty;
	private BooleanProperty splAvailable;
	private BooleanProperty splControlsDisabled;
	private BooleanProperty updateAvailable;

	/**
	 * Counts interactions begun but not yet ended; atomic updates keep the count exact when begin
	 * and end come from different threads, and the flag below changes only when the count moves
	 * between zero and one.
	 */
	private final AtomicInteger interactionRefCount = new AtomicInteger( 0 );
	private final BooleanProperty interactionInProgress = new SimpleBooleanProperty( false );

	public Indicators() {
		projectDirty = new SimpleBooleanProperty();
		splDirty = new SimpleBooleanProperty();
		splAvailable = new SimpleBooleanProperty();
		splControlsDisabled = new SimpleBooleanProperty();
		updateAvailable = new SimpleBooleanProperty();
	}
	
	public BooleanProperty projectDirtyProperty() {
		return projectDirty;
	}

	public boolean isProjectDirty() {
		return projectDirty.get();
	}

	public void setProjectDirty( boolean projectDirty ) {
		this.projectDirty.set( projectDirty );
	}

	public BooleanProperty splDirtyProperty() {
		return splDirty;
	}

	public boolean isSplDirty() {
		return splDirty.get();
	}

	public void setSplDirty( boolean splDirty ) {
		this.splDirty.set( splDirty );
	}

	public BooleanProperty splAvailableProperty() {
		return splAvailable;
	}

	public boolean isSplAvailable() {
		return splAvailable.get();
	}

	public void setSplAvailable( boolean splAvailable ) {
		this.splAvailable.set( splAvailable );
	}

	public BooleanProperty splControlsDisabledProperty() {
		return splControlsDisabled;
	}

	public boolean isSplControlsDisabled() {
		return splControlsDisabled.get();
	}

	public void setSplControlsDisabled( boolean splControlsDisabled ) {
		this.splControlsDisabled.set( splControlsDisabled );
	}

	public BooleanProperty updateAvailableProperty() {
		return updateAvailable;
	}

	public boolean isUpdateAvailable() {
		return updateAvailable.get();
	}

	public void setUpdateAvailable( boolean updateAvailable ) {
		this.updateAvailable.set( updateAvailable );
	}

	/**
	 * Only the first of overlapping calls raises the flag: two begins take the count 0 to 1 (flag
	 * set true), then 1 to 2 (no change), so listeners see a single transition.
	 */
	public void beginInteraction() {
		if ( interactionRefCount.incrementAndGet() == 1 ) {
			interactionInProgress.set( true );
		}
	}

	/**
	 * Each call must pair with an earlier beginInteraction; with two open interactions the first
	 * end leaves the count at 1 and the flag stays true until the second brings it to 0.
	 */
	public void endInteraction() {
		if ( interactionRefCount.decrementAndGet() == 0 ) {
			interactionInProgress.set( false );
		}
	}

	/**
	 * Typed as read-only so callers observe the flag while changes go through beginInteraction and
	 * endInteraction.
	 */
	public ReadOnlyBooleanProperty interactionInProgressProperty() {
		return interactionInProgress;
	}
}
