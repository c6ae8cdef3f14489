/*
 * Holds the name, on state and delay of a sources tree row as JavaFX properties. The property
 * accessors allow binding. The plain getters and setters read and write the same properties, so
 * listeners see changes made either way.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Shared base for rows in the sources tree: name, on/off state and delay.
 */
public abstract class AbstractItemModel {

  /**
   * Starts as false, name starts as null and delay as 0.0.
   */
  private final BooleanProperty on = new SimpleBooleanProperty();

  private final StringProperty name = new SimpleStringProperty();

  private final DoubleProperty delay = new SimpleDoubleProperty();

  public BooleanProperty onProperty() {
    return on;
  }

  public Boolean isOn() {
    return on.get();
  }

  /**
   * The Boolean is unboxed for set, so passing null throws NullPointerException.
   */
  public void setOn(Boolean on) {
    this.on.set(on);
  }

  public StringProperty nameProperty() {
    return name;
  }

  public String getName() {
    return name.get();
  }

  public void setName(String name) {
    this.name.set(name);
  }

  public DoubleProperty delayProperty() {
    return delay;
  }

  public double getDelay() {
    return delay.get();
  }

  public void setDelay(double delay) {
    this.delay.set(delay);
  }

}
