package com.evberen.d3.core.services.model.soundsystem.layouts;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

/**
 * The layout of a stack.
 */
public interface LayoutStrategy {

  /**
   * Sets absolute and relative matrices on each box and positions its sources.
   */
  void arrange(SpeakerSetup setup);

  double getWidth(SpeakerSetup setup);

}
