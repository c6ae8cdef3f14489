package com.evberen.common.ui.components.positionmarker.guides.components;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.shape.Sphere;

/**
 * A sphere carrying a name, e.g. the value a tick of a drag guide stands for.
 */
public class NamedSphere extends Sphere {

  private final StringProperty name = new SimpleStringProperty(this, "name");

  public NamedSphere(double radius) {
    super(radius);
  }

  public String getName() {
    return name.get();
  }

  public void setName(String value) {
    name.set(value);
  }

  public StringProperty nameProperty() {
    return name;
  }

  @Override
  public String toString() {
    return "NamedSphere [name=" + getName() + "]";
  }
}
