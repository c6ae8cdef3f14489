/*
 * Describes a symmetry plane in 2D space by a start point and a direction, along with a display
 * name and a visibility flag. Every setter reads the old value, stores the new one and then fires
 * a property change through PropertyListeners, using the field name as the property name and
 * passing the old and new values. Listeners that filter by property name must therefore use
 * "name", "visible", "startPointX", "startPointY" or "direction". The id goes to AbstractEntity.
 * Until a setter runs, the coordinates and direction are 0, visibility is false and the name is
 * null.
 */
package com.evberen.d3.model.project.soundsystem.symmetry;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.base.NamedEntity;

/**
 * Represents a symmetry plane in 2D space.
 */
public class SymmetryPlane extends AbstractEntity implements MutableEntity, NamedEntity {

  @PersistValue
  private String name;
  @PersistValue
  private boolean visible;
  @PersistValue
  private double startPointX;
  @PersistValue
  private double startPointY;
  @PersistValue
  private double direction;
  /**
   * Created once in the constructor with this plane as the source, and shared by all setters and
   * by listener registration.
   */
  private PropertyListeners propertyListeners;

  /**
   * Constructor.
   * 
   * @param id
   *          the id of the SymmetryPlane.
   */
  public SymmetryPlane(long id) {
    super(id);
    propertyListeners = new PropertyListeners(this);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    // The old value is taken before assignment so the event carries both values, for example "old"
    // and "new" after renaming "old" to "new".
    String oldName = this.name;
    this.name = name;
    propertyListeners.invokePropertyChangedEvent("name", oldName, name);
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    boolean oldValue = this.visible;
    this.visible = visible;
    // An event is fired even when the value is unchanged; setting visible to false twice fires it
    // twice.
    propertyListeners.invokePropertyChangedEvent("visible", oldValue, visible);
  }

  public double getStartPointX() {
    return startPointX;
  }

  public void setStartPointX(double startPointX) {
    double oldValue = this.startPointX;
    this.startPointX = startPointX;
    propertyListeners.invokePropertyChangedEvent("startPointX", oldValue, startPointX);
  }

  public double getStartPointY() {
    return startPointY;
  }

  public void setStartPointY(double startPointY) {
    double oldValue = this.startPointY;
    this.startPointY = startPointY;
    propertyListeners.invokePropertyChangedEvent("startPointY", oldValue, startPointY);
  }

  public double getDirection() {
    return direction;
  }

  public void setDirection(double direction) {
    double oldValue = this.direction;
    this.direction = direction;
    propertyListeners.invokePropertyChangedEvent("direction", oldValue, direction);
  }

  @Override
  public void addEntityChangedListener(PropertyChangedListener listener) {
    propertyListeners.addEntityChangedListener(listener);
  }

  @Override
  public void removeEntityChangedListener(PropertyChangedListener listener) {
    propertyListeners.removeEntityChangedListener(listener);
  }

}
