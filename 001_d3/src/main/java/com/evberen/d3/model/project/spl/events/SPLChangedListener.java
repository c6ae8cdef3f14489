package com.evberen.d3.model.project.spl.events;

import com.evberen.d3.model.project.venue.shell.SPLFace;

/**
 * Listener for SPL related updates while calculations are in progress.
 *
 */
public interface SPLChangedListener {

	/**
	 * Call this method when a SPL face was just computed and is ready to be drawn.
	 * 
	 * @param splFace
	 *            the SPL face to be drawn, with all required range/speaker data to be drawn.
	 */
	void handleFaceSplReady(SPLFace splFace);

	/**
	 * Call this method when the SPL maximum value for all the face was ready and the color map range should be updated.
	 * 
	 * @param maxSpl
	 *            the SPL maximum value for all the face.
	 */
	void handleMaxSplChanged(double maxSpl);

}
