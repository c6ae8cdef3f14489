package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * A group row, which adds the group's own gain; its speakers add it to their total gain.
 */
public class GroupItemModel extends AbstractItemModel {

  /**
   * Starts at 0.0, which leaves a speaker's total gain unchanged when added.
   */
  private final DoubleProperty gain = new SimpleDoubleProperty();

  public DoubleProperty gainProperty() {
    return gain;
  }

  public double getGain() {
    return gain.get();
  }

  public void setGain(double gain) {
    this.gain.set(gain);
  }

}
