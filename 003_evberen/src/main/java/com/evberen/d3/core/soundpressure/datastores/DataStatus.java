package com.evberen.d3.core.soundpressure.datastores;

/**
 * Speaker processing status indicator.
 * {@link #NEW} marks a {@link SpeakerData} that is not ready yet, {@link #FINISHED} marks one that is ready for use,
 * and {@link #ERROR} marks one whose processing failed.
 */
public enum DataStatus {
  /**
   * ERROR is a terminal state alongside FINISHED; NEW is the only state set on construction.
   */
  NEW, FINISHED, ERROR
}
